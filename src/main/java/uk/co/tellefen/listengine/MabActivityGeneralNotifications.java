package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.catalistapp.mab.R;

/**
 * Composes and sends a general notification of one app ("EX_MAID") to a user or a group
 * ("EX_UGROUPID"), through a NotificationsFragment that gets the starter's extras as its
 * arguments.
 */
public class MabActivityGeneralNotifications extends MabBaseActivity {

    private static final String NOTIFS_TAG = "GEN_NOTIFS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportFragmentManager().findFragmentByTag(NOTIFS_TAG) == null) {
            NotificationsFragment fragment = new NotificationsFragment();
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            args.putInt(BaseFragment.ARG_MODULE_TYPE, getIntent().getIntExtra("EXT_NOTIF_TYP", 0));
            // a new notification, written as a new item when it is saved
            args.putLong(BaseFragment.ARG_ITEM_ID, -2L);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, NOTIFS_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mab_ok_cancel_menu, menu);
        return true;
    }

    /** OK saves the notification, which sends it to its recipients; cancel drops it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_mab_accept || item.getItemId() == R.id.menu_mab_cancel) {
            if (item.getItemId() == R.id.menu_mab_accept) {
                ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NOTIFS_TAG)).saveItem();
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The users a notification goes to, each row with "_id" and "mapp_user_email": the selected
     * user for recipient type 2; otherwise the selected group's members, every user of the app
     * for the all-users group, or its owners and admins (roles 0 and 1) for the all-admins group.
     */
    static Cursor queryRecipients(MabUser selectedUser, long appId, int recipientType, ListItem5 selectedGroup,
                                  ListDatabase database) {
        if (recipientType == 2) {
            if (selectedUser == null) {
                return new MatrixCursor(new String[]{"_id", "mapp_user_email"});
            }
            return database.queryUserById(selectedUser.getRemoteId());
        }
        long groupId = selectedGroup == null ? MabActivityUserManagement.ALL_USERS_GROUP_ID : selectedGroup.getId();
        if (groupId == MabActivityUserManagement.ALL_USERS_GROUP_ID) {
            return database.getUsersByApp(appId);
        }
        if (groupId == MabActivityUserManagement.ALL_ADMINS_GROUP_ID) {
            return database.queryUsersByRole(appId, 0, 1);
        }
        return database.getGroupMembers(groupId, false);
    }
}
