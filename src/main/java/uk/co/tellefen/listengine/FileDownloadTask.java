/*
 * Downloads one Drive file into the local cache folder as "<fileId>.<ext>" on a worker thread,
 * skipping the transfer when the cached copy is no more than 2 s older than the remote one, and
 * moves a progress bar from 25 to 250 while bytes arrive. onPreExecute cancels the task when there
 * is no network, registers it with the hosting activity and marks the AppPrefs cache entry for
 * fileId as state 2. finishSync sets that entry to 3 on success, or to 4 through resetDownload on
 * failure or cancel, and reports to the DownloadListener. It also decodes the file for whichever
 * of image view, container, action bar or BitmapCallback was set beforehand.
 */
package uk.co.tellefen.listengine;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.catalistapp.mab.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class FileDownloadTask extends AsyncLoadTask
{

/*
		Parameters
 */
	// screen position of item related to,- may need to notify them
	private int position;

	// calling context
	private Context context; // should use weak reference to be sure
	private ProgressBar progressBar;
	private DownloadListener listener;
	private androidx.appcompat.app.ActionBar actionBar;

	private ImageView imageView;
	private ViewGroup container;

	/*
	  parameters
	 */
	private LinearLayout layout;
	private String fileId;
	/**
	 * Decode size in finishSync whenever shouldCache is false; with shouldCache true, 100 is used
	 * instead.
	 */
	private int thumbnailSize = 500;
	/**
	 * Holds only the cache folder until remote info is read; after that it holds the full file
	 * path that listeners receive.
	 */
	private String cachePath = "";
	private String fileName = "";
	private long bitmapId = 0;

	private String downloadKey = "";

	/**
	 * True only when bytes were actually written this run; a fresh cached copy still yields
	 * success with downloaded false.
	 */
	private boolean downloaded = false;

	private File cacheFile = null;
	private boolean shouldCache = false;
	private boolean isLocal = false;
	private boolean forceRefresh = false;
	private boolean delayStart = false;
	private String accountName2 = "";
	private boolean isGoogleDoc = false;
	/**
	 * Opaque tag passed back untouched in both listener callbacks so the caller can match replies
	 * to requests; -1 unless the long constructor sets it.
	 */
	private int requestTag = -1;
	private PorterDuffColorFilter colorFilter;
	private boolean fitBounds = false;

	public interface DownloadListener
	{
		void onDownloadComplete(int position, String path, String name, String fileId, String key, boolean downloaded, int requestTag);

		void onDownloadError(int position, String error, int errorSource, int requestTag);
	}

	public interface BitmapCallback
	{
		void onBitmapReady(Bitmap bm);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCancelled(Object res)
	{
		// The raw result is cast to Boolean, so doSync must always return a Boolean.
		onCancelDownload((Boolean) res);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(Object res)
	{
		finishSync((Boolean) res);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onProgressUpdate(Object[] res)
	{
		// publishProgress(25, 0) on the raw task hands an Object[], not an Integer[].
		updateProgress(res == null ? null : Arrays.copyOf(res, res.length, Integer[].class));
	}

	public FileDownloadTask(DownloadListener listener,
							int position,
							Context context,
							ProgressBar progressBar,
							LinearLayout layout,
							String fileId,
							long cacheId,
							boolean isLocal,
							String accountName,
							boolean shouldShowDialog)
	{
		// Thumbnail-queue form: no DriveHelper, no force refresh or delay, no colour filter and
		// fitBounds true; cacheId marks the queued item that finishSync updates.
		super(null, shouldShowDialog);
		configure(listener, position, context, progressBar, layout, fileId, isLocal, accountName, null, true);
		this.bitmapId = cacheId;
	}

	public FileDownloadTask(DownloadListener listener,
							int position,
							Context context,
							ProgressBar progressBar,
							LinearLayout layout,
							String fileId,
							boolean isLocal,
							DriveHelper driveHelper,
							boolean forceRefresh,
							String accountName,
							boolean shouldShowDialog,
							boolean delayStart,
							int requestTag,
							PorterDuffColorFilter filter,
							boolean fitBounds)
	{
		super(driveHelper, shouldShowDialog);
		this.forceRefresh = forceRefresh;
		this.delayStart = delayStart;
		this.requestTag = requestTag;
		configure(listener, position, context, progressBar, layout, fileId, isLocal, accountName, filter, fitBounds);
	}

	private void configure(DownloadListener listener,
						   int position,
						   Context context,
						   ProgressBar progressBar,
						   LinearLayout layout,
						   String fileId,
						   boolean isLocal,
						   String accountName,
						   PorterDuffColorFilter filter,
						   boolean fitBounds)
	{
		this.context = context;
		this.fitBounds = fitBounds;
		this.fileId = fileId;
		this.layout = layout;
		this.listener = listener;
		this.position = position;
		this.isLocal = isLocal;
		this.accountName2 = accountName;

		if (progressBar != null)
		{
			this.progressBar = progressBar;
			// 250 is the scale doSync publishes on: 25 at start, up to 250 at the end.
			this.progressBar.setMax(250);
		}

		// Decides later which error string and source code a failed download reports.
		isGoogleDoc = AppUtils.isCloudFileId(fileId);
		colorFilter = filter;
	}

	@Override
	protected Boolean doSync(Boolean... startup)
	{
		// Either early return yields false, which finishSync treats as a failed download.
		if (isCancelled())
		{
			return false;
		}

		if (context == null)
		{
			return false;
		}

		publishProgress(25, 0);

		// first get the local folder path
		cachePath = AppUtils.getCacheFolder(context, isLocal);
		com.google.api.services.drive.model.File remoteFile = null;

		// get the file info from remote
		if (syncOptions.isConnected())
		{
			// Without a connection remoteFile stays null, so success stays false and nothing is
			// downloaded.
			remoteFile = syncOptions.getFileInfo(fileId, true, accountName2);
		}

		String downloadUrl = null;
		long remoteModified = 0;
		long fileLength = 0;
		boolean success = false;

		if (remoteFile != null)
		{
			try
			{
				downloadUrl = remoteFile.getDownloadUrl();
				String fileExt = AppUtils.extensionOf(remoteFile.getFileExtension());

				downloadKey = remoteFile.getTitle();

				// For example, fileId "x1" with extension "png" gives "x1.png" appended to the
				// cache folder path.
				fileName = fileId + "." + fileExt;
				cachePath = cachePath + fileName;

				cacheFile = new File(cachePath);

				fileLength = remoteFile.getFileSize();
				// Any exception while reading the metadata drops remoteFile and leaves success
				// false, so that path ends as a failed download.
				remoteModified = remoteFile.getModifiedDate().getValue();
				success = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				remoteFile = null;
			}
		}

		// do we need a download? look at the downloaded file timestamp
		boolean needsDownload;
		// cacheFile is set only when metadata was read, so the else branch covers both no metadata
		// (false) and no local copy yet (true). For example, a remote time of 10,000,500 ms
		// against a local stamp of 10,000,000 ms differs by 500 ms and skips the download.
		if (cacheFile != null && cacheFile.exists())
		{
			long localFileStamp = cacheFile.lastModified();
			// forced refresh, or give 2s leeway to allow for system clocks being different
			needsDownload = remoteFile != null && (forceRefresh || remoteModified - localFileStamp > 2000);
		}
		else
		{
			needsDownload = success;
		}

		int p = 25; // the current progress
		InputStream in = null;
		OutputStream out = null;

		try
		{
			// A remote size of 0 skips the transfer but keeps success true, so the listener sees
			// success with downloaded false.
			if (success && cacheFile != null && needsDownload && fileLength != 0)
			{
				LongWrapper fileSize = new LongWrapper(0L);

				// A direct download URL is streamed when present; otherwise the file is fetched by
				// id, and either call may fill fileSize.
				if (downloadUrl != null)
				{
					in = syncOptions.openStream(downloadUrl, fileSize);
				}
				else
				{
					in = syncOptions.openDownload(fileId, null, fileSize, false);
				}

				// Opened before the null check on in, so a failed open still truncates the cache
				// file, and the false result later lets resetDownload delete it.
				out = new FileOutputStream(cacheFile);

				if (in != null)
				{
					// fileSize may be overwritten if the request failed to get the filesize
					if (fileLength == -1 && fileSize.value > 0)
					{
						// A size of -1 means unknown; the byte count reported by the stream call
						// replaces it when positive.
						remoteFile.setFileSize(fileSize.value);
						fileLength = remoteFile.getFileSize();
					}

					byte buf[] = new byte[8192];

					// Roughly 1/225 of the file, at least 1 byte, between progress checks; for
					// example, 2,250,000 bytes gives blocks of 10,000, and a size of -1 gives 1.
					long blocksize = Long.max(1, fileLength / 225);
					long progressIncrement = 0;
					int len;
					int progressUpdate = 25;

					// add a noticeable delay to view the spinner
					if (delayStart)
					{
						long start = System.currentTimeMillis();
						while (System.currentTimeMillis() < start + 2000)
						{
							;
						}
					}

					while ((len = in.read(buf)) > 0)
					{
						out.write(buf, 0, len);

						progressIncrement += len;
						// fileLength now counts the bytes still to come, so each step size below
						// is recomputed from what remains.
						fileLength -= len;

						// update the progress bar - move from 25 to 250
						if (progressBar != null && progressIncrement >= blocksize)
						{
							int remainingSteps = 250 - progressUpdate;
							if (remainingSteps > 0)
							{
								// For example, after two 8,192-byte reads of a 2,250,000-byte
								// file, 2,233,616 bytes remain over 225 steps, which is 9,927 per
								// step, so progress moves from 25 to 26. Once fewer bytes remain
								// than steps, this is 0 and no further update is sent until the
								// final 250.
								long bytesPerStep = fileLength / remainingSteps;
								if (bytesPerStep > 0)
								{
									// Each update advances by at least 1, and p keeps the old
									// value so the animator can run from it.
									progressUpdate = (int) (progressUpdate + Long.max(1, (progressIncrement / bytesPerStep)));

									publishProgress(progressUpdate, p);
									p = progressUpdate;
								}
							}
							progressIncrement = 0;
						}
					}

					out.flush();

					// set the time "stamp" to be the same as google's
					// google treats datetime as seconds used
					long seconds = (remoteModified / 1000L);
					// Milliseconds are truncated to whole seconds, for example 12,345,678 becomes
					// 12,345,000, so the 2 s comparison on the next run sees the copies as equal.
					long stamp = seconds * 1000L;
					cacheFile.setLastModified(stamp);

					in.close();
					out.close();

					syncOptions.finishDownload();

					downloaded = true;
				}
				else
				{
					// A null stream counts as a failure even though the output file was already
					// created.
					success = false;
				}
			}
		}
		catch (FileNotFoundException e)
		{
			Log.d("SPECIAL", "file not found exception " + e.toString());
			e.printStackTrace();
			downloaded = false;
			success = false;
		}
		catch (IOException e)
		{
			Log.d("SPECIAL", "io exception " + e.toString());
			e.printStackTrace();
			downloaded = false;
			success = false;
		}
		catch (Exception e)
		{
			Log.d("SPECIAL", "exception " + e.toString());
			e.printStackTrace();
			downloaded = false;
			success = false;
		}
		finally
		{
			// Runs on every path; closing streams that the try already closed is harmless here
			// because closeQuietly ignores nulls and only logs IOExceptions.
			closeQuietly(in);
			closeQuietly(out);
		}

		if (progressBar != null && !isCancelled())
		{
			// Sends the bar to full whatever the outcome, unless the task was cancelled.
			publishProgress(250, p);
		}

		return success;
	}

	private static void closeQuietly(Closeable c)
	{
		if (c == null)
		{
			return;
		}
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	protected void updateProgress(Integer[] values)
	{
		super.onProgressUpdate(values);

		// Only the two-value form (new progress, previous progress) published by doSync is drawn;
		// anything else only reaches the superclass.
		if (values != null && values.length == 2)
		{
			int newProgress = values[0];
			int previousProgress = values[1];

			if (progressBar != null)
			{
				// we want animated progress
				ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", previousProgress, newProgress);
				// The animation runs from the previous value to the new one over 5000 ms, and the
				// final value is also set directly just after it starts.
				animation.setDuration(5000); // 5 seconds
				animation.setInterpolator(new DecelerateInterpolator());
				animation.start();

				progressBar.setProgress(newProgress);
			}
		}
	}

	@Override
	protected void finishSync(Boolean res)
	{
		super.finishSync(res);

		if (res)
		{
			// add to the map

			if (!isLocal)
			{
				// Local downloads are not recorded; remote ones get state 3 with the remote title
				// as the label.
				AppPrefs.getInstance().getCache().put(fileId, new IntStringPair(3, downloadKey));
			}

			// notify - sub class can queue up another item
			if (listener != null)
			{
				listener.onDownloadComplete(position, cachePath, fileName, fileId, downloadKey, downloaded, requestTag);
			}

			// bitmapId is non-zero only through the first constructor; the queued item is marked
			// with status 3 and its thumbnail cleared.
			if (bitmapId != 0)
			{
				DialogUtils.updateQueuedItemStatus((int) bitmapId, 3); // done
				ListItem item = DialogUtils.findQueuedItem((int) bitmapId);
				if (item != null)
				{
					item.setThumbnail(null);
				}
			}

			// Display targets are tried in order: image view or container first, then the action
			// bar, and otherwise the BitmapCallback alone. Only the image view branch also hands
			// the bitmap to the callback.
			if (imageView != null || container != null)
			{
				try
				{
					Bitmap bm = null;

					if (imageView != null)
						bm = DialogUtils.loadBitmapFromUri(context, AppUtils.toFileUri(cachePath), shouldCache ? 100 : getThumbnailSize(), true);
					else if (container != null)
						bm = DialogUtils.loadBitmapFromUri(context, AppUtils.toFileUri(cachePath), shouldCache ? 100 : getThumbnailSize(), true);

					// do we want to cache it?
					if (bm != null && !bm.isRecycled())
					{
						if (imageView != null)
						{
							if (shouldCache && getCallback() != null)
							{
								getCallback().onBitmapReady(bm);
							}

							imageView.setImageBitmap(bm);
						}
						else if (container != null)
						{
							// The container path scales with thumbnailSize, the colour filter and
							// fitBounds from construction.
							AppUtils.showBitmapInContainer(context, container, bm, colorFilter, fitBounds, thumbnailSize);
						}
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else if (actionBar != null)
			{
				try
				{
					// Action bar icons are always decoded at size 80, whatever shouldCache says.
					Bitmap bm = DialogUtils.loadBitmapFromUri(context, AppUtils.toFileUri(cachePath), 80, true);

					if (bm != null && !bm.isRecycled())
					{
						actionBar.setIcon(new BitmapDrawable(context.getResources(), bm));
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					Bitmap bm = DialogUtils.loadBitmapFromUri(context, AppUtils.toFileUri(cachePath), shouldCache ? 100 : getThumbnailSize(), true);

					// no view to show it in, only hand it to the callback
					if (bm != null && !bm.isRecycled() && shouldCache && getCallback() != null)
					{
						getCallback().onBitmapReady(bm);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			if (listener != null)
			{
				// failed to download - error dialog
				String errString = "";
				// Error source codes: 0 when offline, 1 when online with a non-cloud id, 2 when
				// online with a cloud id; the offline case reuses the general download error text.
				int source = 0;

				if (AppUtils.isOnline(context))
				{
					source = isGoogleDoc ? 2 : 1;

					errString = context.getResources().getString(
							isGoogleDoc ? R.string.mab_general_download_error : R.string.mab_http_gdrive_dl_error);
				}
				else
				{
					// no internet
					errString = context.getResources().getString(R.string.mab_general_download_error);
				}

				listener.onDownloadError(position, errString, source, requestTag);
			}

			// reset the download in the cache - keyed by drive id
			resetDownload();
		}

		// Progress UI is hidden on both success and failure.
		if (layout != null)
		{
			layout.setVisibility(View.GONE);
		}

		if (progressBar != null)
		{
			progressBar.setVisibility(View.GONE);
			progressBar.clearAnimation();
		}

		// A cancelled task is not removed from the activity's list here.
		if (!isCancelled())
		{
			// remove from table
			if (context instanceof MabDriveRootSherlockActivity)
			{
				Log.d("mAsyncTaskList", "mrdacdfa - post ex removing from list " + toString());
				MabDriveRootSherlockActivity activity = (MabDriveRootSherlockActivity) context;
				activity.untrackAsyncTask(this);
			}
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		// not connected - prevent download
		if (!AppUtils.isNetworkAvailable(AppContextProvider.getAppContext(), false))
		{
			// Cancelling at this point means doSync returns false at its first check, and the
			// cancel path later runs resetDownload.
			this.cancel(true);
		}

		if (!isCancelled())
		{
			// add to table
			if (context instanceof MabDriveRootSherlockActivity)
			{
				Log.d("mAsyncTaskList", "task preexecute adding to task list" + toString());
				MabDriveRootSherlockActivity activity = (MabDriveRootSherlockActivity) context;
				activity.trackAsyncTask(this);
			}

			// add in the processing state
			String ref = "";
			// The existing label is kept while the state moves to 2; with no entry the label is
			// empty.
			if (AppPrefs.getInstance().getCache().containsKey(fileId))
			{
				ref = AppPrefs.getInstance().getCache().get(fileId).label;
			}
			AppPrefs.getInstance().getCache().put(fileId, new IntStringPair(2, ref));

			// here we could show/hide stuff
			if (layout != null)
			{
				layout.setVisibility(View.VISIBLE);
			}

			if (progressBar != null)
			{
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setImageView(ImageView view)
	{
		imageView = view;
	}

	public void setContainer(ViewGroup view)
	{
		container = view;
	}

	protected void onCancelDownload(Boolean bool)
	{
		super.onCancelled(bool);
		resetDownload();
	}

	private void resetDownload()
	{
		// delete the download
		if (cacheFile != null && cacheFile.exists())
		{
			// Removes a partial or failed file so a later run will not treat it as a fresh cached
			// copy.
			cacheFile.delete();
			downloaded = false;
		}

		// State 4 is written even when no file existed; downloadKey is empty if the remote
		// metadata was never read.
		AppPrefs.getInstance().getCache().put(fileId, new IntStringPair(4, downloadKey));
	}

	public void setActionBar(androidx.appcompat.app.ActionBar actionBar1)
	{
		actionBar = actionBar1;
	}

	public void setShouldCache(boolean shouldCache)
	{
		this.shouldCache = shouldCache;
	}

	private BitmapCallback callback;

	public BitmapCallback getCallback()
	{
		return callback;
	}

	public void setCallback(BitmapCallback callback)
	{
		this.callback = callback;
	}

	public int getThumbnailSize()
	{
		return thumbnailSize;
	}

	public void setThumbnailSize(int thumbnailSize)
	{
		this.thumbnailSize = thumbnailSize;
	}
}
