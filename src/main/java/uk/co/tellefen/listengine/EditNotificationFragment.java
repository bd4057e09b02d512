/*
 * Builds the form for a notification's due date, message, type, recipients and delivery kind
 * inside a parent fragment. onCreateView binds the widgets and, once a list item id is known,
 * fills the type spinner and loads the group and user spinners from ListDatabase before telling
 * the callback. The owner then calls fillForm with defaults or an existing notification, and later
 * reads the result through buildNotification, the recipient and type getters and the spinner
 * selection getters. The due date is kept twice: a hidden field in ListDatabase.DATE_FORMAT, which
 * is the value saved and checked, and a display field in the device's date format; resetForm,
 * fillForm and applyDate keep the two in step.
 */
package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.catalistapp.mab.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditNotificationFragment extends Fragment
{
    /**
     * Notification the form was filled from: the edited copy if fillForm got one, else the
     * original. It stays null after a reset, and hasChanges compares the built notification
     * against it.
     */
    private MabNotification notification = null;
    private CheckBox        sentCheckBox;
    private Spinner         typeSpinner;
    private Spinner         groupSpinner;
    private Spinner         userSpinner;
    private EditText        messageInput;
    /**
     * Due date as text in ListDatabase.DATE_FORMAT; buildNotification, validateDate and
     * openDatePicker read this field, never the display one.
     */
    private EditText        dueDateHidden;
    /**
     * Same date in the device's short date format, for display only; tapping it opens the picker.
     */
    private EditText        dueDateDisplay;
    private Button          dateButton;
    private Button          resendButton;
    private LinearLayout    optionsContainer;
    private Calendar        calendar;
    /**
     * Date the picker opens at, with month zero-based as in Calendar. All three stay null until
     * openDatePicker or a picked date sets them.
     */
    private Integer         year;
    private Integer         month;
    private Integer         day;
    private DatePickerFragment datePicker;
    /**
     * Group spinner items; loadGroups adds two fixed entries first, so database groups start at
     * position 2.
     */
    private List<ListItem5> groups = new ArrayList<>();
    /**
     * -1 means unset. onCreateView then takes the parent's miniAppId, and the spinners are only
     * loaded when an id is found.
     */
    private long            listItemId = -1L;
    /**
     * Set by markMessageHidden and read only in fillForm, so it must be set before fillForm runs.
     */
    private boolean         hideMessage = false;
    private LinearLayout    userSelectLayout;
    private LinearLayout    groupSelectLayout;
    private RadioGroup      recipientsGroup;
    private RadioButton     groupRadio;
    private RadioButton     userRadio;
    private RadioGroup      typeGroup;
    private RadioButton     deviceRadio;
    private RadioButton     emailRadio;
    private RadioButton     bothRadio;
    /**
     * Told at the end of onCreateView, when every view field is bound and fillForm can be called.
     */
    NotificationCallback callback;

    public EditNotificationFragment() {
    }

    /**
     * When the system recreates the fragment it uses the no-argument constructor, so callback is
     * then null and onNotificationReady is not called.
     */
    public EditNotificationFragment(NotificationCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.mab_notifs_frag_container, container, false);
        groupSelectLayout = view.findViewById(R.id.ll_notif_ugroup_select);
        userSelectLayout = view.findViewById(R.id.ll_notif_user_select);
        recipientsGroup = view.findViewById(R.id.rg_recipients_type);
        recipientsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Shows only the row that matches the checked radio; any other id, including -1
                // for none, hides both rows.
                groupSelectLayout.setVisibility(checkedId == R.id.rb_recipents_type_grp ? View.VISIBLE : View.GONE);
                userSelectLayout.setVisibility(checkedId == R.id.rb_recipents_type_user ? View.VISIBLE : View.GONE);
            }
        });
        groupRadio = view.findViewById(R.id.rb_recipents_type_grp);
        userRadio = view.findViewById(R.id.rb_recipents_type_user);

        typeGroup = view.findViewById(R.id.rg_notification_type);
        deviceRadio = view.findViewById(R.id.rb_notif_type_device);
        emailRadio = view.findViewById(R.id.rb_notif_type_email);
        bothRadio = view.findViewById(R.id.rb_notif_type_both);
        resendButton = view.findViewById(R.id.btn_resend_notifs);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Resend runs only with access "5" and a parent BaseFragment that allows
                // restore. It saves the page and notifications, then may close the activity.
                if (AppUtils.isFeatureEnabled("5")) {
                    if (getParentFragment() != null && (getParentFragment() instanceof BaseFragment)) {
                        BaseFragment frag = (BaseFragment) getParentFragment();
                        if (frag.allowsRestore()) {
                            frag.bookmarkCurrentPage();
                            ListDatabase database = new ListDatabase(getActivity());
                            AppUtils.openDatabase(database, null, null);
                            frag.saveDetails(database, frag.itemId);
                            database.closeDatabase();
                            if (frag.getActivity() != null && frag.getActivity() instanceof MabActivity) {
                                MabActivity mab = (MabActivity) frag.getActivity();
                                if (mab.finishAfterSave) {
                                    frag.getActivity().finish();
                                }
                            }
                        }
                    }
                }
            }
        });
        sentCheckBox = view.findViewById(R.id.cb_mab_notif_sent);
        dueDateDisplay = view.findViewById(R.id.et_edit_list_items_notif_due_date_display);
        dueDateDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openDatePicker();
            }
        });
        dueDateHidden = view.findViewById(R.id.et_edit_list_items_notif_date_hidden);
        dateButton = view.findViewById(R.id.btn_edit_list_items_notif_date);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openDatePicker();
            }
        });
        messageInput = view.findViewById(R.id.et_edit_list_items_notif_text);
        optionsContainer = view.findViewById(R.id.ll_notif_options_container);
        typeSpinner = view.findViewById(R.id.sp_edit_list_items_notif_type);
        groupSpinner = view.findViewById(R.id.sp_notif_user_group);
        userSpinner = view.findViewById(R.id.sp_notif_user);

        // The parent's miniAppId is used only when setListItemId was not called before the view
        // was made.
        if (listItemId == -1 && getParentFragment() != null && (getParentFragment() instanceof BaseFragment)) {
            listItemId = (((BaseFragment) getParentFragment()).miniAppId);
        }

        // The spinners get their adapters only here; without an id they stay empty.
        if (listItemId != -1) {
            AppUtils.populateNotificationTypes(getActivity(), typeSpinner);
            loadGroups();
            loadUsers();
        }

        // Called last so the owner sees a fully bound form.
        if (callback != null) {
            callback.onNotificationReady();
        }
        return view;
    }

    // Group set up

    private void loadGroups()
    {
        // Fills groups and the group spinner: two fixed entries, then the app's groups in cursor
        // order.
        ListDatabase database = new ListDatabase(getActivity());
        AppUtils.openDatabase(database, null, null);

        // Positions 0 and 1 hold these fixed entries, with ids from MabActivityUserManagement and
        // the third argument false.
        groups.add(new ListItem5(getResources().getString(R.string.mab_all_users_group_heading), MabActivityUserManagement.ALL_USERS_GROUP_ID, false));
        groups.add(new ListItem5(getResources().getString(R.string.mab_all_admins_group_heading), MabActivityUserManagement.ALL_ADMINS_GROUP_ID, false));

        Cursor groupsCursor = database.getUserGroupsByApp(listItemId, true);
        // With no rows, moveToFirst leaves the cursor after the end, isAfterLast is true at once
        // and only the two fixed entries remain.
        groupsCursor.moveToFirst();

        // Each row becomes a ListItem5 of name, row id and a flag that is true only when the
        // stored value is 1.
        while (!groupsCursor.isAfterLast()) {
            // Convert to a simple array list
            groups.add(new ListItem5(
                    groupsCursor.getString(groupsCursor.getColumnIndex("mapp_ug_name")),
                    groupsCursor.getLong(groupsCursor.getColumnIndex("_id")),
                    groupsCursor.getInt(groupsCursor.getColumnIndex("mapp_ug_inv_only")) == 1)
            );
            groupsCursor.moveToNext();
        }
        groupsCursor.close();
        database.closeDatabase();

        // ArrayAdapter shows each item by its toString.
        ArrayAdapter<ListItem5> adapter = new ArrayAdapter<ListItem5>(getActivity(), android.R.layout.simple_spinner_item, groups);
        adapter.setDropDownViewResource(R.layout.mab_simple_spinner_dropdown_item);
        groupSpinner.setAdapter(adapter);
        groupSpinner.setFocusable(true);
        groupSpinner.setFocusableInTouchMode(false);
        // Selection is read on demand through getSelectedGroup and getGroupPosition, so the
        // listener does nothing.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                                       long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Loads every user of the app into the user spinner in cursor order; unlike groups there are
     * no fixed entries, so spinner positions match cursor rows.
     */
    private void loadUsers()
    {
        List<MabUser> users = new ArrayList<>();

        ListDatabase database = new ListDatabase(getActivity());
        AppUtils.openDatabase(database, null, null);
        Cursor userCursor = database.getUsersByApp(listItemId);
        userCursor.moveToFirst();

        // The two flag columns become true only when they hold 1.
        while (!userCursor.isAfterLast()) {
            // Convert to a simple array list
            MabUser user = new MabUser(userCursor.getLong(userCursor.getColumnIndex("_id")),
                    userCursor.getLong(userCursor.getColumnIndex("mapp_user_mapp_id")),
                    userCursor.getInt(userCursor.getColumnIndex("mapp_user_role")),
                    userCursor.getString(userCursor.getColumnIndex("mapp_user_email")),
                    userCursor.getString(userCursor.getColumnIndex("mapp_user_name")),
                    userCursor.getString(userCursor.getColumnIndex("mapp_user_pwd")),
                    userCursor.getInt(userCursor.getColumnIndex("mapp_user_advertiser")) == 1,
                    userCursor.getInt(userCursor.getColumnIndex("mapp_user_no_ads_purchased")) == 1
                    );
            users.add(user);
            userCursor.moveToNext();
        }
        userCursor.close();
        database.closeDatabase();

        // Like the group spinner, selection is only read on demand, so the listener below does
        // nothing.
        ArrayAdapter<MabUser> adapter = new ArrayAdapter<MabUser>(getActivity(), android.R.layout.simple_spinner_item, users);
        adapter.setDropDownViewResource(R.layout.mab_simple_spinner_dropdown_item);
        userSpinner.setAdapter(adapter);
        userSpinner.setFocusable(true);
        userSpinner.setFocusableInTouchMode(false);
        userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                                       long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }



    /**
     * With neither notification given, the form is reset to today and the given choices. Otherwise
     * the edited copy, or else the original, is kept for hasChanges, but date, sent flag, type,
     * message, recipients and kind are loaded only from originalNotification; with only an edited
     * copy, the fields keep their current values.
     */
    public void fillForm(MabNotification originalNotification, MabNotification notification,
                         int recipientType, int notifType,
                         int groupPos, int userPos, long notifId, boolean isReadOnly, int defaultUserId, long defaultGroupId)
    {
        if (hideMessage == true) {
            messageInput.setVisibility(View.GONE);
        }
        // The due date is read from the notification's title and the sent flag from its priority,
        // where 1 means checked.
        if (originalNotification == null && notification == null) {
            resetForm(recipientType, notifType, groupPos, userPos, defaultUserId, defaultGroupId);
        } else {
            setNotification(notification != null ? notification : originalNotification);
            if (originalNotification != null) {
                dueDateHidden.setText(originalNotification.getTitle());
                sentCheckBox.setChecked(originalNotification.getPriority() == 1);
                // With notifId -2 the resend button is never shown; otherwise it appears when
                // priority is 0, the value that leaves sentCheckBox unchecked.
                if (notifId != -2) {
                    if (originalNotification.getPriority() == 0) {
                        resendButton.setVisibility(View.VISIBLE);
                    }
                }
                // The stored text is parsed and shown in the device format; a parse failure is
                // only logged and leaves the display field as it was.
                if (! dueDateHidden.getText().toString().equals("")) {
                    SimpleDateFormat inputFormat = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
                    Date parsedDate;
                    try {
                        parsedDate = inputFormat.parse(dueDateHidden.getText().toString());
                        java.text.DateFormat androidFormat = android.text.format.DateFormat.getDateFormat(getActivity());

                        dueDateDisplay.setText(androidFormat.format(parsedDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // The type is used directly as a spinner position, matching buildNotification,
                // which stores the selected position as the type.
                typeSpinner.setSelection(originalNotification.getType());
                messageInput.setText(originalNotification.getMessage());

                selectRecipients(recipientType, groupPos, userPos, defaultUserId, defaultGroupId);
                selectNotifType(notifType);
            }
        }

        // Read-only disables the spinners, radios and date controls; the message input and sent
        // checkbox are not among them.
        if (isReadOnly) {
            typeSpinner.setEnabled(false);
            userSpinner.setEnabled(false);
            groupSpinner.setEnabled(false);
            groupRadio.setEnabled(false);
            userRadio.setEnabled(false);
            dateButton.setEnabled(false);
            dueDateDisplay.setEnabled(false);
            bothRadio.setEnabled(false);
            emailRadio.setEnabled(false);
            deviceRadio.setEnabled(false);
        }
    }

    /**
     * recipientType 1 checks the group radio and 2 the user radio; any other value leaves both
     * unchecked.
     */
    private void selectRecipients(int recipientType, int groupSelectedPos, int userSelectedPos, int defaultUserId, long defaultGroupId)
    {
        groupRadio.setChecked(recipientType == 1);
        userRadio.setChecked(recipientType == 2);
        int newGroupSelectedPos = groupSelectedPos;
        // Only position 2 triggers a search by defaultGroupId. The first item with that id wins,
        // and if none matches, position 2 is kept. Example: defaultGroupId 17 held by the item at
        // index 5 selects index 5.
        if (groupSelectedPos == 2) {
            // Group set to search for
            for (int i = 0; i < groupSpinner.getAdapter().getCount(); i++) {
                if (((ListItem5)groupSpinner.getAdapter().getItem(i)).getId() == defaultGroupId) {
                    newGroupSelectedPos = i;
                    break;
                }
            }
        }
        groupSpinner.setSelection(newGroupSelectedPos);
        int newUserSelectedPos = userSelectedPos;
        // A defaultUserId of 0 keeps userSelectedPos; otherwise the first user with that id is
        // selected, or userSelectedPos if none matches.
        if (defaultUserId != 0) {
            // User set in incoming notif, use this instead
            for (int i = 0; i < userSpinner.getAdapter().getCount(); i++) {
                if (((MabUser)userSpinner.getAdapter().getItem(i)).getId() == defaultUserId) {
                    newUserSelectedPos = i;
                    break;
                }
            }
        }
        userSpinner.setSelection(newUserSelectedPos);
    }

    /**
     * 1 device, 2 email, 3 both, the same codes getNotificationType returns; any other value
     * unchecks all three, and getNotificationType then reports 1.
     */
    private void selectNotifType(int notifType)
    {
        deviceRadio.setChecked(notifType == 1);
        emailRadio.setChecked(notifType == 2);
        bothRadio.setChecked(notifType == 3);
    }

    /**
     * Sets up a new notification: both date fields get today, then the given recipient and
     * delivery choices are applied.
     */
    private void resetForm(int recipientType, int notifType, int groupPos, int userPos, int defaultUserId, long defaultGroupId)
    {
        // Formats today with DATE_FORMAT, the format the other code parses the hidden field with.
        SimpleDateFormat inputFormat = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
        String formatted = inputFormat.format(Calendar.getInstance().getTime());
        dueDateHidden.setText(formatted);
        dueDateDisplay.setText(android.text.format.DateFormat.getDateFormat(getActivity()).format(Calendar.getInstance().getTime()));
        // Checking the group radio fires the recipients listener and shows the group row, before
        // selectRecipients applies the requested type.
        groupRadio.setChecked(true);

        selectRecipients(recipientType, groupPos, userPos, defaultUserId, defaultGroupId);
        selectNotifType(notifType);
    }

    // Date picker

    private void openDatePicker()
    {
        // Opens the picker at the stored date if the hidden field parses, else at today; a parse
        // error is logged and today is used.
        Date parsedDate = null;
        if (! dueDateHidden.getText().toString().equals("")) {
            SimpleDateFormat inputFormat = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
            try {
                parsedDate = inputFormat.parse(dueDateHidden.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Calendar cal = Calendar.getInstance();
        if (parsedDate != null) {
            cal.setTime(parsedDate);
        }
        year      = cal.get(Calendar.YEAR);
        month     = cal.get(Calendar.MONTH);
        day       = cal.get(Calendar.DAY_OF_MONTH);

        showDatePicker();
    }


    /**
     * Also callable on its own: with year still null, the picker opens at today. The callback
     * records the chosen date and writes both fields through applyDate.
     */
    public void showDatePicker()
    {
        calendar = Calendar.getInstance();
        if (year != null) {
            // calendar.set takes the zero-based month kept in month.
            calendar.set(year, month, day);
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        datePicker = DatePickerFragment.newInstance(getActivity(), new DatePickerFragment.DateSetCallback() {
             @Override
             public void onDateSet(int theMabYear, int theMabMonth, int theMabDay)
             {
                 year = theMabYear;
                 month = theMabMonth;
                 day = theMabDay;
                 applyDate(theMabYear, theMabMonth, theMabDay);
             }
         },
        calendar);
        datePicker.show(ft, AppUtils.getDialogTag());
    }


    /**
     * Writes the picked date into both fields: DATE_FORMAT text in the hidden one and the device's
     * format in the display one.
     */
    private void applyDate(int masterYear, int masterMonth, int masterDay)
    {
        SimpleDateFormat inputFormat = new SimpleDateFormat(ListDatabase.DATE_FORMAT);

        // DATE STYLING
        EditText dueDate     = dueDateDisplay;
        EditText dueDateHideId  = dueDateHidden;
        // This Date constructor counts years from 1900 and months from 0, and gives local midnight
        // of that day.
        Date cal = new Date(masterYear - 1900, masterMonth, masterDay);
        dueDateHideId.setText(inputFormat.format(cal));

        java.text.DateFormat androidFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        dueDate.setText(androidFormat.format(cal));
    }

    /**
     * Checks only that the hidden field is not empty, not that it parses. When empty, it shows an
     * error dialog with its OVRDIS argument set to true and CNCL set to false, and returns false.
     */
    public boolean validateDate()
    {
        final boolean isValid;

        if (dueDateHidden.getText().toString().equals("")) {
            isValid = false;
            ConfirmDialogBase confirmationDialog = new ConfirmDialogBase();
            confirmationDialog.setTitle(getResources().getString(R.string.general_input_error_title));
            confirmationDialog.setMessage(getResources().getString(R.string.mab_no_notif_date_error));
            Bundle args = new Bundle();
            args.putBoolean("OVRDIS", true);
            args.putBoolean("CNCL", false);
            confirmationDialog.setArguments(args);
            confirmationDialog.show(getChildFragmentManager(), "NOTIF_INV");
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Builds a new MabNotification from the widgets: type from the spinner position, date from the
     * hidden field, message text, and priority 1 if sent is checked, else 0. Recipients and
     * delivery kind are not part of it; callers read them through the getters below.
     */
    public MabNotification buildNotification()
    {
        MabNotification notification1 = new MabNotification(
                typeSpinner.getSelectedItemPosition(),
                dueDateHidden.getText().toString(),
                messageInput.getText().toString(),
                sentCheckBox.isChecked() ? 1 : 0);
        return notification1;
    }


    /**
     * May return one of the two fixed entries, not only a database group; it is null if the
     * spinner has no items.
     */
    public ListItem5 getSelectedGroup() {
        return ((ListItem5)groupSpinner.getSelectedItem());
    }

    public MabUser getSelectedUser() {
        return ((MabUser)userSpinner.getSelectedItem());
    }

    /**
     * Positions count the two fixed entries, so the first database group is at 2, the value
     * selectRecipients searches on.
     */
    public int getGroupPosition() {
        return groupSpinner.getSelectedItemPosition();
    }

    public int getUserPosition() {
        return userSpinner.getSelectedItemPosition();
    }

    /**
     * Affects loading only if called before onCreateView.
     */
    public void setListItemId(long id)
    {
        this.listItemId = id;
    }

    /**
     * Uses MabNotification.equals between the stored notification and a freshly built one. With
     * none stored, as after a reset, the form always counts as changed. Recipients and delivery
     * kind are not compared.
     */
    public boolean hasChanges() {
        boolean isDifferent = false;
        if (getNotification() != null) {
            isDifferent = ! getNotification().equals(buildNotification());
        } else {
            isDifferent = true;
        }
        return isDifferent;
    }

    public MabNotification getNotification() {
        return notification;
    }

    public void setNotification(MabNotification notification) {
        this.notification = notification;
    }

    /**
     * Returns 1 for group and 2 for user, the codes selectRecipients takes; with neither checked
     * it also returns 2, so that case looks like a user choice.
     */
    int getRecipientType()
    {
        int recipientType = -1;
        int checkedId = recipientsGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_recipents_type_grp) {
            recipientType = 1;
        } else if (checkedId == R.id.rb_recipents_type_user) {
            recipientType = 2;
        } else {
            // Default to user recipients
            recipientType = 2;
        }
        return recipientType;
    }

    /**
     * Maps the checked radio to 1, 2 or 3, the codes selectNotifType takes; with none checked it
     * returns 1.
     */
    int getNotificationType()
    {
        int notifType = -1;
        int checkedId = typeGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_notif_type_device) {
            notifType = 1;
        } else if (checkedId == R.id.rb_notif_type_email) {
            notifType = 2;
        } else if (checkedId == R.id.rb_notif_type_both) {
            notifType = 3;
        } else {
            // Default to device notifications
            notifType = 1;
        }
        return notifType;
    }

    /**
     * Only takes effect if called before fillForm, which hides the message input.
     */
    void markMessageHidden()
    {
        hideMessage = true;
    }

    /**
     * Lets the owner wait until the form's views exist before calling fillForm.
     */
    public interface NotificationCallback {
        void onNotificationReady();
    }
}
