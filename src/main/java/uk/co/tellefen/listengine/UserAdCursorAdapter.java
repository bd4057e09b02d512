/*
 * Binds cursor rows of user profiles into list rows, adding avatar images, category and role
 * labels, and an advertiser block parsed from each row's stored JSON profile. It can also add a
 * first-letter section index for fast scrolling. The constructor builds that index once from the
 * cursor it is given, and getPositionForSection and getSections read it afterward. getView first
 * lets the superclass bind the mapped columns, then moves the cursor to the row and overrides the
 * views that need more than plain text. Avatars with no local copy load in background tasks, which
 * cancelTasks cancels through a shared list.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAdCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	
	/**
	 * Passed to each ImageLoadTask that getView starts.
	 */
	protected DriveHelper imageCache = new DriveHelper(false);
	/**
	 * Each ImageLoadTask started by getView is given this list, and cancelTasks iterates it.
	 */
	private volatile List<ImageLoadTask> tasks = new ArrayList<ImageLoadTask>();
	Context context;
	Resources resources;
	int layoutId;
	/**
	 * Maps an upper-cased first letter to the number of titled rows before that letter first
	 * appears; built only when alphabetizing, otherwise null.
	 */
	private HashMap<String, Integer> sectionIndex;
	/**
	 * The keys of sectionIndex in sorted order; a section number in the SectionIndexer methods is
	 * an index into this array.
	 */
	private String[] sectionLabels;
	boolean[] loadedFlags;		
	int[] positions;
	
	public UserAdCursorAdapter(Context context, int layout, Cursor cursor,
			String[] from, int[] to, boolean alphabetizeUserAds) {
		super(context, layout, cursor, from, to, 0);
		this.context = context;
		this.layoutId = layout;
		this.resources = context.getResources();
		
		// Both arrays are sized once here, from the row count of the cursor passed to the
		// constructor.
		loadedFlags = new boolean[cursor.getCount()];
		positions = new int[cursor.getCount()];
		
		if (alphabetizeUserAds) {
			sectionIndex = new LinkedHashMap<String, Integer>();
			
			// count advances only for rows with a non-null title, so rows without one are not
			// counted; for titles "apple", "Banana", "avocado" the map gets A to 0 and B to 1, and
			// "avocado" leaves A unchanged.
			int count = 0;
			String idx;
			cursor.moveToFirst();
			
			// Set the value of the hash map
			while (!cursor.isAfterLast()) {
				idx = cursor.getString(cursor.getColumnIndex("mapp_user_ad_title"));
				if (idx != null) {
					// The containsKey check keeps the first position seen for each letter.
					if (!sectionIndex.containsKey(idx.substring(0, 1).toUpperCase())) {
						sectionIndex.put(idx.substring(0, 1).toUpperCase(), count);
					}
					count++;
				}
				cursor.moveToNext();
			}
	
			// Now, we have the indices, the labels and the values. So, sort the labels
			Set<String> keyValues = sectionIndex.keySet();
			// Create an arraylist and pass the collection to its constructor.
			ArrayList<String> keyList = new ArrayList<String>(keyValues);
			// Sort the list
			Collections.sort(keyList);
			
			// Put the list to an array.
			sectionLabels = new String[keyList.size()];
			// Collections.sort uses String natural order, so labels are ordered by character code.
			keyList.toArray(sectionLabels);
		}    		
	}	

	
	/**
	 * The superclass binds the from/to columns and may hand back a recycled convertView, so each
	 * optional view below is set in every branch to avoid showing values left from an earlier row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {    	
		// Get access to a view representing a particular entry in the data set. 
		// This is necessary in this case as we are overriding some of the views with bitmaps
		View view = super.getView(position, convertView, parent);
		Cursor cursor = getCursor();
		// Move the cursor to where it needs to be
		cursor.moveToPosition(position);
		String entryTitle = cursor.getString(cursor.getColumnIndex("mapp_user_name"));
		ImageView imageView = (ImageView) view.findViewById(R.id.tbl3_tr_image_widget);
		ProgressBar indicator = (ProgressBar) view.findViewById(R.id.pb_image_mmitem_row);

		// Check that we actually do have a view there before proceeding
		if (imageView != null) {
			// Get the path of the image for this entry from the database
			String imagePath = cursor.getString(cursor.getColumnIndex("mapp_user_avatar"));
			
			// Is there an image?
			boolean hasImage = ((imagePath != null) && (!imagePath.equals("")));
			// Until an image is ready the view is hidden and the progress bar shown; the Bundle
			// tag records the row id, path and size 96 for this image.
			if (hasImage) {
				imageView.setVisibility(View.INVISIBLE);
				indicator.setVisibility(View.VISIBLE);

				// The tag tells the loader which image to fetch
				Bundle b = new Bundle();
				b.putInt("ITEMID", cursor.getInt(cursor.getColumnIndex("_id")));
				b.putString("IMAGEPATH", imagePath);
				b.putInt("IMAGESIZE", 96);
				imageView.setTag(b);  

				// A local copy, found by the path's base name and extension, is decoded directly
				// at size 96; on an IOException the view is left visible with whatever drawable it
				// already held.
				File imageFile = AppUtils.findLocalFile(context, DialogUtils.driveBaseName(imagePath), AppUtils.getFileExtension(imagePath), true);

				if (imageFile != null) {
                    imageView.setVisibility(View.VISIBLE);
                    indicator.setVisibility(View.GONE);
                    try {
                        Bitmap myBitmap = DialogUtils.loadBitmapFromUri(context, AppUtils.toFileUri(imageFile.getAbsolutePath()), 96, true);
                        imageView.setImageBitmap(myBitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
				} else {
					// With no local copy, a task is started with the image view, progress bar,
					// cache and the list that cancelTasks iterates.
					ImageLoadTask lit = new ImageLoadTask(context, imageView, indicator, tasks, imageCache, true);
					lit.execute();
				}
			} else {
				// There is no image so make sure that the view is hidden/removed
				imageView.setVisibility(View.GONE);
				indicator.setVisibility(View.GONE);
			}
		}

		TextView tvCategory = (TextView) view.findViewById(R.id.tv_mab_user_ad_category);
		if (tvCategory != null) {
			// The stored category number is turned into a string resource id by
			// OptionTable.labelResourceId.
			int catVal = cursor.getInt(cursor.getColumnIndex("mapp_user_ad_cat"));
			tvCategory.setText(context.getResources().getString(OptionTable.labelResourceId(catVal)));
		}

		TextView tvPhone1 = (TextView) view.findViewById(R.id.tv_mab_user_ad_phone_1);
		TextView tvPhone2 = (TextView) view.findViewById(R.id.tv_mab_user_ad_phone_2);
		TextView tvNotes = (TextView) view.findViewById(R.id.tv_mab_user_ad_notes);
		TextView tvWeb1 = (TextView) view.findViewById(R.id.tv_mab_user_ad_web_1);
		TextView tvWeb2 = (TextView) view.findViewById(R.id.tv_mab_user_ad_web_2);
		TextView tvEmail = (TextView) view.findViewById(R.id.tv_mab_user_ad_email);
		TextView tvAddress = (TextView) view.findViewById(R.id.tv_mab_user_address);
		LinearLayout linLay = (LinearLayout) view.findViewById(R.id.ll_mab_user_ad_enhanced);

		TableRow trPhones = (TableRow) view.findViewById(R.id.tr_mab_user_ad_phone);
		TableRow trWebsites = (TableRow) view.findViewById(R.id.tr_mab_user_ad_web);
		TableRow trEmail = (TableRow) view.findViewById(R.id.tr_mab_user_ad_email);

		TextView tvPhone1Capt = (TextView) view.findViewById(R.id.tv_mab_user_ad_phone_1_caption);
		TextView tvPhone2Capt = (TextView) view.findViewById(R.id.tv_mab_user_ad_phone_2_caption);
		TextView tvWeb1Capt = (TextView) view.findViewById(R.id.tv_mab_user_ad_web_1_caption);
		TextView tvWeb2Capt = (TextView) view.findViewById(R.id.tv_mab_user_ad_web_2_caption);
		TextView tvEmailCapt = (TextView) view.findViewById(R.id.tv_mab_user_ad_email_caption);

		TextView tvAdvertiserNameTrad = (TextView) view.findViewById(R.id.tv_mab_adv_org_name);        	
		TextView tvAdvertiserNameEnhCAG = (TextView) view.findViewById(R.id.tv_mab_adv_org_name_enhanced);

		// A missing or empty profile, or one that fails to parse as JSON, leaves adNull true and
		// adInfo null; each later use of adInfo is guarded by adNull.
		String adJson = cursor.getString(cursor.getColumnIndex("mapp_user_profile"));
		boolean adNull = (adJson == null || adJson.equals(""));
		AdUnit adInfo = null;
        if (!adNull) {
        	try {
				JSONObject adObj = new JSONObject(adJson);
				adInfo = AdUnit.fromJson(adObj);
				adNull = false;
			} catch (JSONException e) {
				adNull = true;
				e.printStackTrace();
			}
        }

		if (linLay != null) {
			// The enhanced block shows only for a parsed, enabled ad; INVISIBLE rather than GONE
			// keeps its space in the row.
			int vis = (adNull || !adInfo.isEnabled())? View.INVISIBLE : View.VISIBLE; 
			linLay.setVisibility(vis);

			if (linLay.getVisibility() == View.VISIBLE) {
				// The row's _id goes into the tag so the click handler uses the clicked row's id
				// rather than wherever the cursor is then.
				linLay.setTag(Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
				linLay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View clickedView) {
						ListDatabase listDb = new ListDatabase(context);
						AppUtils.openDatabase(listDb, null, null);

						// Only the first group returned for that user is used; the current user is
						// added to it once, and later clicks only show the already-active toast.
						// The database is opened for each click and closed at the end.
						Cursor advCursor = listDb.getGroupsForUser((Long)clickedView.getTag(), true, true);

						if (advCursor.moveToFirst()) {
							long offerId = advCursor.getLong(advCursor.getColumnIndex("_id"));

							// Does an offer already exist for this advertiser?
							if (!listDb.isUserInGroup(AppContextProvider.getInstance().getCurrentUser().getId(), offerId)){
								listDb.addGroupUser(AppContextProvider.getInstance().getCurrentUser().getId(), offerId, false);
								DialogUtils.showLongToast(context, context.getResources().getString(R.string.mab_notify_offers_active_text));
							} else {
								DialogUtils.showLongToast(context, context.getResources().getString(R.string.mab_notify_offers_already_active_text));   				
							}
						}

						advCursor.close();
						listDb.closeDatabase();

					}
				});
			}
		}

		if (tvNotes != null) {
			if (!adNull && adInfo != null) {
				// Each text view takes the AdUnit field given here, for example the phone-1 view
				// shows the subtitle and the email view the phone value; the visibility checks
				// below test these same fields.
				tvPhone1.setText(adInfo.getSubtitle());
				tvPhone2.setText(adInfo.getDescription());
				tvWeb1.setText(adInfo.getImageUrl());
				tvWeb2.setText(adInfo.getLinkUrl());
				tvEmail.setText(adInfo.getPhone());
				tvNotes.setText(!adNull && !adJson.equals("") && !adInfo.getTitle().equals("") ? AppUtils.trimText(Html.fromHtml(adInfo.getTitle())) : "");
				// A line break is added only before a non-empty part: email "x", an empty button
				// label and tracking id "t" give "x", one line break, then "t".
				tvAddress.setText(adInfo.getEmail() + (adInfo.getButtonLabel().equals("")? "" : AppUtils.LINE_BREAK) + adInfo.getButtonLabel() + (adInfo.getTrackingId().equals("")? "" : AppUtils.LINE_BREAK) + adInfo.getTrackingId());

				// An empty field hides both its view and caption; links are added only for enabled
				// ads.
				if (adInfo.getSubtitle().equals("")) {
					tvPhone1.setVisibility(View.GONE);
					tvPhone1Capt.setVisibility(View.GONE);
				} else {
					tvPhone1.setVisibility(View.VISIBLE);
					tvPhone1Capt.setVisibility(View.VISIBLE);
					if (adInfo.isEnabled()) {
						Linkify.addLinks(tvPhone1, Linkify.PHONE_NUMBERS);
					}
				}
				if (adInfo.getDescription().equals("")) {
					tvPhone2.setVisibility(View.GONE);
					tvPhone2Capt.setVisibility(View.GONE);
				} else {
					tvPhone2.setVisibility(View.VISIBLE);
					tvPhone2Capt.setVisibility(View.VISIBLE);
					if (adInfo.isEnabled()) {
						Linkify.addLinks(tvPhone2, Linkify.PHONE_NUMBERS);
					}
				}

				if (adInfo.getImageUrl().equals("")) {
					tvWeb1.setVisibility(View.GONE);
					tvWeb1Capt.setVisibility(View.GONE);
				} else {
					tvWeb1.setVisibility(View.VISIBLE);
					tvWeb1Capt.setVisibility(View.VISIBLE);
					if (adInfo.isEnabled()) {
						Linkify.addLinks(tvWeb1, Linkify.WEB_URLS);
					}
				}
				if (adInfo.getLinkUrl().equals("")) {
					tvWeb2.setVisibility(View.GONE);
					tvWeb2Capt.setVisibility(View.GONE);
				} else {
					tvWeb2.setVisibility(View.VISIBLE);
					tvWeb2Capt.setVisibility(View.VISIBLE);
					if (adInfo.isEnabled()) {
						Linkify.addLinks(tvWeb2, Linkify.WEB_URLS);
					}
				}
				if (adInfo.getPhone().equals("")) {
					tvEmail.setVisibility(View.GONE);
					tvEmailCapt.setVisibility(View.GONE);
					trEmail.setVisibility(View.GONE);
				} else {
					tvEmail.setVisibility(View.VISIBLE);
					tvEmailCapt.setVisibility(View.VISIBLE);
					trEmail.setVisibility(View.VISIBLE);
					if (adInfo.isEnabled()) {
						Linkify.addLinks(tvEmail, Linkify.EMAIL_ADDRESSES);
					}
				}

				// These row visibilities are derived from the view visibilities set just above, so
				// they must come after them.
				trPhones.setVisibility((tvPhone1.getVisibility() == View.GONE && tvPhone2.getVisibility() == View.GONE)? View.GONE : View.VISIBLE);
				trWebsites.setVisibility((tvWeb1.getVisibility() == View.GONE && tvWeb2.getVisibility() == View.GONE)? View.GONE : View.VISIBLE);

				// If this is an enhanced ad, we can use the enhanced text view for displaying the org name
				if (adInfo.isEnabled()) {
					tvAdvertiserNameTrad.setVisibility(View.GONE);
					tvAdvertiserNameEnhCAG.setVisibility(View.VISIBLE);
				} else {
					tvAdvertiserNameTrad.setVisibility(View.VISIBLE);
					tvAdvertiserNameEnhCAG.setVisibility(View.GONE);
				}
			}
			// With no parsed ad, every field is cleared and the rows hidden, so a recycled row
			// does not keep the previous row's advertiser data.
			if (adNull) {
				tvPhone1.setText("");
				tvPhone2.setText("");
				tvWeb1.setText("");
				tvWeb2.setText("");
				tvEmail.setText("");
				tvNotes.setText("");
				tvAddress.setText("");

				trPhones.setVisibility(View.GONE);
				trWebsites.setVisibility(View.GONE);
				trEmail.setVisibility(View.GONE);

				linLay.setVisibility(View.INVISIBLE);
				tvAdvertiserNameTrad.setVisibility(View.VISIBLE);
				tvAdvertiserNameEnhCAG.setVisibility(View.GONE);
			}


			// If the org name is empty, show the user name instead
			if (tvAdvertiserNameTrad.getText().equals("")) {
				// When the traditional name view is empty, both name views fall back to the user
				// name read at the top.
				String sTitle = entryTitle;
				tvAdvertiserNameTrad.setText(sTitle);
				tvAdvertiserNameEnhCAG.setText(sTitle);
			}
		}

		TextView userRole = (TextView) view.findViewById(R.id.tv_mab_user_role);
		// The label depends on the role number and on whether the advertiser column equals 1.
		userRole.setText(AppUtils.getRoleLabel(
				resources,
				cursor.getInt(cursor.getColumnIndex("mapp_user_role")),
				(cursor.getInt(cursor.getColumnIndex("mapp_user_advertiser")) == 1)
				));

		return view;
	}    
	

	/**
	 * cancel(false) asks each task to stop without interrupting a running thread; null entries are
	 * skipped and the list is not cleared.
	 */
	public void cancelTasks() {
		for (AsyncTask lit : tasks) {
			if (lit != null) {
				lit.cancel(false);
			}
		}
	}
	
	
	@Override
	public int getPositionForSection(int section) {
		// Looks up the sorted label at index section; with labels [A, B], section 1 returns the
		// count stored for B.
		return sectionIndex.get(sectionLabels[section]);
	}
	
	
	@Override
	public Object[] getSections() {
		// Null when the adapter was built without alphabetizing.
		return sectionLabels;
	}
	
	
	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}
}
