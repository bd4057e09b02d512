/*
 * Shows a summary of the mini app identified by masterAccountId before it is published, then
 * reports the chosen share type and share-user-data flag on OK. setShareType and setShareUserData
 * must be called before the views are bound, because bindFields writes both into the summary text
 * and the same values go to the listener. onRefresh2 returns the listener, which is the hosting
 * activity when it implements BooleanIntListener, and notifyActivityStarting returns the share
 * type.
 */
package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class PublishConfirmDialog extends BaseDialogFragment {

    private ImageView iconView;
    private TextView textView;
    private String shareText = "";
    private int shareType = 0;

    @Override
    boolean saveInput(ListDatabase database) {

        // Null when the fragment is detached or the activity is not a BooleanIntListener; OK then
        // reports nothing.
        BooleanIntListener listener = onRefresh2();

        if (listener != null) {
            listener.onChanged(shareType, shareUserData);
        }
        return true;
    }

    @Override
    String getDialogTitle() {
        return getResources().getString(R.string.mab_publish_confirm_heading);
    }

    @Override
    String getMessage2() {
        return shareText;
    }

    public BooleanIntListener onRefresh2() {
        if (getActivity() != null && getActivity() instanceof BooleanIntListener) {
            return (BooleanIntListener)getActivity();
        }
        return null;

    }

    public int notifyActivityStarting() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    private boolean shareUserData = false;

    public boolean isShareUserData() {
        return shareUserData;
    }

    public void setShareUserData(boolean shareUserData) {
        this.shareUserData = shareUserData;
    }

    @Override
    void bindFields(ListDatabase database, Bundle savedInstanceState) {
        Cursor c = database.queryMiniApp(masterAccountId);
        String name = database.getPropertyText(masterAccountId, null, 4, 1);
        String description = database.getPropertyText(masterAccountId, null, 8, 1);
        String iconName = database.getPropertyText(masterAccountId, null, 50, 1);
        // The summary is rebuilt only when the query returns a row. Otherwise shareText keeps its
        // previous value, which is empty at first, though the icon is still set.
        if (c.moveToFirst()) {
            String typeLabel = AppUtils.getShareTypeLabel(getActivity(), notifyActivityStarting());
            shareText = getResources().getString(R.string.mab_general_mini_app_name) + ":" + " " + name + AppUtils.LINE_BREAK
                    + AppUtils.LINE_BREAK + getResources().getString(R.string.mab_general_mini_app_desc) + ":" + " "
                    + description + AppUtils.LINE_BREAK;

            // Share type 0 leaves out the share-type line. Example: type 0 with user data shared
            // gives the name line, two LINE_BREAKs, the description line, two more LINE_BREAKs,
            // then the share-user-data label ending in ": true".
            if (notifyActivityStarting() != 0) {
                shareText += AppUtils.LINE_BREAK + getResources().getString(R.string.mab_general_share_type) + ":" + " "
                        + typeLabel + AppUtils.LINE_BREAK;
            }
            shareText += AppUtils.LINE_BREAK + getResources().getString(R.string.mab_general_share_user_data) + ":" + " "
                    + isShareUserData();

        }
        c.close();
        textView.setText(shareText);
        iconView.setImageResource(DialogUtils.getResourceId(getActivity(), iconName, "drawable"));
    }

    @Override
    int getLayoutId() {
        return R.layout.mab_dialog_confirm_publish;
    }

    @Override
    void initViews() {
        iconView = (ImageView)getContentView().findViewById(R.id.iv_dlg_publish_icon);
        textView = (TextView)getContentView().findViewById(R.id.tv_dlg_publish_text);
    }

    @Override
    boolean validateInput(ListDatabase database) {
        return true;
    }
}
