/*
 * Edits an item that carries an ad unit: its JSON details, an end date and a purchase check
 * against one fixed sku. bindViews finds the views, populateFields fills them from the stored item
 * and the active sku states, and bindListeners wires the details dialog, which writes back through
 * onAdUnitSaved. saveDetails stores the JSON with a reminder three days before the end date, then
 * records the sku through whichever billing path is active. isValid can block a cloud save until
 * the sku is bought or the decline box is shown and ticked. onPurchase and onPidSelected both set
 * the end date one month ahead.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.catalistapp.mab.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

public class AdUnitPurchaseFragment extends AttachImagePlainFragment implements AdUnitDetailsDialog.AdUnitSaveListener, PidConfirmDialog.PidSelectListener, TransactionListener {

    @Override
    int getLayoutId() {
        return R.layout.mab_module_ad_unit;
    }

    private LinearLayout purchasePanel;
    private CheckBox adDeclineCheckBox;
    /**
     * Set from db.isAdvertiser for the current user. When it is false, the purchase panel and
     * button are hidden and isValid skips the purchase check altogether.
     */
    private boolean hasPurchase;
    CheckBox adUnitCheckBox;
    private Button adDetailsButton;
    /**
     * Holds the end date in ListDatabase.DATE_FORMAT, which saveDetails parses, so it must stay in
     * that format; endDateDisplay shows the same date formatted for the user.
     */
    private EditText endDateHidden;
    private EditText endDateDisplay;
    /** The ad unit's details, as ContactAction JSON. */
    TextView adUnitJsonText;
    /** The advertiser sku is owned or was bought here. */
    boolean purchaseMade = false;

    @Override
    public void bindViews() {
        super.bindViews();
        textEditor.setHint(R.string.mab_general_enter_keywords_hint);
        adDeclineCheckBox = (CheckBox) findView(R.id.cb_mbr_ad_adv_decln);
        purchasePanel = (LinearLayout) findView(R.id.ll_mbr_ad_purchase_panel);
        adUnitCheckBox = (CheckBox) findView(R.id.cb_insert_is_ad_unit);
        adDetailsButton = (Button) findView(R.id.btn_get_ad_unit_details);
        adUnitJsonText = (TextView) findView(R.id.tv_ad_unit_json_string);
        // The ad unit's JSON is what the item keeps in its footer, so it is the field compared with it.
        ownerTextView = adUnitJsonText;
        endDateDisplay = (EditText) findView(R.id.et_mab_ad_end_date_display);
        endDateHidden = (EditText) findView(R.id.et_mab_ad_end_date_hidden);
    }

    @Override
    void populateFields(ListDatabase db, Bundle savedInstanceState) {
        super.populateFields(db, savedInstanceState);
        // Looked up on each populate; isValid demands a purchase only when this is true.
        hasPurchase = db.isAdvertiser(AppContextProvider.getInstance().getCurrentUser().getId());
        if (!hasPurchase) {
            if (purchasePanel != null) {
                purchasePanel.setVisibility(View.GONE);
            }
            if (purchaseButton != null) {
                purchaseButton.setVisibility(View.GONE);
            }
        }
        // For an item already written, the stored end date is read from the item's region field and
        // the ad unit JSON from its footer.
        if (!isNewItem()) {
            // A null region leaves both date fields as they were.
            if (listItems.get(0).getRegion() != null) {
                endDateHidden.setText(listItems.get(0).getRegion());
                endDateDisplay.setText(DialogUtils.formatDateString(getActivity(), endDateHidden.getText().toString()));
            }
            String details = listItems.get(0).getFooter();
            adUnitJsonText.setText(details);
            // A null or empty footer means no ad unit: the details button is hidden and the
            // checkbox is left unchecked.
            if (details == null || details.equals("")) {
                adDetailsButton.setVisibility(View.GONE);
            } else {
                adUnitCheckBox.setChecked(true);
                adDetailsButton.setVisibility(View.VISIBLE);
            }
        }
        adUnitCheckBox.requestFocus();
        // purchaseMade becomes true when the sku from getSku is among the active sku states; an
        // empty list leaves it false.
        ArrayList<PurchaseProduct> appliedProducts = AppContextProvider.getInstance().getActiveSkuStates();
        if (appliedProducts.size() > 0) {
            for (PurchaseProduct p : appliedProducts) {
                if (p.productId.equals(getSku())) {
                    purchaseMade = true;
                    break;
                }
            }
        }
    }

    @Override
    public void onAdUnitSaved(ContactAction adUnit, int key, TextView target) {
        // Stores the dialog's result as JSON text; key and target are not used here. On a
        // JSONException the field keeps its previous text.
        try {
            adUnitJsonText.setText(ContactAction.toJson(adUnit).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // Each use of adDeclineCheckBox is null-checked.
        if (adDeclineCheckBox != null) {
            adDeclineCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        buttonView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        adDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdUnitDetailsDialog adUnitDialog = new AdUnitDetailsDialog();
                Bundle args = new Bundle();
                args.putBoolean("OVRDIS", true);
                String jsonString = adUnitJsonText.getText().toString();
                // An empty JSON field opens the dialog on ContactAction.defaultJson instead of an
                // empty string.
                args.putString("JSS", jsonString.equals("") ? ContactAction.defaultJson().toString() : jsonString);
                args.putInt("PT", 132);
                args.putLong("MAID", miniAppId);
                adUnitDialog.setArguments(args);
                // The dialog reports back through onAdUnitSaved on this fragment.
                adUnitDialog.setListener((AdUnitDetailsDialog.AdUnitSaveListener) AdUnitPurchaseFragment.this);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(adUnitDialog, "AdUnitDialog");
                ft.commit();
            }
        });

        adUnitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adDetailsButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Unticking discards the ad unit: the JSON text is cleared, so the next
                // saveDetails passes an empty string to setReminder.
                if (!isChecked) {
                    adUnitJsonText.setText("");
                };
            }
        });
    }

    @Override
    public void saveDetails(ListDatabase db, long id) {
        super.saveDetails(db, id);
        SimpleDateFormat sdf = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
        String reminderDate = "";
        try {
            Calendar calendar = Calendar.getInstance();
            // A new item with no end date defaults to one month from today, date only. Calendar
            // clamps to the month's last day, so the 31st becomes the 30th in a 30-day month. An
            // existing item with an empty field gets no default: parsing fails, the toast shows,
            // and reminderDate stays empty.
            if (isNewItem() && endDateHidden.getText().toString().equals("")) {
                Calendar now = AppUtils.toDateOnly(Calendar.getInstance());
                now.add(Calendar.MONTH, 1);
                String defaultDate = sdf.format(now.getTime());
                endDateHidden.setText(defaultDate);
            }
            calendar.setTime(sdf.parse(endDateHidden.getText().toString()));
            // The reminder starts three days before the end date, and DAY_OF_YEAR arithmetic
            // crosses month ends. For example, an end date on the 2nd gives a reminder on the
            // second-to-last day of the month before.
            calendar.add(Calendar.DAY_OF_YEAR, -3);
            reminderDate = sdf.format(calendar.getTime());
        } catch (ParseException e) {
            DialogUtils.showShortToast(AppContextProvider.getAppContext(), "Error parsing reminder start date...");
            e.printStackTrace();
        }
        // The ad unit JSON and the unparsed end-date text are both read straight from the fields,
        // so they are written even when parsing failed.
        db.setReminder(id, true, reminderDate, 7, adUnitJsonText.getText().toString());
        db.setReminderClearedDate(id, endDateHidden.getText().toString());
        db.adjustItemStatus(id, 8, true);
        // The pending-sku path and the legacy consume path are alternatives, chosen by the
        // useBillingSource flag.
        if (AppContextProvider.useBillingSource) {
            // With the billing source in use, an owned sku is queued through addPendingSku; when
            // there is no data source, nothing is recorded.
            if (AppContextProvider.getInstance().getBillingDataSource() != null) {
                if (AppContextProvider.getInstance().isPurchased(getSku())) {
                    AppContextProvider.getInstance().getBillingDataSource().addPendingSku(getSku());
                }
            }
        } else {
            // The activity must implement FilterProvider, or this cast throws ClassCastException.
            // A purchase is consumed only when the helper is present, available and reports the
            // sku as purchased.
            BillingHelper filter = ((FilterProvider) getActivity()).getFilter();
            if (filter != null && filter.isAvailable() && filter.isPurchased(getSku())) {
                filter.consumePurchase(getSku());
            }
        }
    }

    /** The fields are reloaded once the save's transaction has ended: a second connection can't open during it. */
    @Override
    public void saveItem() {
        super.saveItem();
        reloadData(null, null);
    }

    @Override
    public boolean setupInputMode() {
        boolean result = super.setupInputMode();
        // Pans rather than resizes when the keyboard opens; the superclass result is returned
        // unchanged.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return result;
    }

    @Override
    public boolean isValid() {
        boolean result = super.isValid();
        // The purchase check runs only when the superclass accepts and cloud is enabled.
        if (result && isCloudEnabled()) {
            boolean purchased;
            // Works out purchased the same way saveDetails chooses its billing path.
            if (AppContextProvider.useBillingSource) {
                if (AppContextProvider.getInstance().getBillingDataSource() != null) {
                    purchased = AppContextProvider.getInstance().isPurchased(getSku());
                } else {
                    purchased = false;
                }
            } else {
                BillingHelper filter = ((FilterProvider) getActivity()).getFilter();
                if (filter != null && filter.isAvailable() && filter.isPurchased(getSku())) {
                    purchased = true;
                } else {
                    purchased = false;
                }
            }
            // When hasPurchase is set, the check passes if the sku is purchased, or if the decline
            // box exists, is visible and is ticked. When hasPurchase is false, the superclass
            // result (true here) stands.
            if (hasPurchase) {
                if (!purchased && (adDeclineCheckBox == null || adDeclineCheckBox.getVisibility() != View.VISIBLE || !adDeclineCheckBox.isChecked())) {
                    result = false;
                } else {
                    result = true;
                }
            }
            // A failed check shows the purchase-required dialog and reveals the decline box, so a
            // later attempt can pass by ticking it.
            if (!result) {
                DialogUtils.showConfirmDialog(getString(R.string.mab_iab_advertiser_purchase_required_msg), getActivity(), true, null, false);
                if (adDeclineCheckBox != null) {
                    adDeclineCheckBox.setVisibility(View.VISIBLE);
                }
            }
        }
        return result;
    }

    @Override
    public void onPurchase(String sku, MabIABTransactionDetails info) {
        // Records the product index for the given sku, sets purchaseMade and sets the end date to
        // one month from today, date only.
        DialogUtils.showLongToast(getActivity(), getString(R.string.mab_iab_purchased_msg) + " (" + sku + ")");
        AppContextProvider.getInstance().addPurchase(ProductCatalog.productIndex(sku));
        purchaseMade = true;
        Calendar calendar = AppUtils.toDateOnly(Calendar.getInstance());
        calendar.add(Calendar.MONTH, 1);
        SimpleDateFormat sdf = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
        String endDate = sdf.format(calendar.getTime());
        // Views are looked up again if this runs before bindViews.
        if (endDateHidden == null) {
            endDateHidden = (EditText) findView(R.id.et_mab_ad_end_date_hidden);
        }
        if (endDateDisplay == null) {
            endDateDisplay = (EditText) findView(R.id.et_mab_ad_end_date_display);
        }
        endDateHidden.setText(endDate);
        endDateDisplay.setText(DialogUtils.formatDateString(getActivity(), endDate));
        // The decline box is hidden again once the purchase is recorded.
        if (adDeclineCheckBox != null) {
            adDeclineCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPidSelected(String sku) {
        // Takes the same steps as onPurchase for a sku picked in the confirm dialog.
        DialogUtils.showLongToast(getActivity(), getString(R.string.mab_iab_purchased_msg) + " (" + sku + ")");
        AppContextProvider.getInstance().addPurchase(ProductCatalog.productIndex(sku));
        purchaseMade = true;
        Calendar calendar = AppUtils.toDateOnly(Calendar.getInstance());
        calendar.add(Calendar.MONTH, 1);
        SimpleDateFormat sdf = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
        String endDate = sdf.format(calendar.getTime());
        if (endDateHidden == null) {
            endDateHidden = (EditText) findView(R.id.et_mab_ad_end_date_hidden);
        }
        if (endDateDisplay == null) {
            endDateDisplay = (EditText) findView(R.id.et_mab_ad_end_date_display);
        }
        endDateHidden.setText(endDate);
        endDateDisplay.setText(DialogUtils.formatDateString(getActivity(), endDate));
        if (adDeclineCheckBox != null) {
            adDeclineCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    public String getSku() {
        // The sku checked in populateFields, isValid and saveDetails.
        return "mab_iab_prod_id_mbr_ad_1_mth";
    }

    @Override
    boolean isEntered() {
        return false;
    }

    @Override
    public boolean canAutoSelect() {
        return false;
    }

    @Override
    boolean hasOwnerField() {
        // Paired with bindViews, which points ownerTextView at adUnitJsonText.
        return true;
    }
}
