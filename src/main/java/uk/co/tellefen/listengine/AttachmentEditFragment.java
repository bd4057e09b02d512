/*
 * A non-cancelable dialog fragment for writing a text reply under a parent item, with an optional
 * image attachment. newInstance packs the ids into arguments, and onCreate reads them back. An
 * item id equal to NEW_ITEM_ID means a new reply is being created. The attach button opens a
 * context menu, and the chosen source starts the attachments activity with request 1002;
 * onActivityResult then stores the returned uri and previews it. Save inserts or updates the entry
 * through ListDatabase, tells the parent-fragment listener, and may send a push message to the
 * parent's author. Each database use opens and closes its own ListDatabase instance.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.util.ArrayList;

public class AttachmentEditFragment extends androidx.fragment.app.DialogFragment {
    private TextView titleView;
    /**
     * Set in onAttach only when the parent fragment implements ListItemActionListener, and cleared
     * in onDetach; every use checks it for null.
     */
    ListItemActionListener listener;
    private long itemId = ListConfigActivity.NEW_ITEM_ID; // NEW_ITEM_ID marks an entry not yet saved
    private long parentId = 0;
    private String itemTitle = "";
    private TextView contentView;
    private Button showMoreButton;
    private MabFormattedEditText editText;
    private ImageView imageView;
    private ImageButton attachButton;
    private ProgressBar progressBar;
    private ImageButton cancelButton;
    private ImageButton saveButton;
    /**
     * configId and appId stay -1 until onCreate reads them from the arguments.
     */
    private long configId = -1;
    private long appId = -1;
    private boolean isNew = false;
    /**
     * Ends up true only when FCM is enabled and the caller asked for notification.
     */
    private boolean notifyOnSave = false;
    /**
     * attachedUri stays null until the picker returns one. An empty attachedPath means there is
     * nothing to preview.
     */
    public Uri attachedUri = null;
    public String attachedPath = "";

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.onDialogStopped(getDialog());
    }

    /**
     * The ids arrive as int and are read back with getInt, so parentId and itemId hold int-range
     * values despite their long fields. setCancelable(false) blocks back-press and outside-touch
     * dismissal, leaving the cancel and save buttons as the only ways out.
     */
    public static AttachmentEditFragment newInstance(int id, String title, long configId,
                                                     int attacheID, long appID, boolean notifyOnSave) {

        AttachmentEditFragment fragment = new AttachmentEditFragment();

        Bundle args = new Bundle();
        args.putInt("PID", id);
        args.putInt("IID", attacheID);
        args.putString("PTTL", title);
        args.putLong("ICFG", configId);
        args.putLong("AID", appID);
        args.putBoolean("NPO", notifyOnSave);

        fragment.setArguments(args); // set args to this fragment object
        fragment.setCancelable(false);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            parentId = getArguments().getInt("PID");
            itemId = getArguments().getInt("IID");
            itemTitle = getArguments().getString("PTTL");
            configId = getArguments().getLong("ICFG");
            appId = getArguments().getLong("AID");
            notifyOnSave = AppUtils.isFcmEnabled(getActivity()) &&
                getArguments().getBoolean("NPO");
            // New-versus-edit is decided here once; onCreateView and the save handler both branch
            // on isNew.
            isNew = itemId == ListConfigActivity.NEW_ITEM_ID;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            // Only the 1002 request started by launchAttachmentPicker is handled. Cancelled
            // results and any other request codes are ignored.
            if (requestCode == 1002) {
                handleAttachmentResult(requestCode, resultCode, data);
            }
        }
    }

    private void handleAttachmentResult(final int requestCode, int resultCode, Intent data) {
        // onActivityResult passes 1002 here, so the extra read is ATTACHEDIMAGEURI.
        attachedUri = data.getParcelableExtra(requestCode ==
            1023 ? "ATTACHEDPDFURI" :
            "ATTACHEDIMAGEURI");

        if (attachedUri != null) {
            final String attachedTitle = data.getStringExtra("ATTACHEDIMAGETITLE");

            // Drive ids are kept as the raw uri string; other uris are turned into a local data
            // path by AttachmentHelper.
            if (DialogUtils.isDriveId(attachedUri.toString())) {
                attachedPath = attachedUri.toString();
            } else {
                attachedPath = AttachmentHelper.resolveDataPath(getActivity(), attachedUri);
            }
        }

        // If the picker returned no uri, attachedPath keeps its earlier value. The preview also
        // waits until onCreateView has set imageView.
        if (!attachedPath.equals("") && imageView != null) {
            AppUtils.loadImage(getActivity(), null, attachedPath,
                256, imageView, null, null, null, false, null,
                false, -1, true, null, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mab_item_fragment, container, false);

        titleView = (TextView) rootView.findViewById(R.id.tv_if_par_title);
        titleView.setText(getString(R.string.mab_general_re) + " " + itemTitle);

        contentView = (TextView) rootView.findViewById(R.id.tv_if_all_text);
        contentView.setText(itemTitle);

        editText = (MabFormattedEditText) rootView.findViewById(R.id.et_if_text);
        editText.setSingleLine(false);

        imageView = (ImageView) rootView.findViewById(R.id.iv_if_img_attach);
        attachButton = (ImageButton) rootView.findViewById(R.id.ib_if_img_attach);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_if_img_attach);

        // Registering the button and showing the menu from onClick lets a single tap open the
        // source menu, not only a long press.
        registerForContextMenu(attachButton);
        attachButton.setOnCreateContextMenuListener(this);

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.showContextMenu();
            }
        });

        cancelButton = (ImageButton) rootView.findViewById(R.id.ib_if_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Confirmation is asked only when text has been typed; an attachment alone
                    // does not count. Any exception is printed and the dialog stays open.
                    if (hasText()) {
                        confirmDiscard();
                    } else {
                        getDialog().dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        showMoreButton = (Button) rootView.findViewById(R.id.btn_show_more);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button toggles the parent text. Expanding re-reads the parent's notes from
                // the database every time, converts the stored HTML and trims it before display.
                if (contentView.getVisibility() == View.GONE) {
                    showMoreButton.setText(getString(R.string.mab_general_less));
                    contentView.setVisibility(View.VISIBLE);
                    ListDatabase listDatabase = new ListDatabase(getActivity());
                    AppUtils.openDatabase(listDatabase, null, null);

                    Spanned spannedText = Html.fromHtml(listDatabase.getItemNotes((int) parentId));
                    CharSequence comment = AppUtils.trimText(spannedText);
                    contentView.setText(itemTitle + (comment.equals("") ? "" :
                        (itemTitle + AppUtils.LINE_BREAK + comment)));
                    listDatabase.closeDatabase();
                } else {
                    showMoreButton.setText(getString(R.string.mab_general_more));
                    contentView.setVisibility(View.GONE);
                }
            }
        });

        saveButton = (ImageButton) rootView.findViewById(R.id.ib_if_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs non-empty text; otherwise a toast is shown and the dialog stays
                // open.
                if (hasText()) {
                    ListDatabase listDatabase = new ListDatabase(getActivity());
                    AppUtils.openDatabase(listDatabase, null, null);

                    String notes = editText.getText().toString();
                    // The uri string is what gets stored, not the resolved attachedPath.
                    String attachedUriText = attachedUri != null ? attachedUri.toString() : null;

                    if (isNew) {
                        // The new entry is inserted under parentId with both the plain text and
                        // the HTML form of the notes.
                        long insertId = listDatabase.insertItem(getActivity(), notes, 0,
                            attachedUriText, "", "", "", "",
                            (int) parentId, editText.getTextHTML(), 1);
                        // The listener hears about the new entry only when the insert returned a
                        // row id other than -1.
                        if (insertId != -1) {
                            if (listener != null) {
                                listener.onItemSelected2(parentId);
                                // For a new entry the listener gets NEW_ITEM_ID; an edit passes
                                // the real itemId instead.
                                listener.onItemPositioned(parentId, ListConfigActivity.NEW_ITEM_ID);
                            }
                        }
                    } else {
                        listDatabase.updateListItem(itemId, notes, attachedUriText,
                            null, null, null, "", editText.getTextHTML());
                        if (listener != null)
                            listener.onItemPositioned(parentId, itemId);
                    }

                    // The notification title is the new or updated reply label followed by the
                    // typed text.
                    if (notifyOnSave) {
                        String pushTitle = getString(isNew ?
                            R.string.mab_general_new_reply :
                            R.string.mab_general_updated_reply) + " " + notes;
                        // The parent's stored user id is what gets compared with the current user,
                        // as the next comment describes.
                        long userId = listDatabase.getItemColumnLong(parentId);
                        String EVENTTEXT = listDatabase.getPropertyText(appId, null, 4, 1);

                        // Only send push notification if this user didn't create the parent entry
                        if (userId != AppContextProvider.getInstance().getCurrentUser().getId()) {
                            // The single recipient is the email looked up for that user id,
                            // wrapped in a one-element list as the token list.
                            String destination = listDatabase.getUserEmail(userId);

                            ArrayList<String> tokenList = new ArrayList<>();
                            tokenList.add(destination);

                            MabFCMData pushData = new MabFCMData(itemTitle,
                                pushTitle, AppContextProvider.getInstance().getCurrentUserId(),
                                appId, null, AppContextProvider.getInstance().getCurrentUser().getName(), null,
                                tokenList, MabFCMData.TYPE_MESSAGE,
                                parentId, EVENTTEXT + ": " + itemTitle);

                            AppUtils.sendPushNotification(AppContextProvider.getAppContext(), pushData);
                        }
                    }

                    // The database is closed and the dialog dismissed after either branch,
                    // including when the insert returned -1.
                    listDatabase.closeDatabase();
                    getDialog().dismiss();
                } else {
                    DialogUtils.showShortToast(getActivity(),
                        getString(R.string.mab_general_please_enter_text));
                }
            }
        });

        // When editing, the existing notes and stored image are loaded before the view is shown;
        // new entries start empty.
        if (!isNew) {
            ListDatabase listDatabase = new ListDatabase(getActivity());
            AppUtils.openDatabase(listDatabase, null, null);
            editText.setTextHTML(listDatabase.getItemNotes((int) itemId));

            // Scale to width 256
            String previewPath = listDatabase.getMediaImageFile((int) itemId);
            AppUtils.loadImage(getActivity(), null, previewPath,
                256, imageView, null, progressBar,
                null, false, null, false, -1, true, null, false);
            listDatabase.closeDatabase();
        }

        // The title bar is removed only when the fragment runs as a dialog. Android needs
        // requestFeature before the window content is set, which has not happened yet in
        // onCreateView.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return rootView;
    }

    /**
     * Any non-empty text counts, including whitespace only.
     */
    private boolean hasText() {
        return !editText.getText().toString().equals("");
    }


    /**
     * Without an attached activity nothing is shown and the fragment dialog stays open. Choosing
     * yes closes both the alert and the fragment dialog.
     */
    private void confirmDiscard() {
        if (getActivity() != null) {
            AlertDialog.Builder alertCreateTable = new AlertDialog.Builder(getActivity());
            alertCreateTable.setTitle(getResources().getString(R.string.alert_discard_changes));
            alertCreateTable.setMessage(getResources().getString(R.string.alert_are_you_sure));

            alertCreateTable.setPositiveButton(getResources().getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getDialog().dismiss();
                    }
                });

            alertCreateTable.setNegativeButton(getResources().getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

            AlertDialog dialog = alertCreateTable.create();
            dialog.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment parentFragment = getParentFragment();

        // The listener comes only from the parent fragment, never from the host activity;
        // instanceof already rejects null.
        if (parentFragment != null && parentFragment instanceof ListItemActionListener)
            listener = (ListItemActionListener) parentFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        try {
            menu.setHeaderTitle(v.getContext().getResources().
                getString(R.string.mab_add_button_text_image));

            // The group id is parentId cast to int. The item ids 0 to 3 become the uriType that
            // onContextItemSelected passes to the picker, and the order values 0, 1, 0, 1 set the
            // display order.
            menu.add((int) parentId, 0, 0,
                getString(R.string.general_gallery));
            menu.add((int) parentId, 1, 1,
                getString(R.string.general_camera));
            menu.add((int) parentId, 2, 0,
                getString(R.string.mab_gen_google_drive));
            menu.add((int) parentId, 3, 1,
                getString(R.string.mab_image_library));

            // Each item gets the same listener, which forwards to onContextItemSelected and
            // consumes the click.
            MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    onContextItemSelected(item);
                    return true;
                }
            };

            int groupSize = menu.size();
            for (int i = 0; i < groupSize; i++)
                menu.getItem(i).setOnMenuItemClickListener(listener);

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    // Opens the attachment picker for the chosen context menu entry
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The title is passed as null, so the IMAGEURI extra is null.
        launchAttachmentPicker(null, item.getItemId());
        return true;
    }

    private void launchAttachmentPicker(String title, int uriType) {
        Intent intent = new Intent(getActivity(),
            MabActivityAttachments.class);
        intent.putExtra("EXAT", uriType);
        intent.putExtra("EXTRAATTACHTYPE",
            1);

        intent.putExtra("ROWID", (int) itemId);
        intent.putExtra("MINIAPPID", appId);
        // The host activity must be a MabDriveRootSherlockActivity, or this cast throws
        // ClassCastException; its theme picks which mode constant is sent.
        intent.putExtra("EX_LT_THM_OVRIDE",
            ((MabDriveRootSherlockActivity) getActivity()).isLightTheme() ? ListEngineConfig.MODE_FIRST :
                ListEngineConfig.MODE_SECOND);
        intent.putExtra("SAVEONEXIT", false);
        String selectTitle = getString(R.string.mab_general_select_image);
        intent.putExtra("IMAGEURI", title);

        intent.putExtra("ITEMTITLE", selectTitle);

        // Started from the fragment so the result returns to this fragment's onActivityResult with
        // code 1002.
        startActivityForResult(intent, 1002);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
