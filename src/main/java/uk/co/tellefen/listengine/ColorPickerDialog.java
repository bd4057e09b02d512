/*
 * Lets the user choose a color in an AlertDialog, either on the picker view or by typing hex
 * digits into a text row. Both routes end in onColorChanged, which repaints the new-color panel,
 * rewrites the hex text and passes the color to the optional listener; the old-color panel keeps
 * the starting color. The whole view is inflated and wired in the constructor through setupWindow
 * and setupView, and the landscape layout is recognised only by the presence of its extra
 * container.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.catalistapp.mab.R;

/**
 * An {@link AlertDialog} enabling the user to pick a color, either with the picker view or by entering a hex value.
 */
public class ColorPickerDialog extends AlertDialog implements MabColorPickerView.OnColorChangedListener {
    private MabColorPickerView colorPicker;
    private MabColorPanelView oldColorPanel;
    private MabColorPanelView newColorPanel;
    /**
     * May be null; onColorChanged then updates only the dialog's own views.
     */
    private MabColorPickerView.OnColorChangedListener colorChangedListener;
    private ImageButton manualEntryButton;
    private ImageButton saveManualEntryButton;
    private EditText manualEntryText;
    private LinearLayout manualEntryLayout;

    public ColorPickerDialog(Context context, int initialColor) {
        this(context, initialColor, null);
        setupWindow(initialColor);
    }

    public ColorPickerDialog(Context context, int initialColor, MabColorPickerView.OnColorChangedListener listener) {
        super(context);
        colorChangedListener = listener;
        setupWindow(initialColor);
    }

    private void setupWindow(int initialColor) {
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setupView(initialColor);
    }

    private void setupView(int initialColor) {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.mab_dialog_color_picker, null);
        setView(dialogView);
        setTitle("Pick a Color");
        LinearLayout secondaryLinearLayout = (LinearLayout)dialogView.findViewById(
                                R.id.dialog_color_picker_extra_layout_landscape);
        // findViewById returns null when the inflated layout has no such container, so this null
        // check tells the two layouts apart.
        final boolean isLandscapeLayoutPresent = secondaryLinearLayout != null;
        colorPicker = (MabColorPickerView)dialogView.findViewById(R.id.color_picker_view);
        oldColorPanel = (MabColorPanelView)dialogView.findViewById(R.id.color_panel_old);
        newColorPanel = (MabColorPanelView)dialogView.findViewById(R.id.color_panel_new);
        manualEntryLayout = (LinearLayout)dialogView.findViewById(R.id.ll_color_panel_manual_entry);
        manualEntryText = (EditText)dialogView.findViewById(R.id.et_manual_entry);
        saveManualEntryButton = (ImageButton)dialogView.findViewById(R.id.ib_color_panel_save_manual_entry);

        saveManualEntryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The text is entered without the '#', so typing FF0000 parses "#FF0000" to
                    // opaque red 0xFFFF0000. Text that Color.parseColor rejects throws, goes to
                    // the error dialog below and leaves the entry row open.
                    int selectedColor = Color.parseColor("#" + manualEntryText.getText().toString());
                    ColorPickerDialog.this.onColorChanged(selectedColor);
                    colorPicker.setColor(selectedColor, true);
                    // Reached only after a valid color: the entry row closes and the soft keyboard
                    // is hidden for the button's window.
                    manualEntryLayout.setVisibility(View.GONE);
                    InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    DialogUtils.showErrorDialog(getContext(), "Invalid color string");
                }

            }
        });
        manualEntryButton = (ImageButton)dialogView.findViewById(R.id.ib_color_panel_manual_entry);
        manualEntryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                manualEntryLayout.setVisibility(View.VISIBLE);
            }
        });

        // In portrait, the row holding the old panel gets left and right padding equal to the
        // picker's drawing offset, rounded. In landscape, only the right of the extra container is
        // padded and the title is dropped.
        if (!isLandscapeLayoutPresent) {
            LinearLayout linearLayout = (LinearLayout)oldColorPanel.getParent();
            linearLayout.setPadding(Math.round(colorPicker.getDrawingOffset()), 0,
                                    Math.round(colorPicker.getDrawingOffset()), 0);
        }
        else {
            secondaryLinearLayout.setPadding(0, 0, Math.round(colorPicker.getDrawingOffset()), 0);
            setTitle(null);
        }

        colorPicker.setOnColorChangedListener(this);

        // The old panel is set only here, so it keeps showing the starting color while the new
        // panel follows every change.
        oldColorPanel.setColor(initialColor);
        colorPicker.setColor(initialColor, true);
    }

    @Override
    public void onColorChanged(int color) {
        newColorPanel.setColor(color);
        manualEntryText.setText(AppUtils.colorToHex(color));

        if (colorChangedListener != null) {
            colorChangedListener.onColorChanged(color);
        }
    }

    public void setAlphaSliderVisible(boolean visible) {
        colorPicker.setAlphaSliderVisible(visible);
    }

    public int getColor() {
        return colorPicker.getColor();
    }

    /**
     * Builds a palette key with a one-based suffix: i = 0 gives PALETTE_KEY_PREFIX followed by
     * "1".
     */
    public static String generateId(int i) {
        String lId = ListEngineConfig.PALETTE_KEY_PREFIX + (i + 1);
        return lId;
    }

}
