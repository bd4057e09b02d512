/*
 * Shows each item's map location as a static map image, downloaded off the main thread, and lets
 * the user move that location by tapping the image. bindView builds the image URL from the item's
 * target and starts an ImageLoadTask that fills the page's image view and hides its spinner. It
 * also wires the tap to a latitude and longitude dialog. Confirming the dialog writes the new
 * location to the database and refreshes the list.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.catalistapp.mab.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MapImagePage extends ListItemBase
{
	/**
	 * Each bind starts a new download. The item is captured as final so the click listener edits
	 * the item bound at this position.
	 */
	@Override
	void bindView(View view, Context context, int position)
	{
		MapLocation location = items.get(position).getTarget();
		ProgressBar pb = (ProgressBar)view.findViewById(R.id.pb_ma_presenter_image);
		ImageView iv = (ImageView)view.findViewById(R.id.iv_ma_presenter_image);
		new ImageLoadTask(iv, pb).execute(buildMapUrl(location));
		final ListItem place = items.get(position);
		iv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLocationDialog(place);
			}
		});
	}

	/**
	 * Lets the user set the place's location (ListDatabase.setItemMapLocation), keeping its zoom
	 * and map type; the page then shows the map there.
	 */
	private void showLocationDialog(final ListItem place)
	{
		final MapLocation location = place.getTarget();
		LinearLayout fields = new LinearLayout(getActivity());
		fields.setOrientation(LinearLayout.VERTICAL);
		final EditText latitude = new EditText(getActivity());
		final EditText longitude = new EditText(getActivity());
		latitude.setHint(R.string.mab_map_latitude_hint);
		longitude.setHint(R.string.mab_map_longitude_hint);
		// The fields start with the current coordinates, so the user edits them rather than typing
		// both from scratch.
		latitude.setText(String.valueOf(location.getPosition().latitude));
		longitude.setText(String.valueOf(location.getPosition().longitude));
		for (EditText field : new EditText[] {latitude, longitude})
		{
			// Signed decimal input allows southern and western coordinates such as -33.87 or
			// -0.12.
			field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			fields.addView(field);
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mab_map_set_location_title)
				.setView(fields)
				.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							// Zoom and map type carry over from the old location; only the
							// position changes. Double.valueOf throws NumberFormatException on an
							// empty or malformed field, which skips the database write and shows a
							// toast instead.
							MapLocation moved = new MapLocation(Double.valueOf(latitude.getText().toString()),
									Double.valueOf(longitude.getText().toString()), location.getZoom(), location.getMapType());
							ListDatabase db = new ListDatabase(getActivity());
							AppUtils.openDatabase(db, null, null);
							db.setItemMapLocation(place.getId(), moved);
							db.closeDatabase();
							refreshList();
						}
						catch (NumberFormatException e)
						{
							DialogUtils.showShortToast(getActivity(), getString(R.string.mab_map_location_error));
						}
					}
				})
				.setNegativeButton(R.string.general_cancel, null)
				.show();
	}
	
	/**
	 * Builds a static map request centred on the location, with a marker on the same point. For
	 * latitude 51.5, longitude -0.12 and zoom 14.7, the int cast truncates the zoom to 14, giving
	 * center=51.5,-0.12&zoom=14 and markers=51.5,-0.12.
	 */
	private String buildMapUrl(MapLocation location)
	{
		String lat = Double.valueOf(location.getPosition().latitude).toString();
		String lng = Double.valueOf(location.getPosition().longitude).toString();
		String zoom = Integer.valueOf((int)location.getZoom()).toString();		
		String mapType = BaseMapFragment.getMapTypeName(location.getMapType());		
		String url = ServerUrls.getMapsBaseUrl() + "maps/api/staticmap?center=" + lat + "," + lng + 
				"&zoom=" + zoom + "&maptype=" + mapType + "&size=400x400&scale=2" + 
				"&markers=" + lat + "," + lng;
		return url;
	}
	
	/**
	 * Downloads one bitmap on a background thread. The progress bar is shown before the download
	 * and hidden once it ends, whether or not an image arrived.
	 */
	private class ImageLoadTask extends AsyncTask<String, Integer, Bitmap>
	{
		ImageView imageView;
		ProgressBar progressBar;
		
		public ImageLoadTask(ImageView imageView, ProgressBar progressBar)
		{
			this.imageView = imageView;
			this.progressBar = progressBar;
		}
		
		@Override
		protected Bitmap doInBackground(String... params)
		{
			// Only the first URL is used. A task cancelled before it starts returns null without
			// making a request.
			String url = params[0];
			Bitmap result = null;
			if (!this.isCancelled())
			{
				result = loadBitmap(url);
			}
			return result;
		}
		
		/**
		 * Opens the URL and decodes the stream. If opening or decoding throws, it logs the error
		 * and retries once with the key appended by refreshPlayer; if that also throws, null is
		 * returned. A stream that decodes to null without throwing does not trigger the retry.
		 */
		protected Bitmap loadBitmap(String... params)
		{
			Bitmap result = null;
			String url = params[0];
			InputStream is = null;
			
			try
			{
				is = (InputStream) new URL(url).openStream();                    
				result = BitmapFactory.decodeStream(is);
			}
			catch (Exception e)
			{
				Log.e("Error", "Cause = " + e.getCause() + ": " + e.getMessage());
				e.printStackTrace();
				
				// Retry with the API key appended
				InputStream k = null;
				try
				{
					k = (InputStream) new URL(refreshPlayer(url)).openStream();                    
					result = BitmapFactory.decodeStream(k);
				}
				catch (Exception t)
				{
					Log.e("Error", "Tried with Key - Cause = " + t.getCause() + ": " + t.getMessage());
					t.printStackTrace();					
				}
				finally
				{
					if (is != null)
					{
						try
						{
							is.close();
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
						}
					}
					if (k != null)
					{
						try
						{
							k.close();
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
						}
					}					
				}				
			}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}			
			return result;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (progressBar != null)
			{
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			showBitmap(result);						
		}
		
		protected void showBitmap(Bitmap result)
		{
			// A null or recycled bitmap leaves the image view as it was, but the spinner is still
			// hidden.
			if (result != null && !result.isRecycled())
			{
				imageView.setImageBitmap(result);
			}
			if (progressBar != null)
			{
				progressBar.setVisibility(View.GONE);
			}			
		}
	}
	
	/**
	 * Appends the key as one more query parameter, using & because the map URL already has
	 * parameters.
	 */
	private String refreshPlayer(String url)
	{
		return url + "&key=" + getPlayableItems();
	}

	/**
	 * Returns the API key that AppUtils gives for the host context.
	 */
	private String getPlayableItems()
	{
		return AppUtils.getApiKey((Context)getHostContext());
	}

	@Override
	public int getPageStyle()
	{
		return 1;
	}

	@Override
	boolean hasNotes()
	{
		return false;
	}

	@Override
	boolean hasFooter()
	{
		return false;
	}

	@Override
	int getLayoutId(Integer flags)
	{
		return R.layout.mab_module_pager_image_page;
	}	
}
