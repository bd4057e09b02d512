/*
 * Lists user groups for one user, showing each group's name, its members as a comma-separated
 * list, and one join or leave button whose label is fixed by isMember for the whole adapter.
 * Tapping the button opens JoinLeaveGroupDialog with the user's remote id, the group id, the
 * membership flag and the group name. The dialog reports back through onIdChanged, which adds or
 * removes the group link in ListDatabase and asks the hosting MabActivityNotifications to reload
 * its cursors. The button only works when the context is that activity, since the click handler
 * casts it.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class UserGroupAdapter extends SimpleCursorAdapter implements IdChangeListener {
    private Context context;
    private int layoutRes;
    private MabUser user;
    private boolean isMember;
    private String actionLabel = "";
	private Resources resources;
    

    /**
     * isMember sets the direction of every action. True means the rows are groups the user belongs
     * to and the button leaves them; false means it joins them.
     */
    public UserGroupAdapter(boolean isMember, MabUser unUser, Context context, int layoutRes, Cursor c, String[] from, int[] to) {
    	
        super(context, layoutRes, c, from, to, 0);

        this.context = context;
        this.layoutRes = layoutRes;
        this.user = unUser;
        this.isMember = isMember;
        if (isMember) {
        	actionLabel = context.getResources().getString(R.string.mab_general_leave_group);
        } else {
        	actionLabel = context.getResources().getString(R.string.mab_general_join_group);
        }
        this.resources = context.getResources();
        
    }


    @SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View itemView, ViewGroup parent) {
        View view = super.getView(position, itemView, parent);

        Cursor cursor = getCursor();

        cursor.moveToPosition(position);
		((TextView)view.findViewById(R.id.tv_mab_user_group_title)).setText(cursor.getString(cursor.getColumnIndex("mapp_ug_name")));
        Button action = ((Button)view.findViewById(R.id.btn_mab_user_group_action));

		// It appears that the row view can get re-used.
        Bundle mergedInfo = new Bundle();
        // The click handler reads the id and name from this tag, not from the cursor, because by
        // click time the shared cursor may point at another row.
        mergedInfo.putLong("UG_ID", cursor.getLong(cursor.getColumnIndex("_id")));
        mergedInfo.putString("UG_NM", cursor.getString(cursor.getColumnIndex("mapp_ug_name")));
        action.setTag(mergedInfo);
        action.setText(actionLabel);
        
        action.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle info = (Bundle)v.getTag();
				long groupId = info.getLong("UG_ID");
				String name = info.getString("UG_NM");
				
                JoinLeaveGroupDialog stng = new JoinLeaveGroupDialog();
                Bundle bundle = new Bundle();
                // The dialog gets the user's remote id and this adapter as its listener, so its
                // result arrives in onIdChanged.
                bundle.putLong("USID",user.getRemoteId());
                bundle.putLong("UGID",groupId);
                bundle.putBoolean("ISMEMB", isMember);
                bundle.putString("UGNM", name);
                
                stng.setArguments(bundle);
                stng.setListener(UserGroupAdapter.this);
                stng.show(((MabActivityNotifications)context).getSupportFragmentManager(), "CONF_JOIN");
			}
        });
        
		TextView txtGroupUsers = (TextView)view.findViewById(R.id.tv_users_in_group);
		
        // Each bind opens its own database to read the group's members. Both the member cursor and
        // the database are closed before the view is returned.
        ListDatabase lde = new ListDatabase(context);
        AppUtils.openDatabase(lde, null, null);
		String users = "";
    	Cursor groupUsers = lde.getGroupMembers(cursor.getLong(cursor.getColumnIndex("_id")), false);
    	groupUsers.moveToFirst();
    	boolean isOwner = false;
    	// Names are appended with ", " after the first one, so members A and B give "A, B", and an
    	// empty group leaves the text empty.
    	while(!groupUsers.isAfterLast()) {
    		if (users.equals("")) {
    			users = users + groupUsers.getString(groupUsers.getColumnIndex("mapp_user_name"));
    		} else {
    			users = users + ", " + groupUsers.getString(groupUsers.getColumnIndex("mapp_user_name"));
    		}
    		
    		// Ownership is checked only in the member list. If the user's own row has
    		// mapp_gu_owner equal to 1, the loop still collects every name, but the button is then
    		// hidden so an owner cannot leave.
    		if (isMember) {
    			// See if this is our user - if so, then we have a group owner, no further action allowed
	            if (groupUsers.getLong(groupUsers.getColumnIndex("_id"))==user.getRemoteId()) {
	            	if (groupUsers.getInt(groupUsers.getColumnIndex("mapp_gu_owner"))==1) {
						isOwner = true; // Scroll on, but hide button
	            	}
	            }
    		}
    		groupUsers.moveToNext();
    	}
    	// Visibility is set in both branches because a recycled view may still be hidden from an
    	// earlier owner row.
    	if (isOwner) {
    		action.setVisibility(View.GONE);
    	} else {
    		action.setVisibility(View.VISIBLE);
    	}
		txtGroupUsers.setText(users);
		groupUsers.close();
		
		lde.closeDatabase();
		
		return view;
    }

	private void refreshNotifications() {
		// Does nothing when the context is any other activity.
		if (context instanceof MabActivityNotifications) ((MabActivityNotifications)context).reloadCursors();
	}

	/**
	 * newId carries the group id and oldId is unused. The link is removed or added according to
	 * isMember, with false passed to addGroupUser, and then the activity reloads.
	 */
	@Override
	public void onIdChanged(long oldId, long newId) {
		// New id is the id of the group to change...
        ListDatabase lde = new ListDatabase(context);
        AppUtils.openDatabase(lde, null, null);
        if (isMember) {
        	lde.removeGroupUser(user.getRemoteId(),newId);
        } else {
        	lde.addGroupUser(user.getRemoteId(),newId, false);
        }
        lde.closeDatabase();		
    	refreshNotifications();
	}
     
}
