/*
 * Shows and edits an advertiser's listing. It reads one user row and that row's JSON profile from
 * ListDatabase into text rows, a category spinner and an avatar preview, and writes them back on
 * save. useRecentOnly switches between a read-only view layout, where empty rows are hidden and
 * filled rows become links, and an edit layout with formatting toggles, category choice, icon
 * picking and an in-app purchase button. initViews must run before bindFields, because bindFields
 * uses the view fields that initViews looks up. Purchases, Drive avatar downloads, map location
 * picks and group joins come back through the listener callbacks and onActivityResult, and these
 * update the same views that saveToDatabase later reads.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.catalistapp.mab.R;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertiserDetailsDialog extends BaseDialogFragment implements FileDownloadTask.DownloadListener, ConfirmDialogBase.ConfirmListener, PidConfirmDialog.PidSelectListener, TransactionListener {
    private EditText userNameEdit = null;
    private MabFormattedEditText textEditor = null;
    private TextView orgNameView = null;
    private TextView phone1View = null;
    private TextView phone2View = null;
    private TextView web1View = null;
    private TextView web2View = null;
    private TextView emailView = null;
    private TextView addr1View = null;
    private TextView addr2View = null;
    private TextView postcodeView = null;
    private TextView subsDeviceIdView = null;
    private TextView latView = null;
    private TextView lngView = null;

    private ProgressBar iconProgressBar = null;
    private LinearLayout iconSelectLayout;
    private LinearLayout joinContainer;
    private TextView joinedTextView;
    private TextView iconLabel = null;
    private ImageView iconView = null;
    private ImageButton iconPickerButton;

    private LinearLayout categoryLayout = null;
    private Spinner categorySpinner = null;

    private LinearLayout enhancedLayout;
    private CheckBox enhancedCheckBox;
    private Button iabPurchaseButton;
    private Button notifyButton;
    private Button joinButton;
    private Button setLocationButton;

    private TableRow phone1Row;
    private TableRow phone2Row;
    private TableRow web1Row;
    private TableRow web2Row;
    private TableRow emailRow;
    private TableRow addr1Row;
    private TableRow addr2Row;
    private TableRow postcodeRow;

    /**
     * Stays -1 until readArguments copies the "USID" argument in; every database read and write
     * here is keyed by it.
     */
    private long userId = -1;
    private String userName = "";
    /**
     * Notified only when saveToDatabase runs with isExit true, that is, from saveInput.
     */
    private RefreshNotifier listener = null;

    /**
     * Set from the image picker result in applyImageResult; attachedUriString keeps the form that
     * is shown in iconLabel.
     */
    public Uri attachedUri = null;
    public String attachedUriString = "";

    @Override
    int getLayoutId() {
        // The view layout and the edit layout have different widgets, so most view lookups in
        // initViews are null-checked for the one missing from the other.
        return useRecentOnly ? R.layout.mab_dialog_advertiser_view : R.layout.mab_dialog_advertiser_details;
    }

    @Override
    void bindFields(ListDatabase db, Bundle savedInstanceState) {
        // userNameEdit is only looked up when the layout has it, so it can be null here.
        if (userNameEdit != null) {
            userNameEdit.setText(userName);
        }
        Cursor c = db.queryUserById(userId);
        // With no matching user row, every view keeps its default content and none of the row
        // visibility rules below run.
        if (c.moveToFirst()) {
            String profile = c.getString(c.getColumnIndex("mapp_user_profile"));
            String advertiserTitle = c.getString(c.getColumnIndex("mapp_user_ad_title"));
            if (orgNameView != null) {
                orgNameView.setText(advertiserTitle);
                // In view mode a non-empty advertiser title replaces the dialog title; an empty
                // one leaves getDialogTitle falling back to userName.
                if (useRecentOnly && !advertiserTitle.equals("")) {
                    setCustomTitle(advertiserTitle);
                }
            }
            // The profile is JSON written by saveToDatabase or the purchase callbacks; a malformed
            // string is logged and leaves the fields blank, not failing the bind.
            if (profile != null && textEditor != null) {

                try {
                    AdUnit sd = AdUnit.fromJson(new JSONObject(profile));
                    // Each AdUnit getter fills one view, in the same order that saveToDatabase
                    // passes the view texts to the AdUnit constructor, so a bind followed by a
                    // save keeps the values in the same slots.
                    textEditor.setTextHTML(sd.getTitle());
                    phone1View.setText(sd.getSubtitle());
                    phone2View.setText(sd.getDescription());
                    web1View.setText(sd.getImageUrl());
                    web2View.setText(sd.getLinkUrl());
                    emailView.setText(sd.getPhone());
                    addr1View.setText(sd.getEmail());
                    addr2View.setText(sd.getButtonLabel());
                    postcodeView.setText(sd.getTrackingId());
                    subsDeviceIdView.setText(sd.getCategory());
                    // Stored as doubles, so an unset location shows as "0.0" and not as an empty
                    // string.
                    latView.setText(String.valueOf(sd.getLatitude()));
                    lngView.setText(String.valueOf(sd.getLongitude()));
                    // An enabled profile means the enhanced listing is active; passing false shows
                    // the notify and location buttons without disabling them.
                    if (sd.isEnabled()) {
                        setEnhancedState(false);
                    }
                } catch (JSONException e ) {
                    e.printStackTrace();
                }


            }
            // The map location button only applies to enhanced listings, so it stays hidden until
            // the checkbox has been checked by setEnhancedState.
            setLocationButton.setVisibility(enhancedCheckBox.isChecked() ? View.VISIBLE : View.GONE);
            // In view mode the enhanced controls are hidden, and each contact row shows only when
            // its text is non-empty; for example an empty web2 text gives a GONE web2Row.
            if (useRecentOnly) {
                if (textEditor.getText().toString().equals("")) {
                    textEditor.setVisibility(View.GONE);
                }
                enhancedCheckBox.setVisibility(View.GONE);
                if (enhancedLayout != null) {
                    enhancedLayout.setVisibility(View.GONE);
                }
                phone1Row.setVisibility(phone1View.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                phone2Row.setVisibility(phone2View.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                web1Row.setVisibility(web1View.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                web2Row.setVisibility(web2View.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                emailRow.setVisibility(emailView.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                addr1Row.setVisibility(addr1View.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                addr2Row.setVisibility(addr2View.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                postcodeRow.setVisibility(postcodeView.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                // Links are added only for enhanced listings and only to rows that stayed visible,
                // each with the link type that matches the row.
                if (enhancedCheckBox.isChecked()) {
                    if (phone1Row.getVisibility() == View.VISIBLE) {
                        Linkify.addLinks(phone1View, Linkify.PHONE_NUMBERS);
                    }
                    if (phone2Row.getVisibility() == View.VISIBLE) {
                        Linkify.addLinks(phone2View, Linkify.PHONE_NUMBERS);
                    }
                    if (web1Row.getVisibility() == View.VISIBLE) {
                        Linkify.addLinks(web1View, Linkify.WEB_URLS);
                    }
                    if (web2Row.getVisibility() == View.VISIBLE) {
                        Linkify.addLinks(web2View, Linkify.WEB_URLS);
                    }
                    if (emailRow.getVisibility() == View.VISIBLE) {
                        Linkify.addLinks(emailView, Linkify.EMAIL_ADDRESSES);
                    }
                    if (postcodeRow.getVisibility() == View.VISIBLE) {
                        Linkify.addLinks(postcodeView, Linkify.MAP_ADDRESSES);
                    }
                }
            }
            // Zero is taken as no category chosen, so the spinner keeps its first item; any other
            // value is mapped back to its spinner position for the current buttonType.
            int adCat = c.getInt(c.getColumnIndex("mapp_user_ad_cat"));
            if ( adCat != 0 && categorySpinner != null) {
                categorySpinner.setSelection(OptionTable.indexOfValue(adCat, buttonType));
            }
            final String avatarName = c.getString(c.getColumnIndex("mapp_user_avatar"));
            // A stored avatar name is first looked up as a cached local file; only when none is
            // found is it downloaded, and onDownloadComplete then refreshes the preview.
            if (avatarName != null) {
                iconLabel.setText(avatarName);
                File cached = AppUtils.findLocalFile(getActivity(), DialogUtils.driveBaseName(avatarName), AppUtils.getFileExtension(avatarName), true);
                if (cached != null) {
                    try {
                        // Decoded at a target size of 100; a null or recycled bitmap leaves the
                        // current image unchanged.
                        Bitmap bitmap = DialogUtils.loadBitmapFromUri(getActivity(), AppUtils.toFileUri(cached.getAbsolutePath()), 100, true);
                        if (bitmap != null && !bitmap.isRecycled() ) {
                            iconView.setImageBitmap(bitmap);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    loadAvatarFromPath(avatarName);
                }
            }
            // The notify button carries the id of the first group that the current app user has,
            // for its click handler; if that user has no group the button is hidden.
            if (notifyButton != null) {
                Cursor groupsCursor = db.getGroupsForUser(AppContextProvider.getInstance().getCurrentUser().getId(), true, true);
                if (groupsCursor.moveToFirst()) {
                    long gid = groupsCursor.getLong(groupsCursor.getColumnIndex("_id"));
                    notifyButton.setTag(gid);
                } else {
                    notifyButton.setVisibility(View.GONE);
                }
                groupsCursor.close();
            }
            // The join block looks up the advertiser's own group, not the current user's, and
            // shows either the join button or a joined message depending on current membership.
            if (joinButton != null) {
                Cursor groupsCursor = db.getGroupsForUser(userId, true, true);
                if (groupsCursor.moveToFirst()) {
                    long gid = groupsCursor.getLong(groupsCursor.getColumnIndex("_id"));
                    joinButton.setTag(gid);
                    if (joinContainer != null) {
                        joinContainer.setVisibility(View.VISIBLE);
                    }
                    if (db.isUserInGroup(AppContextProvider.getInstance().getCurrentUser().getId(), gid)) {
                        joinButton.setVisibility(View.GONE);
                        joinedTextView.setVisibility(View.VISIBLE);
                        // The advertiser title is appended to the existing label text, so the
                        // label text must end without a trailing space.
                        joinedTextView.setText(joinedTextView.getText().toString() + " " + advertiserTitle);
                    } else {
                        joinButton.setVisibility(View.VISIBLE);
                        joinedTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (joinContainer != null) {
                        joinContainer.setVisibility(View.GONE);
                    }
                    joinButton.setVisibility(View.GONE);
                    joinedTextView.setVisibility(View.GONE);
                }
                // Both group cursors are closed here, but the user cursor c is not closed in this
                // method.
                groupsCursor.close();
            }
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    void initViews() {
        joinContainer = (LinearLayout) getContentView().findViewById(R.id.ll_ad_join_container);
        latView = (TextView) getContentView().findViewById(R.id.tv_mab_ad_lat);
        lngView = (TextView) getContentView().findViewById(R.id.tv_mab_ad_lng);
        joinedTextView = (TextView) getContentView().findViewById(R.id.tv_mab_ad_joined_text);

        // Saves the form first, without the exit flag, so the map screen reads the current
        // profile; the picked point comes back under request code 1029 in onActivityResult.
        setLocationButton = (Button) getContentView().findViewById(R.id.btn_adv_set_location);
        if (setLocationButton != null) {
            setLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListDatabase db =  new ListDatabase(getActivity());
                    AppUtils.openDatabase(db, null, null);
                    saveToDatabase(db, false);
                    db.closeDatabase();
                    Intent intent = new Intent(getActivity(), MabActivityMapAdvertisers.class);
                    intent.putExtra("EX_USR_ID", userId);
                    startActivityForResult(intent, 1029);
                }
            });
        }

        notifyButton = (Button) getContentView().findViewById(R.id.btn_adv_send_notif);
        if (notifyButton != null) {
            notifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListDatabase db =  new ListDatabase(getActivity());
                    AppUtils.openDatabase(db, null, null);
                    saveToDatabase(db, false);
                    // The tag was set in bindFields or saveToDatabase; a group id of 0 is shown as
                    // an input error and not sent to the notifications screen.
                    Long gid = (Long) v.getTag();
                    if (gid == 0) {
                        DialogUtils.showShortToast(getActivity(), getString(R.string.general_input_error_title));
                    } else {
                        Intent intent = new Intent(getActivity(), MabActivityGeneralNotifications.class);
                        // Notification type 4 is passed together with the master account and the
                        // group to target.
                        intent.putExtra("EXT_NOTIF_TYP", 4);
                        intent.putExtra("EX_MAID", masterAccountId);
                        intent.putExtra("EX_MANAME", mainName);
                        intent.putExtra("EX_UGROUPID", gid);
                        startActivity(intent);
                    }
                    db.closeDatabase();
                }
            });
        }

        joinButton = (Button) getContentView().findViewById(R.id.btn_mab_ad_join);
        if (joinButton != null) {
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds the current app user to the advertiser's group taken from the tag, then
                    // rebinds so the join button is swapped for the joined message.
                    ListDatabase db =  new ListDatabase(getActivity());
                    AppUtils.openDatabase(db, null, null);
                    Long gid = (Long) v.getTag();
                    db.addGroupUser(AppContextProvider.getInstance().getCurrentUser().getId(), gid, false);
                    bindFields(db, null);
                    db.closeDatabase();
                    DialogUtils.showLongToast(getActivity(), getString(R.string.mab_notify_offers_active_text));
                }
            });
        }

        iabPurchaseButton = (Button) getContentView().findViewById(R.id.btn_mab_iab_purchase);
        categoryLayout = (LinearLayout) getContentView().findViewById(R.id.ll_cat_select);
        // The spinner exists only inside the category layout, so populateCategorySpinner runs only
        // when that layout is present.
        if (categoryLayout != null) {
            categorySpinner = (Spinner) getContentView().findViewById(R.id.sp_ad_cats);
            populateCategorySpinner();
        }
        iconSelectLayout = (LinearLayout) getContentView().findViewById(R.id.ll_icon_select);
        iconProgressBar = (ProgressBar) getContentView().findViewById(R.id.pb_image_progress);
        iconLabel = (TextView) getContentView().findViewById(R.id.tv_advertiser_icon_selected);
        iconView = (ImageView) getContentView().findViewById(R.id.iv_advertiser_icon);
        // As defined here isActivityAware returns false, so the visibility line is skipped and the
        // button keeps its layout visibility unless a subclass overrides that method.
        if (iabPurchaseButton != null) {
            if (isActivityAware()) {
                iabPurchaseButton.setVisibility(userId == AppContextProvider.getInstance().getCurrentUser().getId() ? View.VISIBLE : View.GONE);
            }
            iabPurchaseButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // There are two billing paths: the BillingDataSource when that flag is set,
                    // and otherwise the activity's BillingHelper. With BillingHelper, the activity
                    // must implement FilterProvider or the cast throws.
                    if(AppContextProvider.useBillingSource){
                        if(AppContextProvider.getInstance().getBillingDataSource() != null){
                            AppContextProvider.getInstance().getBillingDataSource().purchase(
                                    getActivity(),
                                    BillingDataSource.getProductType(),
                                    "mab_iab_prod_id_enhanced_listing",
                                    (String[]) null);
                        }
                    } else {
                        BillingHelper helper = ((FilterProvider) getActivity()).getFilter();
                        if (helper != null && helper.isReady()) {
                            helper.queryInventory();
                            // User-scoped SKUs are checked as subscriptions and the rest as owned
                            // items; either way an already-bought SKU shows a toast and no new
                            // purchase starts.
                            boolean bPurchased = ProductCatalog.isUserScoped(getSku()) ? helper.hasSubscription(getSku()) : helper.isOwned(getSku());
                            if (bPurchased) {
                                // The toast lists owned SKUs, then pending SKUs, each group
                                // wrapped in AppUtils.LINE_BREAK.
                                String msg = AppUtils.LINE_BREAK;
                                for (String sku : helper.getOwnedSkus()) {
                                    msg +=  sku;
                                }
                                msg += AppUtils.LINE_BREAK;
                                for (String sku : helper.getPendingSkus()) {
                                    msg +=  sku;
                                }
                                DialogUtils.showShortToast(getActivity(), getString(R.string.mab_iab_already_purchased) + " (" + getSku() + "-" + ProductCatalog.getSkuCode(getSku()) + ")" + msg);
                            } else {
                                startPurchase(helper);
                            }
                        } else {
                            DialogUtils.showShortToast(getActivity(), getString(R.string.mab_iab_initialising_msg));
                        }
                    }
                }
            } );
        }
        // The icon controls exist only in the edit layout, so their handlers are wired only when
        // the icon layout is found.
        if (iconSelectLayout != null) {
            ImageButton imageButton = (ImageButton) getContentView().findViewById(R.id.ib_advertiser_icon_clear);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // resetIcon clears the label again and also restores the placeholder
                        // image.
                        iconLabel.setText("");
                        resetIcon();
                }
            });

            iconPickerButton = (ImageButton) getContentView().findViewById(R.id.ib_advertiser_icon_image_picker);
            registerForContextMenu(iconPickerButton);
            iconPickerButton.setOnCreateContextMenuListener(this);
            iconPickerButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When isDriveAvailable returns false, the file picker activity opens on
                    // request code 1010, starting in the configured Drive folder when one is set;
                    // otherwise the context menu of image sources is shown.
                    if (!AppUtils.isDriveAvailable(getActivity(), false)) {
                        Intent intent = new Intent(getActivity(), DrivePrototypes_FilePicker.class);
                        intent.putExtra("ORIGINALREQUESTCODE", 1010);
                        intent.putExtra("EX_RET_MD", true);
                        intent.putExtra("EX_SH_SEL", true);
                        // The extras are read by the picker activity; its chosen Drive id comes
                        // back in onActivityResult under 1010.
                        intent.putExtra("PROPERTYTYPE", 192);
                        String folderId = AppUtils.getDriveFolderId();
                        if (folderId != null && !folderId.equals("")) {
                            intent.putExtra("INITIALFOLDERID", DriveId.decodeFromString(folderId));
                        }
                        startActivityForResult(intent, 1010);

                   } else {
                        view.showContextMenu();
                   }
                }
            });
        }
        textEditor = (MabFormattedEditText) getContentView().findViewById(R.id.mfet_text);
        textEditor.setSingleLine(false);
        if (!useRecentOnly) {
            textEditor.setHint(R.string.mab_advertiser_profile_text);
        }
        phone1Row = (TableRow) getContentView().findViewById(R.id.tr_adv_phone_1_row);
        phone1View = (TextView) getContentView().findViewById(R.id.et_adv_phone_1);
        phone2Row = (TableRow) getContentView().findViewById(R.id.tr_adv_phone_2_row);
        phone2View = (TextView) getContentView().findViewById(R.id.et_adv_phone_2);
        web1Row = (TableRow) getContentView().findViewById(R.id.tr_adv_web_1_row);
        web1View = (TextView) getContentView().findViewById(R.id.et_adv_web_1);
        web2Row = (TableRow) getContentView().findViewById(R.id.tr_adv_web_2_row);
        web2View = (TextView) getContentView().findViewById(R.id.et_adv_web_2);
        emailRow = (TableRow) getContentView().findViewById(R.id.tr_adv_email_row);
        emailView = (TextView) getContentView().findViewById(R.id.et_adv_email);
        addr1Row = (TableRow) getContentView().findViewById(R.id.tr_adv_addr_1_row);
        addr1View = (TextView) getContentView().findViewById(R.id.et_adv_addr_1);
        addr2Row = (TableRow) getContentView().findViewById(R.id.tr_adv_addr_2_row);
        addr2View = (TextView) getContentView().findViewById(R.id.et_adv_addr_2);
        postcodeRow = (TableRow) getContentView().findViewById(R.id.tr_adv_addr_pcode_row);
        postcodeView = (TextView) getContentView().findViewById(R.id.et_adv_addr_pcode);
        subsDeviceIdView = (TextView) getContentView().findViewById(R.id.et_adv_subs_devc_id);
        orgNameView = (TextView) getContentView().findViewById(R.id.et_adv_org_name);
        userNameEdit = (EditText) getContentView().findViewById(R.id.et_mab_current_user_name);
        enhancedCheckBox = (CheckBox) getContentView().findViewById(R.id.cb_adv_iab_enhanced);
        enhancedLayout = (LinearLayout) getContentView().findViewById(R.id.ll_adv_iab_enhanced);

        // The debug button appears only in dev mode, and its click acts only when debug is also
        // enabled at run time.
        if (AppUtils.isDevMode(getActivity())) {
            Button debugButton = (Button) getContentView().findViewById(R.id.btn_debug_clear_enh);
            if (debugButton != null) {
                debugButton.setVisibility(View.VISIBLE);
                debugButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppContextProvider.getInstance().isDebugEnabled()) {
                            ListDatabase db =  new ListDatabase(getActivity());
                            AppUtils.openDatabase(db, null, null);
                            // It works on the current app user's profile, not on userId, and turns
                            // the enhanced flag off, starting from an empty AdUnit when there is
                            // no stored profile.
                            String profile = db.getUserProfile(AppContextProvider.getInstance().getCurrentUser().getId());

                            boolean hasProfile = (profile != null && !profile.equals("")) ? true : false;

                            try {
                                AdUnit sd = hasProfile ? AdUnit.fromJson(new JSONObject(profile)) : AdUnit.empty();
                                sd.setEnabled(false);
                                String sdJson = AdUnit.toJson(sd).toString();
                                db.setUserProfile(AppContextProvider.getInstance().getCurrentUser().getId(), sdJson, false);
                                // Any exception, including a JSON parse error, is ignored, and the
                                // database is closed only on the success path.
                                db.closeDatabase();
                            } catch (Exception e) {

                            }
                        }
                    }
                });
            }
        }

        // In view mode the profile text is read-only and coloured; in edit mode the style toggles
        // are bound to the editor so they track and apply bold, italic and bullets.
        if (useRecentOnly) {
            textEditor.setEnabled(false);
            textEditor.setTextColor(getResources().getColor(R.color.blue));
        } else {
            ToggleButton btn_bold_style = (ToggleButton) getContentView().findViewById(R.id.btn_bold_style);
            ToggleButton btn_italic_style = (ToggleButton) getContentView().findViewById(R.id.btn_italic_style);
            ToggleButton btn_bullets = (ToggleButton) getContentView().findViewById(R.id.btn_bullets);
            textEditor.setBoldButton(btn_bold_style);
            textEditor.setItalicsButton(btn_italic_style);
            textEditor.setBulletsButton(btn_bullets);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            menu.setHeaderTitle(view.getContext().getResources().getString(R.string.mab_add_button_text_image));

            // A single listener is shared by all items and sends every click to
            // onContextItemSelected.
            MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onContextItemSelected(item);
                }
            };

            // Menu item ids 0 to 3 are passed as the image source to openAttachments. The group
            // id is moduleId narrowed to int.
            menu.add((int) moduleId, 0, 0, getString(R.string.general_gallery));
            menu.add((int) moduleId, 1, 1, getString(R.string.general_camera));
            menu.add((int) moduleId, 2, 0, getString(R.string.mab_gen_google_drive));
            menu.add((int) moduleId, 3, 1, getString(R.string.mab_image_library));

            int count = menu.size();
            for (int i = 0; i < count; ++i) {
                MenuItem currentItem = menu.getItem(i);
                currentItem.setOnMenuItemClickListener(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id, 0 to 3, selects the image source; the result comes back through
        // onActivityResult under request code 1002.
        openAttachments(null, item.getItemId(), true);
        return true;
    }

    void startPurchase(final BillingHelper helper) {
        // The result reaches onPurchase, which this class implements as a TransactionListener.
        helper.launchPurchase(getActivity(), getSku());
    }

    @Override
    public void onPurchase(String sku, MabIABTransactionDetails transactionDetails) {
        // Records the SKU's code as pending and shows the enhanced state with the notify and
        // location buttons disabled; the subscription device id is filled in only when
        // isActivityAware returns true.
        DialogUtils.showLongToast(getActivity(), getString(R.string.mab_iab_purchased_msg) + " (" + sku + ")");
        AppContextProvider.getInstance().addPendingSku(ProductCatalog.getSkuCode(sku));
        setEnhancedState(true);
        if (isActivityAware()) {
            subsDeviceIdView.setText(AppContextProvider.getDeviceIdOrCreate());
        }
    }

    /**
     * Always checks the enhanced box and hides the purchase button; disable only decides whether
     * the notify and location buttons, once shown, are also disabled.
     */
    private void setEnhancedState(boolean disable) {
        enhancedCheckBox.setChecked(true);
        if (iabPurchaseButton != null) {
            iabPurchaseButton.setVisibility(View.GONE);
        }
        if (notifyButton != null) {
            notifyButton.setVisibility(View.VISIBLE);
            if (disable) {
                notifyButton.setEnabled(false);
            }
        }
        if (setLocationButton != null) {
            setLocationButton.setVisibility(View.VISIBLE);
            if (disable) {
                setLocationButton.setEnabled(false);
            }
        }
    }

    /**
     * Labels come from OptionTable for the current buttonType, so spinner positions line up with
     * OptionTable.getValueAt in saveToDatabase and indexOfValue in bindFields.
     */
    private void populateCategorySpinner() {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                OptionTable.getLabels(getActivity(), buttonType));
        adapter.setDropDownViewResource(R.layout.mab_simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
    }


    @Override
    boolean saveInput(ListDatabase db) {
        // The save always reports success; any JSON error is only logged inside saveToDatabase.
        saveToDatabase(db, true);
        return true;
    }
    /**
     * Does nothing in view mode. Otherwise it writes the category, the avatar label and a fresh
     * profile JSON built from the current views, then the title, and for enhanced listings it
     * makes sure the user has a group.
     */
    private void saveToDatabase(ListDatabase db, boolean isExit) {
        if (!useRecentOnly) {
            try {
                db.setUserAdCategory(userId, OptionTable.getValueAt(categorySpinner.getSelectedItemPosition(), buttonType));
                db.setUserAvatar(userId, iconLabel.getText().toString());
                // Empty latitude and longitude texts are stored as 0, so an unset location
                // round-trips as 0.0.
                String latFloat = latView.getText().toString();
                String lngFloat = lngView.getText().toString();
                AdUnit sd = new AdUnit(textEditor.getTextHTML(), phone1View.getText().toString(), phone2View.getText().toString(), web1View.getText().toString(), web2View.getText().toString(),
                        emailView.getText().toString(), enhancedCheckBox.isChecked(), addr1View.getText().toString(), addr2View.getText().toString(), postcodeView.getText().toString(),
                        subsDeviceIdView.getText().toString(),  latFloat.equals("") ? 0 : Double.valueOf(latFloat), lngFloat.equals("") ? 0 : Double.valueOf(lngFloat));
                db.setUserProfile(userId, AdUnit.toJson(sd).toString(), false);
                // An empty organisation name falls back to the passed user name; for example ""
                // with userName "Corner Shop" stores "Corner Shop" as the ad title.
                String newName = orgNameView.getText().toString().equals("") ? userName : orgNameView.getText().toString();

                db.setUserAdTitle(userId, newName);

                // The first enhanced save for a user with no group creates one named after the ad
                // title and puts its id on the notify button for its click handler.
                if (enhancedCheckBox.isChecked()) {
                    Cursor groupCursor = db.getGroupsForUser(userId, true, true);
                    if (!groupCursor.moveToFirst()) {
                        long gid = db.addUserGroup(newName, masterAccountId, true, userId, false, false);
                        notifyButton.setTag(gid);
                    }
                    groupCursor.close();
                }

                // On the BillingHelper path an owned enhanced-listing SKU is consumed on every
                // save once the helper is ready.
                if (!AppContextProvider.useBillingSource) {
                    BillingHelper helper = ((FilterProvider) getActivity()).getFilter();
                    if (helper != null && helper.isReady()) {
                        if (helper.isOwned(getSku())) {
                            helper.consume(getSku());
                        }
                    }
                }
                // Only the exit save from saveInput notifies the listener, so intermediate saves
                // before opening other screens or on state saving don't trigger a refresh.
                if (isExit && listener != null) {
                    listener.onRefresh();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    String getDialogTitle() {
        if (useRecentOnly) {
            // A custom title set in bindFields wins; otherwise the user name passed in the
            // arguments is shown.
            return getCustomTitle().equals("") ? userName : getCustomTitle();
        } else {
            return getResources().getString(R.string.mab_advertiser_edit_profile_buton_text);
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        // Both arguments must be present; userId keys every query and userName is the fallback
        // title.
        userName = getArguments().getString("USNM");
        userId = getArguments().getLong("USID");
    }

    public void setListener(RefreshNotifier listener) {
        this.listener = listener;
    }

    private void applyImageResult(int requestCode, int resultCode, Intent data) {
        // Request code 1023 reads the PDF extra and any other code reads the image extra; this
        // class calls it only from the 1002 case.
        final boolean isPdf = requestCode == 1023;
        attachedUri = data.getParcelableExtra(isPdf ? "ATTACHEDPDFURI" : "ATTACHEDIMAGEURI");

        if (attachedUri != null) {
            // The title extra is read, but its value is discarded.
            data.getStringExtra("ATTACHEDIMAGETITLE");
            // Drive ids are kept as they are, and other URIs are turned into a data path before
            // being shown and stored as the avatar.
            if (DialogUtils.isDriveId(attachedUri.toString())) {
                attachedUriString = attachedUri.toString();
            } else {
                attachedUriString = AttachmentHelper.resolveDataPath(getActivity(), attachedUri);
            }
            iconLabel.setText(attachedUriString);
        } else {
            iconLabel.setText("");
        }

        // The preview is loaded at 256 with the icon progress bar while attachedUriString is
        // non-empty.
        if (!attachedUriString.equals("") && iconView != null) {
            AppUtils.loadImage(getActivity(), null, attachedUriString, 256, iconView,null, iconProgressBar, null ,false, null,
                    false, -1, true, null, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK, so cancelled or failed results are ignored.
        if (resultCode == -1) {
            switch (requestCode) {
                case 1002:
                    if (data != null) {
                        // The image result is applied only when its ROWID extra equals this
                        // dialog's moduleId, which filters out results meant for other modules.
                        if (data.getIntExtra("ROWID", -1) == moduleId) {
                            applyImageResult(requestCode, resultCode, data);
                        }
                    }
                    break;
                case 1010:
                    DriveId driveId = (DriveId) data.getParcelableExtra("response_drive_id");
                    // The EX_MD_TITLE extra is passed on as the mimeType; applyDriveFile only uses
                    // it to derive the file extension.
                    String mimeType = data.getStringExtra("EX_MD_TITLE");
                    if (driveId != null) {
                        applyDriveFile(driveId, mimeType);
                    }
                    break;
                case 1029:
                    // The map screen returns a LatLng; its coordinates fill the views that
                    // saveToDatabase parses with Double.valueOf.
                    LatLng latLng = (LatLng) data.getParcelableExtra("EX_LAT_LNG");
                    if (latLng != null) {
                        latView.setText(String.valueOf(latLng.latitude));
                        lngView.setText(String.valueOf(latLng.longitude));
                    }
                    break;
                case 1028:
                    String fileName = DialogUtils.driveBaseName(data.getStringExtra("EX_IMG_PATH"));
                    String mimeType1 = data.getStringExtra("EX_IMG_TITLE");
                    // There is no break here, so this case falls into default, which only breaks.
                    if (fileName != null) {
                        startAvatarDownload(fileName, mimeType1);
                    }
                default:
                    break;
            }
        }
    }

    private void applyDriveFile(DriveId driveId, String mimeType) {
        // The old preview and label are cleared first, so a failed download leaves no stale icon.
        resetIcon();

        if (driveId != null) {
            startAvatarDownload(driveId.getResourceId(), mimeType);
        }
    }

    private void loadAvatarFromPath(String avatarPath) {
       if (avatarPath != null) {
            String fileName = DialogUtils.driveBaseName(avatarPath);
            if (fileName != null) {
                // The full path is passed as sourceUri only so that startAvatarDownload can take
                // its file extension.
                startAvatarDownload(fileName, avatarPath);
            }
        }
    }

    private void startAvatarDownload(String driveId, String sourceUri) {
        // File type 2 and a position of 0 are passed along with the progress bar; the task reports
        // back through onDownloadComplete or onDownloadError.
        FileDownloadTask task = new FileDownloadTask(this, 2,
            getActivity(),
            iconProgressBar,null, driveId, 0, true,
            AppUtils.getFileExtension(sourceUri), false);
        task.execute(new Void[0]);
    }

    @Override
    public void onDownloadComplete(int fileType, String mimeType, String driveId, String localPath, String uri, boolean fromDrive, int position) {
        // Results that arrive in view mode or after the fragment is removed or detached are
        // dropped, since the icon views may be gone.
        if (useRecentOnly || isRemoving() || isDetached()) return;
        try {
            // The label stores the Drive prefix plus the id, which refreshIconPreview recognises
            // as a Drive id and maps to a cached file; exceptions here are ignored.
            iconLabel.setText(Uri.parse(getResources().getString(R.string.google_driveid_prefix) + driveId).toString());
            refreshIconPreview();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDownloadError(int errorMsg, String sourceUri, int operationType, int position) {
        if (useRecentOnly || isRemoving() || isDetached()) return;
        try {
            // Reports the failure, then resets the icon so the label no longer names an avatar
            // that was not fetched.
            AppUtils.showDownloadError(getActivity(), sourceUri, operationType);
            resetIcon();
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Only Drive-id labels are mapped to a file URI in the cache folder; for any other non-empty
     * label the URI stays null and is passed as it is, and a failed or null decode resets the
     * icon.
     */
    private void refreshIconPreview() {
        if (!iconLabel.getText().toString().equals("")) {
            Uri uri = null;
            try {
                uri = DialogUtils.isDriveId(iconLabel.getText().toString()) ? AppUtils.toFileUri(AppUtils.getCacheFolder((Context) getActivity(), true) + DialogUtils.driveFileName(iconLabel.getText().toString())) : uri;
                Bitmap bitmap = DialogUtils.loadBitmapFromUri(getActivity(), uri, 100, true);
                if (bitmap != null && !bitmap.isRecycled() ) {
                    iconView.setImageBitmap(bitmap);
                } else {
                    resetIcon();
                }
            } catch (IOException e) {
                e.printStackTrace();
                resetIcon();
            }
        } else {
            resetIcon();
        }
    }
    /**
     * MODE_FIRST selects the light-theme placeholder; clearing the label also means the next save
     * stores an empty avatar.
     */
    private void resetIcon() {
        iconView.setImageResource(targetType == ListEngineConfig.MODE_FIRST ? R.drawable.content_picture_light_theme : R.drawable.content_picture);
        iconLabel.setText("");
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current form to the database without the exit flag, so edits survive
        // recreation without notifying the listener.
        super.onSaveInstanceState(outState);
        ListDatabase db =  new ListDatabase(getActivity());
        AppUtils.openDatabase(db, null, null);
        saveToDatabase(db, false);
        db.closeDatabase();
    }
    // Dialogue Callbacks

    @Override
    public void onPositive(String tag, int requestCode, long id) {
        // Both confirm callbacks pass only the request code to AppUtils and ignore the tag and id.
        AppUtils.handlePositive(getActivity(), requestCode);

    }

    @Override
    public void onNegative(String tag, int requestCode, long id) {
        AppUtils.handleNegative(getActivity(), requestCode);
    }


    @Override
    public void onPidSelected(String sku) {
        // The database is opened with the application context, not the activity.
        ListDatabase db =  new ListDatabase(AppContextProvider.getAppContext());
        AppUtils.openDatabase(db, null, null);
        if (sku.equals("mab_iab_prod_id_enhanced_listing")) {
            setEnhancedState(true);

            boolean hasProfile = false;
            String profile = db.getUserProfile(AppContextProvider.getInstance().getCurrentUser().getId());
            hasProfile = (profile != null && !profile.equals("")) ? true : false;
            boolean res = false;
            try {
                AdUnit sd = hasProfile ? AdUnit.fromJson(new JSONObject(profile)) : AdUnit.empty();
                sd.setEnabled(true);
                String sdJson = AdUnit.toJson(sd).toString();
                res = db.setUserProfile(AppContextProvider.getInstance().getCurrentUser().getId(), sdJson, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The SKU code is recorded as consumed only when the profile write succeeded;
            // otherwise an error dialog is shown and nothing is recorded.
            if (res) {
                AppContextProvider.getInstance().addConsumedSku(ProductCatalog.getSkuCode(sku));
                DialogUtils.showLongToast(getActivity(), ProductCatalog.buildMessage(getActivity(), sku, mainName));
            } else {
                DialogUtils.showErrorDialog(getActivity(), "Sorry - error updating database. Purchase was not consumed. Please close this screen and try again.");
            }
        }
        db.closeDatabase();

    }

    @Override
    boolean validateInput(ListDatabase db) {
        // No field is checked, so every save goes through.
        return true;
    }

    @Override
    public String getSku() {
        // The same SKU literal is used in the BillingDataSource purchase call and in
        // onPidSelected.
        return "mab_iab_prod_id_enhanced_listing";
    }

    boolean isActivityAware() {
        // False here, so initViews leaves the purchase button's visibility alone and onPurchase
        // does not fill the device id.
        return false;
    }

    @Override
    String getMessage2() {
        return "";
    }

    @Override
    boolean isReadOnly() {
        // Returned as true in both layouts, including the editable one.
        return true;
    }
}
