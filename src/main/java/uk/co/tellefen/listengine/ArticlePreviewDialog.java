/*
 * Shows an article page laid out as it would appear on a chosen target screen. setDeviceIndex must
 * run before the dialog is shown, because the title, bindFields and onDialogShown all read
 * deviceProfile. bindFields applies the module's stored background, font size, text style and body
 * text. It then gathers up to eight blocks from stored JSON, using the unsaved block passed to the
 * constructor for its own slot, and lays them out. onButtonClicked moves to the next target, and
 * the DeviceSelectDialog opened by shouldRefreshOnSave picks a target through onDeviceSelected.
 * Both paths go through reload, which rebinds the fields and resizes the window.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.catalistapp.mab.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticlePreviewDialog extends BaseDialogFragment implements DeviceSelectDialog.DeviceSelectListener {


    /**
     * Slots run from 1 to 8 in bindFields. A value outside that range means no stored block is
     * replaced.
     */
    private int currentSlot = 0;
    int previewWidth = 0;
    int previewHeight = 0;
    DisplayMetrics displayMetrics;
    DisplaySizer deviceProfile;
    LinearLayout previewContainer;
    FlowTextView previewView;
    /**
     * Remembered so that onRefresh2 can step from the current target to the next.
     */
    private int selectedIndex = 0;
    private ListItem3 currentBlock;

    public ArticlePreviewDialog(int slot, ListItem3 block) {
        this.currentSlot = slot;
        this.currentBlock = block;
        this.setDisplayMetrics(AppContextProvider.getAppContext().getResources().getDisplayMetrics());
    }

    @Override
    String getDialogTitle() {
        // The density label comes from the profile's scaleDivisor, followed by the target's width
        // and height.
        return densityName(AppContextProvider.getAppContext().getResources(), deviceProfile.scaleDivisor) +
                "(" + deviceProfile.targetWidth + "x" + deviceProfile.targetHeight + ") " + getString(R.string.mab_article_preview_dialog_title);
    }

    @Override
    int getLayoutId() {
        return R.layout.mab_dialog_article_preview;
    }

    @Override
    boolean isPersistent() {
        return true;
    }

    @Override
    void initViews() {
        previewView = (FlowTextView) getContentView().findViewById(R.id.ftv_article_preview);
        previewContainer = (LinearLayout) getContentView().findViewById(R.id.ll_article_preview_container);
    }

    @Override
    void bindFields(ListDatabase db, Bundle savedInstanceState) {
        //need to query all blocks, because current is not saved in the db and needs to be
        //added to the ArrayList
        int ver = ((MabActivity) getActivity()).displayMode;
        String i = db.getPropertyText(moduleId, Integer.valueOf(40), 1, 0);
        AppUtils.applyBackground(previewContainer, masterAccountId, i, ver);
        //set font size - use shared property; explicitly set for each item on page
        //to fit different density and resolution devices
        int fs = db.getPropertyInteger(moduleId, Integer.valueOf(40), 0, 0);
        AppUtils.applyFontSize(previewView, 0, fs);
        //if the ratio is < 1, compensate the actual physical size so that on a bigger device, the
        //preview more or less fits onto the selected device
        float currTextSize = previewView.getTextSize();
        // Shrinks the already-applied font size by the fit ratio, e.g. a 30px size with ratio 0.5
        // becomes 15px.
        if (deviceProfile.fitRatio < 1) {
            previewView.setTextSize(currTextSize * deviceProfile.fitRatio);
            //tell the user that the text has been scaled down
            DialogUtils.showShortToast(AppContextProvider.getAppContext(),
                    "Content has been scaled down to approximate layout on larger screen");
        }
        String i2 = db.getPropertyText(moduleId, Integer.valueOf(40), 2, 0);
        AppUtils.applyTextStyle(previewView, masterAccountId, i2, ver);
        String v = db.getPropertyText(moduleId, Integer.valueOf(40), 43, 0);
        // An empty body falls back to the lorem ipsum string so the layout still has text to flow.
        if (v.equals(""))
            v = getString(R.string.lorem_ipsum);
        previewView.setText(AppUtils.trimText(Html.fromHtml(v)));
        ArrayList<ListItem3> blocks = new ArrayList<ListItem3>();
        // Slot b maps to property 107 + b, e.g. slot 3 reads 110. Empty or unparsable JSON skips
        // that slot, so the list can hold fewer than eight blocks, still in slot order.
        for (int b = 1; b <= 8; b++) {
            int propertyId = -1;

            if (b == currentSlot) {
                blocks.add(currentBlock);
            } else {
                switch (b) {
                    case 1:
                        propertyId = 108;
                        break;
                    case 2:
                        propertyId = 109;
                        break;
                    case 3:
                        propertyId = 110;
                        break;
                    case 4:
                        propertyId = 111;
                        break;
                    case 5:
                        propertyId = 112;
                        break;
                    case 6:
                        propertyId = 113;
                        break;
                    case 7:
                        propertyId = 114;
                        break;
                    case 8:
                        propertyId = 115;
                        break;
                }
                String json = db.getPropertyText(moduleId, Integer.valueOf(40), propertyId, 0);
                if (json != null && !json.equals("")) {
                    try {
                        blocks.add(ListItem3.fromJson(new JSONObject(json)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The device profile is passed on so the blocks are sized for the chosen target rather
        // than this screen.
        ListItem3.populateLayout(previewView, blocks, getParentFragment(),
                masterAccountId,
                ((MabActivity) getActivity()).maName,
                ver,
                saveAndDismiss,
                deviceProfile);
    }


    @Override
    CharSequence getNeutralText() {
        return getString(R.string.mab_article_preview_next_device);
    }

    @Override
    CharSequence getNegativeText() {
        return getString(R.string.mab_article_preview_select_device);
    }

    @Override
    boolean validateInput(ListDatabase db) {
        return true;
    }

    @Override
    boolean saveInput(ListDatabase db) {
        return true;
    }

    @Override
    String getMessage2() {
        return null;
    }

    /**
     * manually adjusting the width/height of the dialog to whatever our device profile
     * says is the actual "spacious" size of the target device
     */
    @Override
    void onDialogShown(AlertDialog dlg) {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        // Copying the current attributes first means only the width and height change.
        p.copyFrom(dlg.getWindow().getAttributes());
        p.width = deviceProfile.scaledWidth;
        p.height = deviceProfile.scaledHeight;
        dlg.getWindow().setAttributes(p);
    }

    public void setDisplayMetrics(DisplayMetrics metrics) {
        displayMetrics = metrics;
    }

    /**
     * Index 0 profiles this device, and indexes 1 to 3 are fixed target sizes with their own
     * densities.
     */
    public void setDeviceIndex(int index) {
        selectedIndex = index;
        deviceProfile = createDeviceProfile(index);
    }

    @Override
    public void onButtonClicked(Button b) {
        super.onButtonClicked(b);
        int ix = onRefresh2();
        reload(ix);
    }

    /**
     * The profile is set first because bindFields, onDialogShown and getDialogTitle all read it. A
     * fresh database connection is opened for the rebind and closed straight after.
     */
    private void reload(int ix) {
        setDeviceIndex(ix);
        ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
        AppUtils.openDatabase(db, null, null);
        bindFields(db, null);
        db.closeDatabase();
        AlertDialog dlg = (AlertDialog) getDialog();
        onDialogShown(dlg);
        getDialog().setTitle(getDialogTitle());
        neutralButton.setText(getNeutralText());
    }

    // cycles to the next preview target, wrapping around after the last one
    private int onRefresh2() {
        int max = AppContextProvider.getAppContext().getResources().getStringArray(R.array.mab_article_preview_targets).length;
        // With four targets, index 3 wraps to 0 and index 1 becomes 2.
        return (selectedIndex == max - 1 ? 0 : selectedIndex + 1);
    }

    public static String getDeviceName(int selectedIndex) {
        String[] devices = AppContextProvider.getAppContext().getResources().getStringArray(R.array.mab_article_preview_targets);
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        return devices[selectedIndex];
    }

    private DisplaySizer createDeviceProfile(int index) {
        switch (index) {
            case 0://this device
                // The larger side becomes the width, so a 1080x1920 portrait screen is profiled as
                // 1920x1080.
                int w = displayMetrics.widthPixels;
                int h = displayMetrics.heightPixels;
                return new DisplaySizer(displayMetrics, Math.max(w, h), Math.min(w, h), displayMetrics.density);

            case 1:
                return new DisplaySizer(displayMetrics, 1024, 768, 1f);

            case 2:
                return new DisplaySizer(displayMetrics, 1280, 720, 2f);

            case 3:
                return new DisplaySizer(displayMetrics, 2732, 2048, 1.5f);
        }
        return null;
    }

    /**
     * Picks the label for the highest threshold reached, e.g. 1.5 gives entry 2, 2.5 gives entry
     * 3, and 0.75 gives entry 0.
     */
    private String densityName(Resources r, float densityDpi) {
        if (densityDpi >= 3f) {
            return r.getStringArray(R.array.mab_article_preview_densities)[4];
        }
        if (densityDpi >= 2f) {
            return r.getStringArray(R.array.mab_article_preview_densities)[3];
        }
        if (densityDpi >= 1.5f) {
            return r.getStringArray(R.array.mab_article_preview_densities)[2];
        }
        if (densityDpi >= 1f) {
            return r.getStringArray(R.array.mab_article_preview_densities)[1];
        }
        return r.getStringArray(R.array.mab_article_preview_densities)[0];
    }

    @Override
    public void onDeviceSelected(int index) {
        // The chosen index becomes selectedIndex via setDeviceIndex, so later cycling continues
        // from that target.
        reload(index);
    }

    @Override
    public boolean shouldRefreshOnSave() {
        // Opens the picker as a child dialog with this as its listener, and returns false.
        DeviceSelectDialog dialog = new DeviceSelectDialog();
        dialog.setShowsDialog(true);
        Bundle b = new Bundle();
        b.putBoolean("OVRDIS", true);
        b.putBoolean("OK", false);
        dialog.setArguments(b);
        dialog.setDeviceSelectListener(this);
        dialog.show(getChildFragmentManager(), "SELECT");
        return false;
    }
}
