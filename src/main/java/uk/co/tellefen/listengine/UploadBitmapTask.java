/*
 * Saves a bitmap to a temporary local file, sends it to remote storage, then copies it into the
 * cache folder under the remote id and stamps it with the remote modified time cut to whole
 * seconds. A new file goes to the cloud library when that is enabled and online, otherwise to a
 * Drive folder. An existing remote file is overwritten in place instead. onPreExecute marks the
 * AppPrefs cache entry for remoteId as state 2, and finishSync marks it 3 on success and always
 * reports back through UploadListener.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;

import com.catalistapp.mab.R;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadBitmapTask extends AsyncLoadTask
{
	private Context context;
	// image as compressed bitmap
	private Bitmap bitmap;

	//nullable
	String driveResourceId;
	// drive id
	private String remoteId;

	// output
	private String localPath = "";
	private String fileName = "";

	private UploadListener listener;
	private long cacheId = 0;

	private long databaseId = -1;
	// more a filename pfx
	private String baseName;

	// could be jpg or png
	String mimeType = "";
	String resultKey = "";
	private int destination;

	public interface UploadListener
	{
		void onUploaded(int retCode, String path, String name, String key, String drivekey);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(Object res)
	{
		finishSync((Boolean) res);
	}

	public UploadBitmapTask(UploadListener listener,
							int destination,
							Context context,
							String remoteActiveFileId,
							String prefixFileName,
							Bitmap bm,
							DriveId id,
							String mimeType,
							long databaseId)
	{
		// The dialog flag is true only when a remote id is given and it is not a cloud file id.
		super(null,
				(remoteActiveFileId != null && !AppUtils.isCloudFileId(remoteActiveFileId)));
		setAccountName("MABRESTUploadAndCacheDriveBitmapAsync");

		this.databaseId = databaseId;

		this.context = context;
		this.bitmap = bm;
		this.mimeType = mimeType;

		// The parent id comes from the DriveId when given. Otherwise it comes from getFolderId(2)
		// only for destinations 2 and 4, and stays null when that lookup is empty or the
		// destination differs.
		if (id != null)
		{
			driveResourceId = id.getResourceId();
		}
		else
		{
			String resId = "";
			if (destination == 2 || destination == 4)
			{
				resId = AppUtils.getFolderId(2);
			}
			if (!resId.equals(""))
			{
				driveResourceId = resId;
			}
		}

		this.remoteId = remoteActiveFileId;
		this.listener = listener;
		this.destination = destination;
		baseName = prefixFileName;
	}

// we need to create a new local file, upload and get the id, and then recreate the local file with proper name

	@Override
	protected Boolean doSync(Boolean... startup)
	{
		Boolean res = false;

		// context must be non-null here or doSync fails before any work.
		Resources resources = context.getResources();
		// write progress updates to the sync dialog
		publishProgress("STARTING");

		if (syncOptions.isConnected())
		{
			// create and save a temporary file, upload and get the real filename
			String fileExt = mimeType.equals("image/png") ?
					resources.getString(R.string.mab_std_file_extension_png) :
					resources.getString(R.string.mab_std_file_extension_jpg);

			// first get the local folder path
			localPath = AppUtils.getCacheFolder(context, false);
			com.google.api.services.drive.model.File remoteFile = null;

			boolean existingFile = false;

			// get the resultKey from remote
			if (remoteId != null)
			{
				// A remote id that still resolves marks this as an overwrite, and its current
				// title becomes the result key.
				remoteFile = syncOptions.getFileInfo(remoteId, AppUtils.isCloudFileId(remoteId), fileExt);
				if (remoteFile != null)
				{
					// read the resultKey from the remote file
					resultKey = remoteFile.getTitle();
					existingFile = true;
				}
			}

			// The temporary file is always named "temp.<ext>", so each run replaces the previous
			// one in the same folder.
			String path = (MMManageAttachments.useInternalStorage ?
					context.getFilesDir().toString() :
					Environment.getExternalStorageDirectory() + "//" + resources.getString(R.string.mabui_file_directory) + "//") + "temp." + fileExt;
			File file = new File(path);
			boolean saved = false;

			// create and save a temporary file for upload
			try
			{
				FileOutputStream fos = new FileOutputStream(path);

				Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
				if (mimeType.equals("image/png"))
				{
					format = Bitmap.CompressFormat.PNG;
				}
				// saved is false when compression fails or the stream cannot be opened; then
				// nothing is uploaded and doSync returns false.
				saved = bitmap.compress(format, 100, fos);

				fos.flush();
				fos.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// image id = user id in personal mode, else the database uuid
			String uuid = "";
			// The owner id attached to the upload is the current user in share mode 0, otherwise
			// the uuid stored for databaseId.
			if (AppUtils.currentShareMode == 0)
			{
				uuid = AppContextProvider.getInstance().getCurrentUserId();
			}
			else
			{
				ListDatabase db = new ListDatabase(context);
				AppUtils.openDatabase(db, null, null);
				uuid = db.getMiniAppUuid(databaseId);

				db.closeDatabase();
			}

			if (!existingFile)
			{
				// push this new file to the drive library
				publishProgress(DriveHelper.STATUS_STARTUPLOAD);

				if (saved)
				{
					// A new file takes remoteId and metadata from whichever store received it; if
					// metadata comes back null the result stays false.
					if (AppUtils.isCloudLibraryEnabled(context) && AppUtils.isOnline(context))
					{
						CloudLibrary lib = new CloudLibrary();
						String userId = AppContextProvider.getInstance().getCurrentUserId();

						remoteId = lib.uploadAttachment(
								destination,
								baseName + '.' + fileExt,
								mimeType,
								file,
								uuid,
								true,
								false);

						remoteFile = lib.makeFileEntry(remoteId, fileExt, false);
					}
					else
					{
						remoteId = syncOptions.createFile(driveResourceId, baseName + '.' + fileExt, mimeType, file, true);
						remoteFile = syncOptions.getFileInfo(remoteId, AppUtils.isCloudFileId(remoteId), fileExt);
					}

					// read the resultkey from the updated file
					if (remoteFile != null)
					{
						resultKey = remoteFile.getTitle();
					}
				}
			}
			else if (saved)
			{
				// An overwrite keeps baseName as the key, and remoteFile is the metadata fetched
				// before the update, so its modified date sets the local stamp below.
				resultKey = baseName;

				if (AppUtils.isCloudFileId(remoteId))
				{
					CloudLibrary lib = new CloudLibrary();
					lib.uploadAttachmentTo(
							destination,
							baseName,
							fileExt,
							file,
							uuid,
							remoteId);
				}
				else
				{
					syncOptions.updateFile(remoteId, resultKey, mimeType, "", file, false);
				}
			}

			// For example, remote id "r9" with extension "jpg" gives fileName "r9.jpg" appended to
			// the cache folder path.
			if (remoteFile != null && saved)
			{
				// in personal mode, share non cloud files so the item can always be read directly
				if (AppUtils.currentShareMode == 0 && !AppUtils.isCloudFileId(remoteId))
				{
					syncOptions.shareFile(remoteId, null, "reader", "anyone");
				}

				publishProgress(DriveHelper.STATUS_UPLOADING);
				String ext = AppUtils.extensionOf(remoteFile.getFileExtension());
				// and store the local representation in the cache against the google fileId to save another upload
				fileName = remoteId
						+ "." + ext;
				localPath = localPath + fileName;

				File finalFile = new File(localPath);

				long saveStamp = remoteFile.getModifiedDate().getValue();

				try
				{
					AppUtils.copyFile(file, finalFile);
					file.delete();

					// google treats datetime as seconds used
					long seconds = (saveStamp / 1000L);
					long stamp = seconds * 1000L;
					// The task result is whether the timestamp was applied, so a copy whose stamp
					// cannot be set still reports failure.
					res = finalFile.setLastModified(stamp);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					res = false;
				}
			}
		}

		return res;
	}

	@Override
	protected void finishSync(Boolean res)
	{
		super.finishSync(res);

		// Only success moves the cache entry to state 3; a failure leaves it at state 2 from
		// onPreExecute.
		if (res)
		{
			// update the cache for the finished file
			AppPrefs.getInstance().getCache().put(remoteId, new IntStringPair(3, resultKey));
		}

		if (listener != null)
		{
			// Called on failure too; localPath may then be just the cache folder and fileName
			// empty, and destination is passed as retCode.
			listener.onUploaded(destination, localPath, fileName, remoteId, resultKey);
		}

		if (cacheId != 0)
		{
			DialogUtils.updateQueuedItemStatus((int) cacheId, 3); // done
			ListItem item = DialogUtils.findQueuedItem((int) cacheId);
			if (item != null)
			{
				item.setThumbnail(null);
			}
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		// A brand-new upload has no remote id yet, so no processing state is recorded for it.
		if (remoteId != null)
		{
			// add cache state
			String ref = "";
			if (AppPrefs.getInstance().getCache().containsKey(remoteId))
			{
				ref = AppPrefs.getInstance().getCache().get(remoteId).label;
			}
			AppPrefs.getInstance().getCache().put(remoteId, new IntStringPair(2, ref));
		}
	}
}
