/*
 * Shows the upload of one local attachment and starts that upload when its view is created. It
 * reads the raw attachment string, its type and a share type from the fragment arguments. It
 * resolves a file path by type, writes a one-line status, and hands everything to a
 * MediaUploadTask on the thread pool. The task reports stages back through onPositionChanged,
 * which appends one line per stage. The upload target and listener are passed to the task at view
 * creation, so they must be set before then.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

public class LocalAttachFragment extends Fragment implements PositionListener {

    /**
     * Stays null when the no-argument constructor is used; it is passed to the task as is.
     */
    ListDatabase uploadTarget;
    TitleListener listener = null;

    private TextView statusView;
    private ProgressBar progressView;

    private String statusText = "";
    private String attachmentTitle = "";

    public LocalAttachFragment() {
    }

    public LocalAttachFragment(ListDatabase uploadTarget, String attachmentTitle) {
        this.uploadTarget = uploadTarget;
        this.attachmentTitle = attachmentTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are read without a null check, so they must be set before the view is
        // created.
        Bundle args = getArguments();
        String localAttach = args.getString("ARG_LA_STR");
        int localAttachType = args.getInt("ARG_LAT");
        int uploadShareType = args.getInt("ARG_LA_SH_TYP");

        View view = inflater.inflate(R.layout.mab_upload_local_attach_frag, container,
                false);
        statusView = view.findViewById(R.id.tv_upload_local_attach_status);
        progressView = view.findViewById(R.id.pb_upload_local_attach);

        String localAttachData = "";
        String localAttachTitle = "";

        // Type 1 resolves a file or recording and tries to read its media title, type 2 resolves a
        // data path, and type 3 resolves an existing file. Any other type keeps the empty path
        // string, which the status line reports as OK because only null counts as not found.
        switch (localAttachType) {
            case 1:
                Uri uri = Uri.parse(localAttach);
                localAttachData = AttachmentHelper.resolveFileOrRecording(getActivity(), uri);

                // Any failure from the metadata retriever is swallowed, so the title stays empty
                // and the raw string is used below.
                try {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(localAttachData);

                    String metaData =
                            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    mmr.release();

                    if (metaData != null && !metaData.equals("")) {
                        // The title is followed by a dot and the extension that
                        // AppUtils.getFileExtension gives for the resolved path.
                        localAttachTitle = metaData + "." + AppUtils.getFileExtension(localAttachData);
                        try {
                            Log.d("AUDIOX", "audioFileTitle = " + localAttachTitle);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
                break;
            case 2:
                localAttachData = AttachmentHelper.resolveDataPath(getActivity(), Uri.parse(localAttach));
                break;
            case 3:
                localAttachData = AttachmentHelper.resolveExistingFile(getActivity(), Uri.parse(localAttach));
                break;
            default:
                break;
        }

        // When no media title was found, the status shows the raw argument string instead.
        if (localAttachTitle.equals("")) localAttachTitle = localAttach;
        // For example, a resolved path with type label Audio gives "<title> (Audio) path OK", and
        // a null path gives "... path not found".
        statusText = localAttachTitle
                + " (" + AttachmentHelper.getTypeLabel(localAttachType) + ")"
                + " path " + ((localAttachData == null) ? "not found" : "OK");

        statusView.setText(statusText);

        // The task gets both the raw string and the resolved path, plus the listener and title as
        // they are at this moment.
        MediaUploadTask mut = new MediaUploadTask(getActivity(), uploadTarget,
                localAttach, localAttachData, localAttachType, uploadShareType, listener,
                attachmentTitle);
        // The callback is set before the task starts, so no stage report is lost.
        mut.setCallback(this);
        mut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

        return view;
    }

    /**
     * This takes effect only if called before onCreateView, because the listener is copied into
     * the task there.
     */
    public void setListener(TitleListener l) {
        listener = l;
    }

    @Override
    public void onPositionChanged(int p) {
        // Reports that arrive while the fragment has no activity are dropped. Stages 0 to 3 map to
        // processing, uploading, sharing and completed. Any other value keeps the previous text
        // and appends it again.
        if (getActivity() != null) {
            switch (p) {
                case 0:
                    statusText = getActivity().getString(R.string.general_processing_text);
                    break;
                case 1:
                    statusText = getActivity().getString(R.string.general_uploading_text);
                    break;
                case 2:
                    statusText = getActivity().getString(R.string.general_sharing_text);
                    break;
                case 3:
                    statusText = getActivity().getString(R.string.general_completed_text);
                    break;
                default:
                    break;
            }

            // The new stage goes on a new line under the existing text, so the view keeps a
            // running log of stages.
            if (isAdded()) {
                statusView.setText(statusView.getText().toString() + AppUtils.LINE_BREAK + statusText);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
