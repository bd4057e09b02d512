/*
 * Adds a child EditNotificationFragment to the item editor and turns its form into a stored
 * reminder plus notifications for each recipient. prepareContent adds the child under
 * NOTIFS_FRAG_TAG when it is absent. onNotificationReady, the callback the child is constructed
 * with, fills the form from saved state or from the item's reminder columns. saveDetails reads the
 * form, stores the reminder, records a notification for each recipient and, in studio mode,
 * dispatches them in-app, by email or both, depending on the notification type. saveState,
 * hasUnsavedChanges, canClose and clearFields each work through the same child, which they find by
 * its tag.
 */
package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.catalistapp.mab.R;

import java.util.ArrayList;

public class NotificationsFragment extends BaseNotificationsFragment implements EditNotificationFragment.NotificationCallback {
    Fragment childFragment = null;
    LinearLayout container;

    @Override
    public void saveDetails(ListDatabase database, long id) {
        super.saveDetails(database, id);

        // Without the child only the parent's details are saved.
        EditNotificationFragment notifFragment = getNotifFragment();
        if (notifFragment != null) {
            MabNotification notification = notifFragment.buildNotification();
            ArrayList<String> uIds = new ArrayList<>();
            int recipientType = notifFragment.getRecipientType();
            int notificationType = notifFragment.getNotificationType();
            ListItem5 selectedGroup = notifFragment.getSelectedGroup();
            MabUser selectedUser = notifFragment.getSelectedUser();

            // The reminder is stored on the item before any recipient is processed.
            database.setReminder(id, true, notification.getTitle(), notification.getType(), notification.getMessage());

            Cursor cursor;
            cursor = MabActivityGeneralNotifications.queryRecipients(selectedUser, miniAppId, recipientType, selectedGroup, database);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // Starts true so that a notification that already exists counts as added; a failed
                // addNotification leaves that recipient out.
                boolean notifAdded = true;
                if (!database.hasNotificationFor((int)id, cursor.getInt(cursor.getColumnIndex("_id")))) {
                     notifAdded = database.addNotification(cursor.getInt(cursor.getColumnIndex("_id")), id);
                }

                if (notifAdded) {
                    String toUserEmail = cursor.getString(cursor.getColumnIndex("mapp_user_email"));

                    // Outside studio mode no address is collected, so uIds stays empty and
                    // everything after the loop except the toast is skipped.
                    if (AppUtils.isStudioMode(getActivity())) {
                        if (!AppUtils.isOnline(getActivity())) {
                            // When offline in studio mode, each recipient is also emailed at once,
                            // in addition to being collected.
                            sendEmailNotification(toUserEmail, id);
                        }
                        uIds.add(toUserEmail);
                    }
                }
                cursor.moveToNext();
            }

            cursor.close();

            if (!AppUtils.isStudioMode(getActivity()))
                DialogUtils.showShortToast(getActivity(), getString(R.string.mab_notifs_studio_mode_message));

            if (uIds.size() > 0) {

                // Example: three collected recipients give a toast of "3 " followed by the created
                // text.
                DialogUtils.showShortToast(getActivity(), uIds.size() + " " + getString(R.string.mab_notifs_created));

                Bundle bundle = null;

                // Type 1 or 3 takes this dispatch branch and type 2 or 3 the email branch below,
                // so type 3 does both.
                if (notificationType == 1 || notificationType == 3) {
                    bundle = new Bundle();
                    bundle.putStringArray("ARG_U_A", uIds.toArray(new String[uIds.size()]));
                    bundle.putInt("ARG_NOTIF_ID", (int)id);

                    // The FCM payload is added only when online; offline the bundle carries only
                    // the addresses and the notification id.
                    if (AppUtils.isOnline(getActivity())) {
                        String msg = messageInput.getText().toString();
                        // Example: input "Hi" with message "Due" gives "Hi", a line break, then
                        // "Due"; empty input gives just "Due".
                        if (!notification.getMessage().equals("") && !msg.equals(""))
                            msg += AppUtils.LINE_BREAK;
                        msg += notification.getMessage();
                        bundle.putSerializable("ARG_FCM", new MabFCMData(getNotifTitle(), msg, AppContextProvider.getInstance().getCurrentUserId(), miniAppId, "", AppContextProvider.getInstance().getCurrentUser().getName(), "", uIds, MabFCMData.TYPE_FOREGROUND, selectedGroup.getId(), selectedGroup.getName()));
                    }
                    dispatchNotification(bundle, database);
                }

                if (notificationType == 2 || notificationType == 3) {
                    String summary = getNotifSummary();
                    // Html.fromHtml turns the HTML summary into plain text; the email body is that
                    // text, a line break, then the notification message.
                    String html = Html.fromHtml(summary).toString();
                    String subject;
                    String text;
                    subject = getNotifTitle();
                    text = html;
                    text += AppUtils.LINE_BREAK + notification.getMessage();
                    AppUtils.sendNotifEmail(getActivity(), subject, text, uIds, null);
                }
            }
        }
    }

    @Override
    public void bindViews() {
        super.bindViews();
        container = (LinearLayout)findView(R.id.ll_mab_notifs_frag);
    }

    Bundle savedState = null;

    @Override
    void populateFields(ListDatabase db, Bundle savedInstanceState) {
        super.populateFields(db, savedInstanceState);

        // Kept for onNotificationReady, which fills the form once the child is ready.
        savedState = savedInstanceState;
    }

    @Override
    public boolean hasUnsavedChanges() {
        boolean back = super.hasUnsavedChanges();

        EditNotificationFragment notifFragment = getNotifFragment();
        if (notifFragment != null && notifFragment.hasChanges())
            back = true;
        return back;
    }

    @Override
    public boolean prepareContent() {
        if (super.prepareContent()) {
            EditNotificationFragment notifFragment = getNotifFragment();
            // A child that the fragment manager restored is found by its tag, so a second one is
            // not added.
            if (notifFragment == null) {
                notifFragment = new EditNotificationFragment(this);
                FragmentTransaction trans = this.getChildFragmentManager().beginTransaction();
                trans.add(R.id.ll_mab_notifs_frag, notifFragment, NOTIFS_FRAG_TAG);
                trans.commit();
            }

            return true;
        }
        return false;
    }

    @Override
    public void onNotificationReady() {
        // Callbacks that arrive after detaching are ignored.
        if (detached) return;

        EditNotificationFragment notifFragment = getNotifFragment();
        if (notifFragment != null) {
            // Read with the same keys that saveState writes.
            if (savedState != null)
                notifFragment.fillForm(savedState.<MabNotification>getParcelable("NOTIF_STATE"), savedState.<MabNotification>getParcelable("NOTIF_ISTATE"), savedState.getInt("NOTIF_RECIP_TYPE"), savedState.getInt("NOTIF_NOTIF_TYPE"), savedState.getInt("NOTIF_UGROUP_SELN"), savedState.getInt("NOTIF_USER_SELN"), miniAppId, false, 0, 0);
            else {
                ListDatabase db = new ListDatabase(getActivity());
                AppUtils.openDatabase(db, null, null);
                Cursor cursor = db.queryItemWithChildCount2((int) itemId);
                if (cursor.moveToFirst()) {
                    String reminderDt = cursor.getString(cursor.getColumnIndex("mmi_remind_start_date"));
                    // The last argument is 0 when ListDatabase.hasFlag reports flag 1 in
                    // mmi_status, otherwise 1; the form starts with recipient type 1, notification
                    // type 1 and both selections at 0.
                    MabNotification notification = new MabNotification(cursor.getInt(cursor.getColumnIndex("mmi_remind_type")), reminderDt, cursor.getString(cursor.getColumnIndex("mmi_remind_text")), ListDatabase.hasFlag(cursor.getInt(cursor.getColumnIndex("mmi_status")), 1) ? 0 : 1);
                    notifFragment.fillForm(notification, null, 1, 1, 0, 0, miniAppId, false, 0, 0);
                } else
                    notifFragment.fillForm(null, null, 1, 1, 0, 0, miniAppId, false, 0, 0);
                cursor.close();
                db.closeDatabase();
            }
        }
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        super.saveState(savedInstanceState);

        EditNotificationFragment notifFragment = getNotifFragment();
        if (notifFragment != null) {
            // Both the result of buildNotification and that of getNotification are saved, under
            // separate keys.
            savedInstanceState.putParcelable("NOTIF_STATE", notifFragment.buildNotification());
            savedInstanceState.putParcelable("NOTIF_ISTATE", notifFragment.getNotification());
            savedInstanceState.putInt("NOTIF_RECIP_TYPE", notifFragment.getRecipientType());
            savedInstanceState.putInt("NOTIF_NOTIF_TYPE", notifFragment.getNotificationType());
            savedInstanceState.putInt("NOTIF_UGROUP_SELN", notifFragment.getGroupPosition());
            savedInstanceState.putInt("NOTIF_USER_SELN", notifFragment.getUserPosition());
        }
    }

    @Override
    public boolean canClose() {
        boolean back = super.canClose();

        if (back) {
            EditNotificationFragment notifFragment = getNotifFragment();
            // Closing also needs the child's validateDate to pass.
            if (notifFragment != null)
                back = notifFragment.validateDate();
        }
        return back;
    }

    private static final String NOTIFS_FRAG_TAG = "NOTIF_FRAG";

    private EditNotificationFragment getNotifFragment(){
        return (EditNotificationFragment)getChildFragmentManager().findFragmentByTag(NOTIFS_FRAG_TAG);
    }

    @Override
    public void clearFields() {
        super.clearFields();

        // replace keeps the same tag so getNotifFragment finds the new blank child once the
        // transaction runs; commit is asynchronous, so until then the old child is still returned.
        EditNotificationFragment notifFragment = new EditNotificationFragment(this);
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        trans.replace(R.id.ll_mab_notifs_frag, notifFragment, NOTIFS_FRAG_TAG);
        trans.commit();
    }
}
