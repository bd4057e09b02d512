/*
 * A retained dialog fragment builds a view with a title and a progress bar, starts one
 * FileDownloadTask for the resource id, and passes the task's outcome to whichever
 * FileActionListener hosts it. Because the instance is retained, downloadTask survives activity
 * re-creation, so the download starts only once and is cancelled only when the fragment itself is
 * destroyed. The remote flag must be set before the activity is created, since it is read there
 * and is not kept in the arguments.
 */
package uk.co.tellefen.listengine;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Fetches one media file from the cloud (resIdArg, a Drive file id or a remote file) to the
 * device and shows its progress. When the file is there, the parent fragment or the activity, as
 * a FileActionListener, gets onFileChosen with the upload type (uploadTypeArg), the local path,
 * its URI and the title (titleArg, or else the resource id); when it fails, onFileStatus.
 */
public class MediaCloudFragment extends DialogFragment implements FileDownloadTask.DownloadListener {

	public static final String resIdArg = "MCF_RES_ID";
	public static final String uploadTypeArg = "MCF_UPLOAD_TYPE";
	public static final String fileNameArg = "MCF_FILE_NAME";
	public static final String titleArg = "MCF_TITLE";
	public static final String delayArg = "MCF_DELAY";

	private boolean remote = false;
	private ProgressBar progressBar;
	private LinearLayout progressLayout;
	private FileDownloadTask downloadTask;

	/** True when the file is a remote file rather than a Drive file. */
	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it downloadTask, alive when the activity is recreated; the
		// guard in onActivityCreated depends on this.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		progressLayout = new LinearLayout(getActivity());
		progressLayout.setOrientation(LinearLayout.VERTICAL);
		TextView titleView = new TextView(getActivity());
		String title = args.getString(titleArg);
		// The title on screen falls back to the file name and then to an empty string, while the
		// title given to the listener falls back to the resource id instead.
		titleView.setText(title != null ? title : args.getString(fileNameArg, ""));
		progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
		progressLayout.addView(titleView);
		progressLayout.addView(progressBar);
		return progressLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A retained fragment gets onActivityCreated again after re-creation, and returning here
		// stops a second download of the same file.
		if (downloadTask != null) {
			return;
		}
		Bundle args = getArguments();
		int uploadType = args.getInt(uploadTypeArg);
		// A remote file can only be fetched over a connection.
		if (remote && !AppUtils.isOnline(getActivity())) {
			// Reports the offline case at once with error source 0 and creates no task, so the
			// listener receives onFileStatus(0).
			onDownloadError(uploadType, "", 0, uploadType);
			return;
		}
		downloadTask = new FileDownloadTask(this, uploadType, getActivity(), progressBar, progressLayout,
				args.getString(resIdArg), false, null, false, DriveUtils.AccountStore.loadAccountName(), false,
				args.getBoolean(delayArg, false), uploadType, null, false);
		downloadTask.execute();
	}

	@Override
	public void onDestroy() {
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the retained dialog from being dismissed when its
		// view is torn down during re-creation.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * A parent fragment that implements FileActionListener takes precedence over the activity.
	 * With neither, results are dropped silently.
	 */
	private FileActionListener getListener() {
		Fragment parent = getParentFragment();
		if (parent instanceof FileActionListener) {
			return (FileActionListener) parent;
		}
		return getActivity() instanceof FileActionListener ? (FileActionListener) getActivity() : null;
	}

	@Override
	public void onDownloadComplete(int position, String path, String name, String fileId, String key, boolean downloaded, int requestTag) {
		FileActionListener listener = getListener();
		if (listener != null) {
			// The task reports a folder and a file name, and the two are joined into the path and
			// file URI passed on; folder /data/x and name a.jpg give /data/x/a.jpg.
			File file = new File(path, name);
			String title = getArguments().getString(titleArg);
			listener.onFileChosen(requestTag, file.getPath(), Uri.fromFile(file), title != null ? title : getArguments().getString(resIdArg));
		}
	}

	@Override
	public void onDownloadError(int position, String error, int errorSource, int requestTag) {
		FileActionListener listener = getListener();
		if (listener != null) {
			listener.onFileStatus(errorSource);
		}
	}
}
