/*
 * Binds rows of a user-notification cursor to list items, filling description, start date,
 * frequency, title, extra text and creator from named columns, and wiring a clear button on each
 * row. Pressing clear opens a confirmation dialog with this adapter as its listener. On
 * confirmation, onPositive deletes the row by id, and reloadCursor re-queries through the hosting
 * MabActivityNotifications and swaps the new cursor in. The context given to the constructor must
 * be that activity, because both the dialog and the re-query cast it.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationAdapter extends SimpleCursorAdapter implements ConfirmDialogBase.ConfirmListener {
    Context context;
    int layoutRes;
	Resources resources;
    

    public NotificationAdapter(Context context, int layoutRes, Cursor c, String[] from, int[] to) {
    	
        // Flag 0 registers no content observer, so the list only changes when reloadCursor swaps
        // in a new cursor.
        super(context, layoutRes, c, from, to, 0);

        this.context = context;
        this.layoutRes = layoutRes;
        this.resources = context.getResources();
        
    }


    @SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // The superclass inflates or recycles the row and binds the from/to columns; the setText
        // calls below then overwrite chosen views with formatted values.
        View view = super.getView(position, itemView, parent);

        Cursor cursor = getCursor();

        // Moves the shared cursor to this row so that every column read below belongs to it.
        cursor.moveToPosition(position);
        
        TextView missTitle = (TextView)view.findViewById(R.id.tv_mab_user_notif_desc);
        // Notes are stored as HTML, so fromHtml turns them into styled text before
        // AppUtils.trimText is applied.
        missTitle.setText(AppUtils.trimText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("mmi_notes")))));
        
        TextView missDate = (TextView)view.findViewById(R.id.tv_mab_user_notif_date);
        // A null start date leaves the date view as it was bound or recycled. A string that does
        // not match ListDatabase.DATE_FORMAT is logged and also leaves the view unchanged.
        if (cursor.getString(cursor.getColumnIndex("mmi_remind_start_date"))!=null) {
        	try {
				Date d = new SimpleDateFormat(ListDatabase.DATE_FORMAT).parse(cursor.getString(cursor.getColumnIndex("mmi_remind_start_date")));
	        	// Reformats the stored date in the device's locale date format, so the storage
	        	// format never reaches the screen.
	        	if (d!=null) missDate.setText(DateFormat.getDateFormat(context).format(d));
			} catch (ParseException e) {
				e.printStackTrace();
			}
        }
        
        TextView missFreq = (TextView)view.findViewById(R.id.tv_mab_notif_frequency);
        // mmi_remind_type is used directly as an index into the reminder_options array, so stored
        // values must lie within that array's bounds.
        missFreq.setText(context.getResources().getStringArray(R.array.reminder_options)[cursor.getInt(cursor.getColumnIndex("mmi_remind_type"))]);
        
        TextView txt = (TextView)view.findViewById(R.id.tv_mab_user_notif_title);
        txt.setText(cursor.getString(cursor.getColumnIndex("mmi_title")));
        txt = (TextView)view.findViewById(R.id.tv_mab_user_notif_extra_txt);
        txt.setText(cursor.getString(cursor.getColumnIndex("mmi_remind_text")));
        
        txt = (TextView)view.findViewById(R.id.tv_mab_user_notif_creator);
        txt.setText(cursor.getString(cursor.getColumnIndex("mapp_user_name")));
        
        ImageButton clear = ((ImageButton)view.findViewById(R.id.btn_mab_user_notif_clear));
        // The row id and remind type are stored in the button's tag at bind time, so the click
        // handler reads this row's values rather than wherever the shared cursor has moved since.
        Bundle args = new Bundle();
        args.putLong("UNOTIF_ID", cursor.getLong(cursor.getColumnIndex("_id")));
        args.putInt("UNOTIF_TYPE", cursor.getInt(cursor.getColumnIndex("mmi_remind_type")));
        clear.setTag(args);
        clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle args = (Bundle) v.getTag();
				long id = args.getLong("UNOTIF_ID");
				int type = args.getInt("UNOTIF_TYPE");
				String message = context.getResources().getString(R.string.mab_delete_user_notif_recur_warning_dialog_message_1);
				// Any non-zero remind type counts as recurring and appends the second warning
				// string to the message.
				if (type!=0) {
					message = message +
							context.getResources().getString(R.string.mab_delete_user_notif_recur_warning_dialog_message_2);
				}
		        // The row id is passed as the entity id and comes back to onPositive. show casts
		        // the context to MabActivityNotifications to get its fragment manager.
		        new ConfirmDialogBase(
		        		context.getResources().getString(R.string.mab_delete_user_notif_dialog_title),
                		message,
		        		NotificationAdapter.this, 
		        		7, 
		        		(long) id, 
		        		false).show(((MabActivityNotifications)context).getSupportFragmentManager(), "DEL_UNOTIF");
			}
        });
        
        return view;
    }
    
    /**
     * Opens a database only for the re-query, swaps the result in as the adapter's cursor, closes
     * the database, then tells the list to redraw.
     */
    private void reloadCursor() {
		ListDatabase ld = new ListDatabase(context);
		AppUtils.openDatabase(ld, null, null);
		swapCursor(((MabActivityNotifications)context).queryMyNotifs(ld));
		ld.closeDatabase();
		notifyDataSetChanged();
	}


	/**
	 * Deletes the notification whose id the dialog returns, passing false as the second argument,
	 * then reloads so the row disappears. Caller name and reason are not checked.
	 */
	@Override
	public void onPositive(String callerName, int callerReason, long entityId) {
		ListDatabase ld = new ListDatabase(context);
		AppUtils.openDatabase(ld, null, null);
		ld.deleteUserNotification(entityId,false);
		ld.closeDatabase();
		reloadCursor();
	}


	/**
	 * Cancelling leaves the data and the list untouched.
	 */
	@Override
	public void onNegative(String callerName, int callerReason, long id) {
		
	}
     
}
