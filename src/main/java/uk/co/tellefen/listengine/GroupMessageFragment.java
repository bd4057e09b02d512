/*
 * Turns the group chat into a broadcast screen. Choosing a group sends the given text as an FCM
 * broadcast to that group's members, and incoming FCM data for the selected group triggers a
 * refresh. onGroupChanged sets messageSent, which onData uses to skip one refresh for the sender's
 * own broadcast. setRefreshInterval ignores its argument, loads messages and restarts a one-minute
 * Timer whose task posts to refreshHandler, which runs populateGroupSpinner to update the
 * messages' relative times. The parent's refreshChat and scheduleNextRefresh hooks are left empty
 * here.
 */
package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GroupMessageFragment extends GroupChatFragment implements MabFCMData.DataListener {

    /**
     * Set after each broadcast and cleared by the next matching arrival from the local account in
     * onData.
     */
    private boolean messageSent = false;

    @Override
    public void onFlagResult(int settingId, boolean value) {
        super.onFlagResult(settingId, value);

        // Setting 226 resets the group selection, skips the next refresh and hides the open-group
        // button.
        if (settingId == 226) {
            resetGroupSelection();
            skipNextRefresh = true;
            AppUtils.hideView((View) openGroupButton);
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
    }

    @Override
    public void onGroupChanged(long groupId, String selectedString, String text) {
        super.onGroupChanged(groupId, selectedString, text);

        // Offline, nothing is looked up or sent and messageSent is not set.
        if (AppUtils.isOnline(AppContextProvider.getAppContext())) {
            ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
            AppUtils.openDatabase(db, null, null);

            String groupName = "";

            if (groupId == MabActivityUserManagement.ALL_USERS_GROUP_ID)
                groupName = getContext().getString(R.string.mab_all_users_group_heading);
            else {
                Cursor cursor = db.getUserGroup(groupId);

                cursor.moveToFirst();

                // The loop keeps the last row's name; with no rows the name stays "".
                while (!cursor.isAfterLast()) {
                    groupName = cursor.getString(cursor.getColumnIndex("mapp_ug_name"));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            Cursor cursor;

            // Recipients are every user of the mini app for the all-users group, otherwise the
            // group's members.
            if (groupId == MabActivityUserManagement.ALL_USERS_GROUP_ID)
                cursor = db.getUsersByApp(miniAppId);
            else
                cursor = db.getGroupMembers(groupId, false);

            ArrayList<String> emailAccounts = new ArrayList<>();

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String email = cursor.getString(cursor.getColumnIndex("mapp_user_email"));

                emailAccounts.add(email);
                cursor.moveToNext();
            }

            cursor.close();
            db.closeDatabase();

            // Display name D and group G give the title "D (G)".
            String title = AppContextProvider.getInstance().getCurrentUser().getDisplayName() + " (" + groupName + ")";
            CatalistApi.sendFcmNotifs(new MabFCMData(title, text, selectedString, miniAppId, "", AppContextProvider.getInstance().getCurrentUser().getName(), "", emailAccounts, MabFCMData.TYPE_BROADCAST, groupId, groupName), null, (int) itemId);
            messageSent = true;
        }
    }

    @Override
    void setRefreshInterval(long newInterval) {
        // newInterval is unused; each call reloads messages and restarts the minute timer.
        loadMessages();
        showAttachmentPreview();
    }

    // Updates the relative times shown on the loaded messages
    private void populateGroupSpinner() {
        // Timer ticks can arrive after the activity is finishing, so they are ignored then.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (chatAdapter != null && messages != null) {
            for (ChatMessage message : messages)
                message.updateTimeAgo();
            chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onData(MabFCMData dataset) {
        if (dataset != null) {
            // Example: after this device broadcasts, messageSent is true; the first data for this
            // group from the local account clears it without refreshing, and a later one
            // refreshes. Data from any other account always refreshes.
            if (selectedGroupId == dataset.getGroupId()) {
                String localEmail = DriveUtils.AccountStore.loadAccountName();

                if (!dataset.getFromEmail().equals(localEmail))
                    resetRefreshInterval();
                else {
                    if (!messageSent)
                        resetRefreshInterval();
                    else
                        messageSent = false;
                }
            }
        }
    }

    /**
     * Created without a looper argument, the handler uses the looper of the thread that builds the
     * fragment, so the timer thread's message is handled there.
     */
    public Handler refreshHandler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg) {
            populateGroupSpinner();
        }
    };

    private Timer pendingTimer;

    // Restarts the one-minute timer that refreshes the message times
    private void showAttachmentPreview() {
        // The old task and its Timer are cancelled so only one ticker runs.
        if (pendingTask != null)
            pendingTask.cancel();
        if (pendingTimer != null)
            pendingTimer.cancel();
        pendingTask = new TimerTask() {
            @Override
            public void run() {
                Message message = refreshHandler.obtainMessage(1);
                message.sendToTarget();
            }
        };
        pendingTimer = new Timer();
        // First tick after 60 s, then every 60 s at a fixed rate.
        pendingTimer.scheduleAtFixedRate(pendingTask, 60000, 60000);
    }

    @Override
    boolean isGroupSelectable() {
        return false;
    }

    @Override
    void refreshChat() {
    }

    @Override
    void scheduleNextRefresh() {

    }
}
