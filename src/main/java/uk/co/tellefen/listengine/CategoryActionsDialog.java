/*
 * Edits one category, which the database stores as a screen identified by itemId. The dialog can
 * rename it, change its background colour, delete it after confirmation, or pass two other actions
 * to the ProgressListener. initViews wires the buttons and fills the name and colour fields from
 * the "IT" and "IC" arguments; the two colour pickers then write back into colorHex, color and
 * colorEdit. saveInput compares the fields with those same arguments and writes only what differs.
 * If anything was written, it calls onFinished on every ProgressListener fragment in the fragment
 * manager.
 */
package uk.co.tellefen.listengine;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

public class CategoryActionsDialog extends BaseDialogFragment
        implements ColorPaletteDialog.ColorSelectListener, ConfirmDialogBase.ConfirmListener{

    /**
     * Resolved colour int shown behind colorEdit; set in initViews and again by each picker.
     */
    private int color = 0;
    /**
     * Hex string that saveInput compares with the "IC" argument and stores; initViews starts it
     * from that argument, so an untouched colour writes nothing.
     */
    private String colorHex = "";
    private EditText nameEdit, colorEdit;
    private ColorPickerDialog colorDialog;
    /**
     * Receives onError and onProgress from the two edit buttons and onFinished after a delete;
     * assigned through setListener.
     */
    ProgressListener listener;

    @Override
    int getLayoutId() {
        return R.layout.mab_dialog_category_actions;
    }

    @Override
    String getMessage2() {
        return null;
    }


    @Override
    void bindFields(ListDatabase database, Bundle savedInstanceState) {

    }

    /**
     * Always true here, so dismissAndRefresh always calls notifyActivityDone before dismissing.
     */
    @Override
    boolean isActivityAware() {
        return true;
    }

    @Override
    boolean validateInput(ListDatabase database) {

        boolean result = false;
        // Only an exactly empty name is rejected; a name made of spaces passes. A rejection shows
        // an error dialog and returns false.
        boolean nameEmpty = nameEdit.getText().toString().equals("");
        if (nameEmpty) {
            DialogUtils.showConfirmDialog(
                    getString(R.string.mab_new_name_noname_errmsg),
                    getActivity(),
                    true,
                    null,
                    false);

        } else {
            result = true;
        }
        return result;
    }

    @Override
    boolean saveInput(ListDatabase database) {

        // set the name of the screen and of any of its modules that carry the old name
        String newName = nameEdit.getText().toString();
        boolean changed = false;

        // The long itemId is narrowed to int for the screen-title calls, while saveProperty and
        // deleteScreen receive the long unchanged.
        String oldName = database.getScreenTitle(Integer.valueOf((int) itemId));
        // Modules are visited only when the title really changed; retyping the same name skips the
        // whole loop.
        if (!newName.equals(oldName)) {

            database.setScreenTitle(Integer.valueOf((int) itemId), newName);
            changed = true;

            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
            // runs.
            Cursor mapping = database.queryModulesOfScreen(Integer.valueOf((int) itemId), true, false);
            mapping.moveToFirst();
            while (!mapping.isAfterLast()) {

                // the module's name property
                long moduleID = mapping.getLong(mapping.getColumnIndex("mapp_modscreen_module_id"));
                int moduleType = mapping.getInt(mapping.getColumnIndex("mapp_module_type"));
                String moduleName = database.getPropertyText(moduleID, Integer.valueOf(moduleType), 4, 0);
                // Compares each module's name with the "IT" argument, the text the name field was
                // first filled with; only an exact, case-sensitive match is renamed.
                if (moduleName.equals(getArguments().getString("IT"))) {

                    // the module has the old name, so rename it too
                    database.saveProperty(moduleID, 4, newName, 0);

                }
                mapping.moveToNext();
            }
            mapping.close();

        }

        // the background colour
        if (!colorHex.equals(getArguments().getString("IC")) ) {
            database.saveProperty(itemId, 1, colorHex, 2);
            changed = true;
        }

        // Listeners are found in the fragment manager rather than through the listener field, so
        // every ProgressListener fragment present is told; nothing is sent when neither name nor
        // colour changed.
        if (changed && (getFragmentManager().getFragments() != null)) {
            for (Fragment frag : getFragmentManager().getFragments()) {
                if (frag instanceof ProgressListener) {
                    ((ProgressListener) frag).onFinished();
                }
            }
        }

        // Returns true whether or not anything was written.
        return true;
    }

    @Override
    String getDialogTitle() {
        return getResources().getString(R.string.mab_list_actions_dialog_title);
    }

    @Override
    public void readArguments() {
        super.readArguments();
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    void initViews() {

        (((Button) getContentView().findViewById(R.id.btn_mab_cat_delete))).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Deleting goes through a confirmation tagged "CAT_DELETE" whose listener is this
                // dialog, so onPositive performs the delete and onNegative leaves everything as it
                // was.
                ConfirmDialogBase deleteDialog = new ConfirmDialogBase();
                deleteDialog.setTitle(getString(R.string.mab_general_delete_category));
                deleteDialog.setMessage(getString(R.string.mab_delete_category_warning_dialog_message));
                deleteDialog.setListener(CategoryActionsDialog.this);
                deleteDialog.show(getFragmentManager(), "CAT_DELETE");
            }
        });

        (((Button) getContentView().findViewById(R.id.btn_mab_cat_edit_properties))).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // dismiss the keyboard while the listener does something
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                // Uses nameEdit's window token; initViews assigns nameEdit before any click can
                // arrive.
                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

                // Hands inputPosition and itemId from the base class to the listener, then closes
                // this dialog.
                listener.onError(inputPosition, itemId);
                dismissAndRefresh();
            }
        });

        (((Button) getContentView().findViewById(R.id.btn_mab_cat_edit_details))).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Same pattern as the properties button, but calling onProgress and without hiding
                // the keyboard.
                listener.onProgress(inputPosition, itemId);
                dismissAndRefresh();
            }
        });

        // set the correct title for the color picker
        ((TextView) getContentView().findViewById(R.id.tv_ma_module_property_caption)).setText(getString(R.string.mab_general_bg_color_caption));

        Button pickColorButton = (Button) getContentView().findViewById(R.id.btn_ma_module_color_picker);
        Button pickColorFromPaletteButton = (Button) getContentView().findViewById(R.id.btn_ma_module_palette_picker);
        colorEdit = (EditText) getContentView().findViewById(R.id.et_ma_module_color_selected);
        // colorHex starts as the "IC" argument, so saveInput sees no change unless a picker
        // replaces it.
        colorHex = getArguments().getString("IC");
        // The hex is resolved against masterAccountId and the theme variant of targetType before
        // being shown.
        color = AppUtils.resolveColor(getActivity(), masterAccountId, colorHex, AppUtils.themeVariant(targetType));
        colorEdit.setBackgroundColor(color);
        // The tag keeps the starting colour int, which notifyActivityStarting reads back to seed
        // the picker; neither picker rewrites it.
        colorEdit.setTag(Integer.valueOf(color));
        colorEdit.setText(colorHex);

        // Each picker button is wired only if findViewById returned it.
        if (pickColorFromPaletteButton != null) {
            pickColorFromPaletteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onRefresh2();
                }
            });
        }
        if (pickColorButton != null) {
            pickColorButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    notifyActivityStarting();
                }
            });
        }
        // populate the controls with the data
        nameEdit = (EditText) getContentView().findViewById(R.id.et_mab_rename_cat_title);
        // nameEdit is found after the button listeners are set; they read it only when clicked, by
        // which time it is assigned.
        nameEdit.setText(getArguments().getString("IT"));
    }

    /**
     * Opens the palette picker dialog
     */
    protected void onRefresh2() {

        ColorPaletteDialog colorPalette = new ColorPaletteDialog();
        colorPalette.setShowsDialog(true);

        // bundle is the way we pass data between fragments
        Bundle paletteBundle = new Bundle();
        // The palette gets fixed values for initial value, property type and level, plus moduleId
        // and masterAccountId from the base class.
        paletteBundle.putInt("INITIALVALUE", 0);
        paletteBundle.putInt("PROPERTYTYPE", -1);
        paletteBundle.putLong("MODULEID", moduleId);
        paletteBundle.putInt("PROPERTYLEVEL", -1);
        paletteBundle.putLong("MINIAPPID", masterAccountId);
        colorPalette.setArguments(paletteBundle);
        colorPalette.setTargetFragment(this, 2);
        // The palette reports back through this listener; onColorSelected ignores the request code
        // it receives.
        colorPalette.setListener(CategoryActionsDialog.this);

        // show the palette picker
        getFragmentManager().beginTransaction().add(colorPalette, "ColorPalettePickerDialog").commit();
    }

    /**
     * Shows the color picker dialog
     */
    public void notifyActivityStarting(){

        // Unboxes the colour int stored in the tag by initViews, so initViews must have run first.
        int selectedColor = ((Integer) colorEdit.getTag());

        colorDialog = new ColorPickerDialog(getActivity(), selectedColor);
        colorDialog.setAlphaSliderVisible(true);
        colorDialog.setTitle(getResources().getString(R.string.mab_general_select_color));
        colorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                DialogUtils.showLongToast(getActivity(), "Selected Color: " + AppUtils.colorToHex(colorDialog.getColor()));

                // OK copies the picker's colour into color, colorHex and the field; saveInput
                // later stores colorHex.
                color = colorDialog.getColor();
                colorHex = AppUtils.colorToHex(color);
                colorEdit.setText(colorHex);
                colorEdit.setBackgroundColor(color);

            }
        });
        // Cancel discards the pick and keeps the previous colour.
        colorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        // The neutral button switches to the palette picker.
        colorDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.mab_general_palette_button_caption), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                onRefresh2();
            }
        });
        colorDialog.show();

        // The button is fetched only after show(); the null check keeps a missing neutral button
        // from failing.
        Button paletteButton = colorDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (paletteButton != null) {
            paletteButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.fatcow_palette), null, null, null);
        }
    }

    /**
     * Called when a color is picked from the palette
     */
    @Override
    public void onColorSelected(String colorString, int requestCode) {

        // A palette pick is stored as given and resolved the same way initViews does, so the field
        // shows it as it would appear when reopened.
        colorHex = colorString;
        color = AppUtils.resolveColor(getActivity(), masterAccountId, colorHex, AppUtils.themeVariant(targetType));
        colorEdit.setText(colorHex);
        colorEdit.setBackgroundColor(color);
    }

    @Override
    public void onNegative(String tag, int requestCode, long item) {

    }

    /**
     * Runs when the delete confirmation is accepted: opens its own ListDatabase, deletes the
     * screen for itemId, closes it, then tells the listener and closes this dialog.
     */
    @Override
    public void onPositive(String tag, int requestCode, long item) {

        // delete the category
        ListDatabase db = new ListDatabase(getActivity());
        AppUtils.openDatabase(db, null, null);
        db.deleteScreen(itemId);
        db.closeDatabase();
        listener.onFinished();
        dismissAndRefresh();
    }

    private void dismissAndRefresh() {
        // Any exception from notifyActivityDone or dismiss is printed and dropped, so the calling
        // click handler finishes normally.
        try {
            if (isActivityAware()) {
                notifyActivityDone();
            }
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
