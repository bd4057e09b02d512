/*
 * Lets the user configure one insert for an article, either text or an image, along with its
 * sizing mode, size choices, vertical position, margin, text size, colours and an optional ad-unit
 * action. initDialog binds the widgets and fills them from the JSON held in the fragment arguments
 * under KEY_INITIAL_VALUE. buildInsertConfig reads every widget back into a ListItem3, which is
 * used for the preview, for the OK result handed to the target fragment's ArticleInsertListener,
 * and for onSaveInstanceState. onSaveInstanceState writes the JSON back into the arguments so a
 * recreated dialog rebuilds from it. Images come from an attachment picker, an image library or a
 * Drive picker. Drive files that are not cached are fetched by a FileDownloadTask, and the shared
 * downloading flag blocks OK until the download finishes or fails.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.catalistapp.mab.R;
import com.google.android.gms.drive.DriveId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives results from the child dialogs and tasks it opens: ad-unit details, colour palette,
 * formatted text, file download and confirm prompts. The radio buttons for image and text type
 * also report to this class through onCheckedChanged.
 */
public class ArticleInsertDialog extends BaseDialogFragment2 implements CompoundButton.OnCheckedChangeListener,
	AdUnitDetailsDialog.AdUnitSaveListener, ColorPaletteDialog.ColorSelectListener, FormattedTextDialog.FormattedTextListener,
	FileDownloadTask.DownloadListener, ConfirmDialogBase.ConfirmListener {
	
	/**
	 * previewTextView and targetTextView are supplied through setters and passed unchanged to
	 * applyInsert. insertTextView holds the insert text as an editable span. adUnitJsonView holds
	 * the ad-unit action as JSON text, and an empty value means there is no action.
	 */
	private TextView previewTextView, targetTextView, insertTextView, adUnitJsonView;
	private RadioButton imageTypeButton, textTypeButton, alignLeftButton, alignRightButton;
	private RadioGroup heightsAbsGroup, widthsSwGroup, heightsSwGroup, widthsWGroup, widthsAbsGroup, heightsWGroup;
	private Button textPaletteButton, textColorButton, bgPaletteButton, bgColorButton, adUnitButton;
	private ColorPickerDialog colorDialog;
	/**
	 * Parsed from the initial JSON in initDialog. Afterwards it is read only by showImageMode to
	 * decide whether a preview should be loaded.
	 */
	private ListItem3 insertConfig;
	private ProgressBar imageProgress;
	/**
	 * articleJson is the initial value taken from the arguments, or the default item's JSON when
	 * the arguments have none.
	 */
	private String defaultTextColor, defaultBgColor, articleJson;
	private SeekBar verticalPositionSeekBar;
	/**
	 * Rows that applyDimenType and the text/image mode switch between VISIBLE and GONE.
	 * imageDownloadRow is shown only while a Drive download is running.
	 */
	private LinearLayout vertPosnRow, vertOffsetRow, customHeightRow, customWidthRow, textRow, imageRow, textColorRow, bgColorRow, imageDownloadRow,
		heightsAbsRow, heightsSwRow, widthsAbsRow, heightsWRow, widthsSwRow, widthsWRow;
	private CheckBox isAdUnitCheck;
	private EditText customHeightEdit, customWidthEdit, verticalOffsetEdit, textColorEdit, bgColorEdit;
	private ImageButton driveImageButton;
	/**
	 * Shown in the dialog title as "#index". The no-argument constructor leaves it at 0, so
	 * onCreateDialog restores it from the "ARTIDX" argument after recreation.
	 */
	protected int articleIndex = 0;

	/**
	 * Used when the framework recreates the fragment. articleIndex then comes from the arguments
	 * rather than from a constructor argument.
	 */
	public ArticleInsertDialog() {
		super();
	}

	public ArticleInsertDialog(int articleIndex) {
		super();
		this.articleIndex = articleIndex;
	}

	/**
	 * targetImageView is only passed through to the listener. imagePreview displays the currently
	 * selected image or a placeholder.
	 */
	private ImageView targetImageView, imagePreview;
	
	/**
	 * Builds the config from the current widgets, not from the saved JSON, so the preview shows
	 * edits that have not been confirmed with OK. mode becomes the preview's device index, and the
	 * only caller passes 0.
	 */
	private void showPreview(int mode) {
		ArticlePreviewDialog dlg = new ArticlePreviewDialog(articleIndex, buildInsertConfig());
		dlg.setCancelable(true);
		Bundle args = new Bundle();
		args.putBoolean("OVRDIS", true);
		args.putLong("MODID", moduleId);
		args.putLong("MAID", miniAppId);
		args.putBoolean("FW", false);
		args.putBoolean("SADS", true);
		args.putBoolean("NEU", true);
		dlg.setArguments(args);
		dlg.setDeviceIndex(mode);
		dlg.show(getChildFragmentManager(), "PREVIEW");
	}

	/**
	 * Binds every widget and attaches its listeners before filling any values. This order matters:
	 * setChecked and setProgress calls below fire listeners that read other widgets, and those
	 * widgets must already be bound.
	 */
	@Override
	public void initDialog() {
		super.initDialog();
		// The default text colour comes from AppUtils.getDefaultColor with alpha 30. The default
		// background is the transparent colour.
		Integer colorAlpha = 30;
		defaultTextColor = AppUtils.getDefaultColor(2, 0, colorAlpha);
		defaultBgColor = ListItem3.transparentColor();
		// The theme is read only when the host activity is a MabActivity. Otherwise it keeps
		// MODE_FIRST, which selects the light placeholder images.
		if (getActivity() instanceof MabActivity) {
			theme = ((MabBaseActivity) getActivity()).displayMode;
		}

		imageDownloadRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_image_download);
		textColorRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_txt_color_container);
		textColorButton = (Button) textColorRow.findViewById(R.id.btn_ma_module_color_picker);
		textPaletteButton = (Button) textColorRow.findViewById(R.id.btn_ma_module_palette_picker);
		textColorEdit = (EditText) textColorRow.findViewById(R.id.et_ma_module_color_selected);
		bgColorRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_bg_color_container);
		bgColorButton = (Button) bgColorRow.findViewById(R.id.btn_ma_module_color_picker);
		bgPaletteButton = (Button) bgColorRow.findViewById(R.id.btn_ma_module_palette_picker);
		bgColorEdit = (EditText) bgColorRow.findViewById(R.id.et_ma_module_color_selected);
		
		// the tag carries the property type used by the palette picker
		final EditText textColorView = textColorEdit;
		// Both colour rows look up the same child ids, so each edit field gets a fresh id from
		// PropertiesDialog.nextViewId. Tag 1 marks the text colour and tag 2 marks the background
		// colour, which onColorSelected relies on.
		textColorView.setTag(Integer.valueOf(1));
		textColorView.setId(PropertiesDialog.nextViewId());
		final EditText bgColorView = bgColorEdit;
		bgColorView.setTag(Integer.valueOf(2));
		bgColorView.setId(PropertiesDialog.nextViewId());
		// Each picker button is null-checked and only wired up if the row actually contains it.
		if (textColorButton != null) {
			textColorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showColorPicker(textColorView, true);
				}
			});
		}
		if (textPaletteButton != null) {
			textPaletteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPalettePicker(textColorView);
				}
			});
		}
		if (bgColorButton != null) {
			bgColorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showColorPicker(bgColorView, true);
				}
			});
		}
		if (bgPaletteButton != null) {
			bgPaletteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPalettePicker(bgColorView);
				}
			});
		}
		
		heightsAbsRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_heights_abs);
		heightsSwRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_heights_sw);
		heightsWRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_heights_w);
		widthsAbsRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_widths_abs);
		widthsSwRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_widths_sw);
		widthsWRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_widths_w);

		vertPosnRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_vert_posn_proportional);
		vertOffsetRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_v_offset_dip);
		customHeightRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_cust_height);
		customWidthRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_cust_width);
		imageRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_image);
		textRow = (LinearLayout) dialogView.findViewById(R.id.ll_insert_text);
		imagePreview = (ImageView) dialogView.findViewById(R.id.iv_insert_image_selected);
		
		imageTypeButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_type_img);
		imageTypeButton.setOnCheckedChangeListener(this);
		textTypeButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_type_text);
		textTypeButton.setOnCheckedChangeListener(this);
		
		alignLeftButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_h_align_type_left);
		alignRightButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_h_align_type_right);
		
		verticalPositionView = (TextView) dialogView.findViewById(R.id.tv_vert_posn);
		verticalPositionSeekBar = (SeekBar) dialogView.findViewById(R.id.sb_vert_posn);
		// The label reads dimenSwButton, which is bound further down. This works because the first
		// progress change, the setProgress call made while filling values, comes after that
		// binding.
		verticalPositionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				verticalPositionView.setText(describeDimen(getActivity(), dimenSwButton.isChecked(), progress));
			}
		});
		
		dimenAbsoluteButton = (RadioButton) dialogView.findViewById(R.id.rb_dimen_type_absolute);
		dimenSwButton = (RadioButton) dialogView.findViewById(R.id.rb_dimen_type_sw);
		dimenWButton = (RadioButton) dialogView.findViewById(R.id.rb_dimen_type_w);
		RadioGroup rgTypes = (RadioGroup) dialogView.findViewById(R.id.rg_dimen_type);
		// Changing the dimension type swaps the size rows and rewrites the position label, since
		// one seek bar position maps to different codes. For example, position 2 gives code 6 with
		// sw and code 7 with w.
		rgTypes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				applyDimenType(checkedId);
				verticalPositionView.setText(describeDimen(getActivity(), dimenSwButton.isChecked(), verticalPositionSeekBar.getProgress()));
			}
		});
		
		marginNoneButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_margin_none);
		marginSmallButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_margin_small);
		marginMediumButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_margin_medium);
		marginLargeButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_margin_large);

		heightsAbsGroup = (RadioGroup) dialogView.findViewById(R.id.rg_heights_abs);
		heightsSwGroup = (RadioGroup) dialogView.findViewById(R.id.rg_heights_sw);
		heightsWGroup = (RadioGroup) dialogView.findViewById(R.id.rg_heights_w);
		widthsAbsGroup = (RadioGroup) dialogView.findViewById(R.id.rg_widths_abs);
		widthsSwGroup = (RadioGroup) dialogView.findViewById(R.id.rg_widths_sw);
		widthsWGroup = (RadioGroup) dialogView.findViewById(R.id.rg_widths_w);
		
		heightQuarterSwButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_height_quarter_sw);
		// Each proportional button is labelled with ListItem3.scaleForType of the same code that
		// buildInsertConfig stores for it: 9, 6 and 10 for the sw buttons, and 24, 7 and 25 for
		// the w buttons.
		heightQuarterSwButton.setText(String.valueOf(ListItem3.scaleForType(9)));
		heightHalfSwButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_height_half_sw);
		heightHalfSwButton.setText(String.valueOf(ListItem3.scaleForType(6)));
		height3QtrSwButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_height_3qtr_sw);
		height3QtrSwButton.setText(String.valueOf(ListItem3.scaleForType(10)));
		heightQuarterWButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_height_quarter_w);
		heightQuarterWButton.setText(String.valueOf(ListItem3.scaleForType(24)));
		heightHalfWButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_height_half_w);
		heightHalfWButton.setText(String.valueOf(ListItem3.scaleForType(7)));
		height3QtrWButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_height_3qtr_w);
		height3QtrWButton.setText(String.valueOf(ListItem3.scaleForType(25)));
		heightWrapWButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_height_wrap_w);
		heightWrapSwButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_height_wrap_sw);
		heightSmallButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_height_small);
		heightMediumButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_height_medium);
		heightLargeButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_height_large);
		heightWrapButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_height_wrap);
		
		widthQuarterSwButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_width_quarter_sw);
		widthQuarterSwButton.setText(String.valueOf(ListItem3.scaleForType(9)));
		widthHalfSwButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_width_half_sw);
		widthHalfSwButton.setText(String.valueOf(ListItem3.scaleForType(6)));
		width3QtrSwButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_width_3qtr_sw);
		width3QtrSwButton.setText(String.valueOf(ListItem3.scaleForType(10)));
		widthQuarterWButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_width_quarter_w);
		widthQuarterWButton.setText(String.valueOf(ListItem3.scaleForType(24)));
		widthHalfWButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_width_half_w);
		widthHalfWButton.setText(String.valueOf(ListItem3.scaleForType(7)));
		width3QtrWButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_width_3qtr_w);
		width3QtrWButton.setText(String.valueOf(ListItem3.scaleForType(25)));
		widthFillWButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_width_fill_w);
		widthFillSwButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_width_fill_sw);
		widthSmallButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_width_small);
		widthMediumButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_width_medium);
		widthLargeButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_width_large);
		widthFillButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_width_fill);
		
		textSizeSmallButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_txt_size_small);
		textSizeMediumButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_txt_size_medium);
		textSizeLargeButton = (RadioButton) dialogView.findViewById(R.id.rb_insert_txt_size_large);
		
		customHeightEdit = (EditText) dialogView.findViewById(R.id.et_insert_custom_height);
		customWidthEdit = (EditText) dialogView.findViewById(R.id.et_insert_width);
		verticalOffsetEdit = (EditText) dialogView.findViewById(R.id.et_insert_v_offset_dip);
		
		insertTextView = (TextView) dialogView.findViewById(R.id.tv_insert_text);
		// Setting the EDITABLE buffer type means getText returns a Spanned, which
		// buildInsertConfig and openTextEditor cast when converting the text to HTML.
		insertTextView.setText(insertTextView.getText(), TextView.BufferType.EDITABLE);
		adUnitButton = (Button) dialogView.findViewById(R.id.btn_get_ad_unit_details);
		// Opens AdUnitDetailsDialog as a child fragment. It starts from the current JSON, or from
		// ContactAction.defaultJson when the field is empty, and the saved result returns through
		// onAdUnitSaved.
		adUnitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdUnitDetailsDialog adUDD = new AdUnitDetailsDialog();
				Bundle args = new Bundle();
				args.putBoolean("OVRDIS", true);
				String jsonStr = adUnitJsonView.getText().toString();
				args.putString("JSS", jsonStr.equals("") ? ContactAction.defaultJson().toString() : jsonStr);
				args.putLong("MAID", miniAppId);
				adUDD.setArguments(args);
				adUDD.setListener((AdUnitDetailsDialog.AdUnitSaveListener) ArticleInsertDialog.this);
				FragmentTransaction ft = getChildFragmentManager()
						.beginTransaction();
				ft.add(adUDD, AD_UNIT_DIALOG);
				ft.commit();
			}
		});
		
		// Unchecking the box hides the details button and empties the JSON text. buildInsertConfig
		// then passes a null action to ListItem3.
		isAdUnitCheck = (CheckBox) findViewById(R.id.cb_insert_is_ad_unit);
		isAdUnitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				adUnitButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				if (!isChecked) {
					adUnitJsonView.setText("");
				}
			}
		});
		
		// adUnitJsonView is bound after the checkbox listener is registered. It is safe because
		// the first setChecked call, made while filling values, happens later.
		adUnitJsonView = (TextView) findViewById(R.id.tv_ad_unit_json_string);
		imageProgress = (ProgressBar) dialogView.findViewById(R.id.pb_image_progress);
		((ImageButton) dialogView.findViewById(R.id.ib_ma_module_clear)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearImage();
			}
		});
		((Button) dialogView.findViewById(R.id.btn_insert_general_image_picker)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current image URI, or an empty string when there is none, is handed to the
				// attachment intent. The picked URI comes back under REQUESTCODESELECTIMAGE.
				String ss = (imageUri == null ? "" : imageUri.toString());
				Intent intent2 = PropertiesDialog.buildAttachmentIntent(getActivity(), ss, 0, miniAppId);
				intent2.putExtra("EXTRHDB", true);
				startActivityForResult(intent2, REQUESTCODESELECTIMAGE);
			}
		});
		driveImageButton = (ImageButton) dialogView.findViewById(R.id.btn_insert_drive_image_picker);
		driveImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// AppUtils.useImageLibrary chooses between two pickers. The image library returns
				// under REQUESTCODESELECTADOBEDRIVEIMAGE, and the Drive file picker returns a
				// DriveId under REQUESTCODEIMAGELOAD.
				if (AppUtils.useImageLibrary(getActivity(), false)) {
					Intent imgI = new Intent(getActivity(), MabActivityImageLibrary.class);
					imgI.putExtra("EX_PROP_TYPE", propertyType);
					imgI.putExtra("EX_MT", 0);
					// The library is told to use MODE_FIRST or MODE_SECOND depending on whether
					// the host activity reports a light theme.
					int mode = ((MabDriveRootSherlockActivity) getActivity()).isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND;
					imgI.putExtra("EX_LT_THM_OVRIDE", mode);
					imgI.putExtra("EX_DFO", true);
					startActivityForResult(imgI, REQUESTCODESELECTADOBEDRIVEIMAGE);
				} else {
					Intent intent = new Intent(getActivity(),
							DrivePrototypes_FilePicker.class);
					intent.putExtra("ORIGINALREQUESTCODE", REQUESTCODEIMAGELOAD);
					intent.putExtra("EX_SH_SEL", true);
					String initialFolder = AppUtils.getDriveFolderId();
					// A starting folder is passed only when a non-empty Drive folder id is stored.
					if (initialFolder != null && !initialFolder.equals("")) {
						intent.putExtra("INITIALFOLDERID", DriveId.decodeFromString(initialFolder));
					}
					startActivityForResult(intent, REQUESTCODEIMAGELOAD);
				}
			}
		});
		
		// cb1 lets the user override a themed text colour, and cb2 resets the colour back to the
		// default. The code keeps exactly one of the two visible.
		final CheckBox cb1 = (CheckBox) textColorRow.findViewById(R.id.cb_ma_property_color_theme_override);
		final CheckBox cb2 = (CheckBox) textColorRow.findViewById(R.id.cb_ma_property_color_theme_reset);
		
		ImageButton ib1 = (ImageButton) dialogView.findViewById(R.id.btn_insert_text_editor);
		ImageButton ib2 = (ImageButton) dialogView.findViewById(R.id.btn_insert_text_import);
		ib2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickTextFile();
			}
		});
		ib1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTextEditor(v);
			}
		});
		insertTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTextEditor(v);
			}
		});
		
		// If the arguments carry no value, the default item's JSON is used. So the else branch
		// further down runs only if that default JSON is itself null or empty.
		articleJson = getArguments().getString(KEY_INITIAL_VALUE);
		if (articleJson == null || articleJson.equals("")) {
			articleJson = ListItem3.toJsonString(ListItem3.defaultItem());
		}
		boolean isDefault = false;
		if (articleJson != null && !articleJson.equals("")) {
			try {
				JSONObject article = new JSONObject(articleJson);
				insertConfig = ListItem3.fromJson(article);
				// An item that carries an action starts with the ad-unit box checked and the
				// action's JSON shown.
				if (ListItem3.hasAction(insertConfig)) {
					isAdUnitCheck.setChecked(true);
					adUnitJsonView.setText(ContactAction.toJson(insertConfig.getAction()).toString());
				} else {
					isAdUnitCheck.setChecked(false);
				}
				// Kind 1 is text, stored as HTML and shown as trimmed spans. Kind 0 is an image
				// whose URI is only parsed here; the preview loads later, when imageTypeButton is
				// checked and showImageMode runs.
				if (insertConfig.getKind() == 1) {
					String content = insertConfig.getContentSource();
					insertTextView.setText(AppUtils.trimText(Html.fromHtml(content)), TextView.BufferType.EDITABLE);
				} else if (insertConfig.getKind() == 0) {
					imageUri = Uri.parse(insertConfig.getContentSource());
				}
				// Converts the stored content-type code back to a seek bar position. For example,
				// code 25 gives position 3.
				verticalPositionSeekBar.setProgress(reverseDimenCode(insertConfig.getContentType()));
				verticalOffsetEdit.setText(Integer.valueOf(insertConfig.getHeightDp()).toString());
				String txtColor = insertConfig.getColorValue();
				int txtColorDisplay = AppUtils.resolveColor(getActivity(), miniAppId, txtColor, AppUtils.themeVariant(theme));
				textColorEdit.setText(txtColor);
				textColorEdit.setBackgroundColor(txtColorDisplay);
				// isDefault is true when the stored text colour is a theme colour. It decides
				// which of cb1 and cb2 is shown and whether the picker buttons are hidden.
				isDefault = AppUtils.isThemeColor(insertConfig.getColorValue());

				// The background colour is read from getFontFace and is displayed the same way as
				// the text colour: its name as text and its resolved value as the field
				// background.
				String bgColor = insertConfig.getFontFace();
				int bgColorDisplay = AppUtils.resolveColor(getActivity(), miniAppId, bgColor, AppUtils.themeVariant(theme));
				bgColorEdit.setText(bgColor);
				bgColorEdit.setBackgroundColor(bgColorDisplay);

				// Checking a dimension button fires the rgTypes listener, which runs
				// applyDimenType to show the matching rows. If the fill mode is outside 0 to 2, no
				// button is checked and the rows keep their layout visibility.
				dimenAbsoluteButton.setChecked(insertConfig.getFillMode() == 0);
				dimenSwButton.setChecked(insertConfig.getFillMode() == 1);
				dimenWButton.setChecked(insertConfig.getFillMode() == 2);
				
				textSizeSmallButton.setChecked(insertConfig.getTextSizeIndex() == 0);
				textSizeMediumButton.setChecked(insertConfig.getTextSizeIndex() == 1);
				textSizeLargeButton.setChecked(insertConfig.getTextSizeIndex() == 2);
				
				marginNoneButton.setChecked(insertConfig.getPaddingIndex() == 0);
				marginSmallButton.setChecked(insertConfig.getPaddingIndex() == 1);
				marginMediumButton.setChecked(insertConfig.getPaddingIndex() == 2);
				marginLargeButton.setChecked(insertConfig.getPaddingIndex() == 3);

				// The height buttons are driven by getWidthMode and the width buttons by
				// getHeightMode. buildInsertConfig stores the height choice as size and the width
				// choice as fill.
				heightQuarterWButton.setChecked(insertConfig.getWidthMode() == 24);
				heightQuarterSwButton.setChecked(insertConfig.getWidthMode() == 9);
				height3QtrWButton.setChecked(insertConfig.getWidthMode() == 25);
				height3QtrSwButton.setChecked(insertConfig.getWidthMode() == 10);
				heightHalfWButton.setChecked(insertConfig.getWidthMode() == 7);
				heightHalfSwButton.setChecked(insertConfig.getWidthMode() == 6);
				
				heightSmallButton.setChecked(insertConfig.getWidthMode() == 0);
				heightMediumButton.setChecked(insertConfig.getWidthMode() == 1);
				heightLargeButton.setChecked(insertConfig.getWidthMode() == 2);
				// Code 4 checks the wrap button in all three height groups at once. Each button
				// sits in its own group, and only the group matching the dimension type is read
				// back.
				heightWrapButton.setChecked(insertConfig.getWidthMode() == 4);
				heightWrapSwButton.setChecked(insertConfig.getWidthMode() == 4);
				heightWrapWButton.setChecked(insertConfig.getWidthMode() == 4);

				widthQuarterWButton.setChecked(insertConfig.getHeightMode() == 24);
				widthQuarterSwButton.setChecked(insertConfig.getHeightMode() == 9);
				width3QtrWButton.setChecked(insertConfig.getHeightMode() == 25);
				width3QtrSwButton.setChecked(insertConfig.getHeightMode() == 10);
				widthHalfWButton.setChecked(insertConfig.getHeightMode() == 7);
				widthHalfSwButton.setChecked(insertConfig.getHeightMode() == 6);
				
				widthSmallButton.setChecked(insertConfig.getHeightMode() == 0);
				widthMediumButton.setChecked(insertConfig.getHeightMode() == 1);
				widthLargeButton.setChecked(insertConfig.getHeightMode() == 2);
				// Code 3 likewise checks the fill button in all three width groups.
				widthFillButton.setChecked(insertConfig.getHeightMode() == 3);
				widthFillSwButton.setChecked(insertConfig.getHeightMode() == 3);
				widthFillWButton.setChecked(insertConfig.getHeightMode() == 3);

				// These setChecked calls fire onCheckedChanged, which switches the text or image
				// rows. Checking text also forces heightWrapButton on through applyInsertType,
				// replacing whatever absolute height was set above.
				imageTypeButton.setChecked(insertConfig.getKind() == 0);
				textTypeButton.setChecked(insertConfig.getKind() == 1);
				alignLeftButton.setChecked(insertConfig.getAnchorSide() == 0);
				alignRightButton.setChecked(insertConfig.getAnchorSide() == 1);
				// customHeightEdit is filled from getExactWidth and customWidthEdit from
				// getExactHeight. buildInsertConfig passes them back as imageHeight and then
				// width.
				customHeightEdit.setText(Integer.valueOf(insertConfig.getExactWidth()).toString());
				customWidthEdit.setText(Integer.valueOf(insertConfig.getExactHeight()).toString());
				
				// The custom height row is shown only for width mode 5, a code that none of the
				// radio buttons produces.
				customHeightRow.setVisibility(insertConfig.getWidthMode() == 5 ? View.VISIBLE : View.GONE);
			} catch (JSONException e) {
				// If parsing fails, the widgets keep their layout defaults and isDefault stays
				// false.
				e.printStackTrace();
			}
		} else {
			textColorEdit.setText(defaultTextColor);
			textColorEdit.setBackgroundColor(AppUtils.resolveColor(getActivity(), miniAppId, defaultTextColor, AppUtils.themeVariant(theme)));
			bgColorEdit.setText(defaultBgColor);
			bgColorEdit.setBackgroundColor(AppUtils.resolveColor(getActivity(), miniAppId, defaultBgColor, AppUtils.themeVariant(theme)));
			
			isDefault = true;
		}
		
		cb1.setVisibility(isDefault ? View.VISIBLE : View.GONE);
		cb2.setVisibility(isDefault ? View.GONE : View.VISIBLE);
		if (isDefault) {
			textColorButton.setVisibility(View.GONE);
			textPaletteButton.setVisibility(View.GONE);
		}
		// Checking cb1 reveals the picker buttons, shows the override warning and swaps to cb2.
		// The call cb2.setChecked(false) then runs cb2's unchecked branch, which keeps the buttons
		// visible.
		cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					textColorButton.setVisibility(View.VISIBLE);
					textPaletteButton.setVisibility(View.VISIBLE);
					cb1.setVisibility(View.GONE);
					cb2.setVisibility(View.VISIBLE);
					cb2.setChecked(false);
					DialogUtils.showLongToast(getActivity(), buttonView.getContext().getResources().getString(R.string.mab_themed_property_override_warning));
				} else {
					textColorButton.setVisibility(View.GONE);
					textPaletteButton.setVisibility(View.GONE);
					cb1.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Checking cb2 hides the pickers, shows cb1 again and puts the default text colour back
		// into the field.
		cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					textColorButton.setVisibility(View.GONE);
					textPaletteButton.setVisibility(View.GONE);
					cb1.setVisibility(View.VISIBLE);
					cb2.setVisibility(View.GONE);
					cb1.setChecked(false);
					textColorView.setText(defaultTextColor);
					textColorView.setBackgroundColor(AppUtils.resolveColor(getActivity(), miniAppId, defaultTextColor, AppUtils.themeVariant(theme)));
				} else {
					textColorButton.setVisibility(View.VISIBLE);
					textPaletteButton.setVisibility(View.VISIBLE);
					cb2.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Absolute mode uses the dp offset field in place of the proportional seek bar, and each mode
	 * shows only its own height and width rows. When the group for the chosen mode has nothing
	 * checked, the small or quarter button is checked so buildInsertConfig finds a choice.
	 */
	protected void applyDimenType(int typeId) {
		vertPosnRow.setVisibility(typeId == R.id.rb_dimen_type_absolute ? View.GONE : View.VISIBLE);
		verticalPositionSeekBar.setVisibility(typeId == R.id.rb_dimen_type_absolute ? View.GONE : View.VISIBLE);
		vertOffsetRow.setVisibility(typeId == R.id.rb_dimen_type_absolute ? View.VISIBLE : View.GONE);
		heightsAbsRow.setVisibility(typeId == R.id.rb_dimen_type_absolute ? View.VISIBLE : View.GONE);
		heightsSwRow.setVisibility(typeId == R.id.rb_dimen_type_sw ? View.VISIBLE : View.GONE);
		heightsWRow.setVisibility(typeId == R.id.rb_dimen_type_w ? View.VISIBLE : View.GONE);
		
		widthsAbsRow.setVisibility(typeId == R.id.rb_dimen_type_absolute ? View.VISIBLE : View.GONE);
		widthsSwRow.setVisibility(typeId == R.id.rb_dimen_type_sw ? View.VISIBLE : View.GONE);
		widthsWRow.setVisibility(typeId == R.id.rb_dimen_type_w ? View.VISIBLE : View.GONE);
		
		if (typeId == R.id.rb_dimen_type_absolute) {
			if (heightsAbsGroup.getCheckedRadioButtonId() == -1) {
				heightSmallButton.setChecked(true);
			}
			if (widthsAbsGroup.getCheckedRadioButtonId() == -1) {
				widthSmallButton.setChecked(true);
			}
		} else if (typeId == R.id.rb_dimen_type_sw) {
			if (heightsSwGroup.getCheckedRadioButtonId() == -1) {
				heightQuarterSwButton.setChecked(true);
			}
			if (widthsSwGroup.getCheckedRadioButtonId() == -1) {
				widthQuarterSwButton.setChecked(true);
			}
		} else if (typeId == R.id.rb_dimen_type_w) {
			if (heightsWGroup.getCheckedRadioButtonId() == -1) {
				heightQuarterWButton.setChecked(true);
			}
			if (widthsWGroup.getCheckedRadioButtonId() == -1) {
				widthQuarterWButton.setChecked(true);
			}
		}		
	}

	/**
	 * Opens a file picker that starts at /sdcard and filters for txt files. The chosen path
	 * returns under REQUESTCODEPICKTEXTFILE.
	 */
	protected void pickTextFile() {
		Intent intent = new Intent(getActivity(), MMManageAttachments.useNewFilePicker ?
				MabFilePickerDialogNew.class : MabFilePickerDialog.class);
		intent.putExtra("START_PATH", "/sdcard");
		intent.putExtra("CAN_SELECT_DIR", true);
		intent.putExtra("FORMAT_FILTER", new String[] { "txt" } );
		intent.putExtra("SELECTION_MODE", 1);

		startActivityForResult(intent, REQUESTCODEPICKTEXTFILE);
	}

	/**
	 * Text inserts force the absolute height to wrap and disable the absolute height buttons.
	 * Image inserts re-enable them. The sw and w height buttons are not affected.
	 */
	private void applyInsertType(int type) {
		if (type == 1) {
			heightWrapButton.setChecked(true);
		}
		setHeightOptionsEnabled(type == 0);
	}

	private void setHeightOptionsEnabled(boolean enabled) {
		heightMediumButton.setEnabled(enabled);
		heightSmallButton.setEnabled(enabled);
		heightWrapButton.setEnabled(enabled);
		heightLargeButton.setEnabled(enabled);
	}

	/**
	 * articleIndex is restored from the arguments before the title is built, which is needed when
	 * the no-argument constructor was used.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null && getArguments() != null) {
			articleIndex = getArguments().getInt("ARTIDX", articleIndex);
		}
		super.onCreateDialog(savedInstanceState);
		dialogBuilder.setTitle("#" + String.valueOf(articleIndex) + ": " + getContext().getString(R.string.mab_article_insert_dialog_title))
			.setPositiveButton(getContext().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setNeutralButton(getContext().getString(R.string.mab_article_preview_button_text), 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
						}
			})
			.setNegativeButton(getContext().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		
		// AlertDialog buttons exist only once the dialog is shown, so getButton must come after
		// show.
		final AlertDialog dialog = dialogBuilder.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// After validation passes, the target fragment, if there is one, receives the
				// built config, and the dialog is then dismissed. It is dismissed even when no
				// target is found.
				if (validateInputs()) {
					Fragment targetF = findTargetFragment();
					if (targetF != null) {
						ListItem3 config = buildInsertConfig();
						((ArticleInsertListener)targetF).applyInsert(config, propertyType, targetTextView, getPreviewTextView(), getTargetImageView());
					}
					dismiss();
				}
			}

			// The checks run in order and stop at the first failure: a type must be chosen, no
			// download may be running, the vertical offset must not be empty, and text inserts
			// need some text. Image inserts have no check of their own, so an image insert with no
			// picture passes with empty content.
			private boolean validateInputs() {
				if (!(imageTypeButton.isChecked() || textTypeButton.isChecked())) {
					DialogUtils.showConfirmDialog(getContext().getString(R.string.mab_article_insert_err_no_type), getActivity(), true, null, false);
					return false;
				}
				
				if (downloading) {
					DialogUtils.showConfirmDialog(getContext().getString(R.string.mab_article_insert_err_dloading), getActivity(), true, null, false);
					return false;
				}
				
				// This check applies to every dimension type, including those where the offset row
				// is hidden.
				if (verticalOffsetEdit.getText().toString().equals("")) {
					DialogUtils.showConfirmDialog(getContext().getString(R.string.mab_article_insert_err_no_vert), getActivity(), true, null, false);
					return false;
				}
				
				if (textTypeButton.isChecked()) {
					if (insertTextView.getText().toString().equals("")) {
						DialogUtils.showConfirmDialog(getContext().getString(R.string.mab_article_insert_err_no_text), getActivity(), true, null, false);
						return false;
					}
				} else if (imageTypeButton.isChecked()) {
				}				
				return true;
			}
		});
		
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreview(0);
			}
		});
		AppUtils.styleDialog(dialog);
		return dialog;
	}

	/**
	 * Called by the formatted-text editor and by the text file import. The text is parsed as HTML
	 * and trimmed; propertyType and forList are ignored.
	 */
	@Override
	public void onTextEntered(String text, int propertyType, boolean forList) {
		insertTextView.setText(AppUtils.trimText(Html.fromHtml(text)));		
	}

	/**
	 * Reads every widget into a new ListItem3. The type is -1 when neither type button is checked,
	 * and an image without a URI stores empty content.
	 */
	private ListItem3 buildInsertConfig() {
		String content = "";
		int type;
		if (textTypeButton.isChecked()) {
			type = 1;
			content = Html.toHtml((Spanned) insertTextView.getText());
		} else if (imageTypeButton.isChecked()) {
			type = 0;
			content = imageUri == null ? "" : imageUri.toString();
		} else {
			type = -1;
		}
		// Empty numeric fields count as 0.
		int v = 0;
		String numVert = verticalOffsetEdit.getText().toString();
		if (!numVert.equals("")) {
			v = Integer.valueOf(numVert);
		}
		int width = 0;
		String numWidth = customWidthEdit.getText().toString();
		if (!numWidth.equals("")) {
			width = Integer.valueOf(numWidth);
		}
		int imageHeight = 0;
		String numHeight = customHeightEdit.getText().toString();
		if (!numHeight.equals("")) {
			imageHeight = Integer.valueOf(numHeight);
		}
		// with no type selected the screen-width type is assumed
		int dimenType = 1;
		if (dimenAbsoluteButton.isChecked()) {
			dimenType = 0;
		} else if (dimenSwButton.isChecked()) {
			dimenType = 1;
		} else if (dimenWButton.isChecked()) {
			dimenType = 2;
		}		
		int hAlign = 0;
		// Right alignment (1) is chosen only when the right button is checked and the left one is
		// not. Every other case gives left (0).
		if (!alignLeftButton.isChecked() && alignRightButton.isChecked()) {
			hAlign = 1;
		}
		// The margin defaults to 1 (small) when no margin button is checked. The text size below
		// likewise defaults to 1 (medium).
		int margin = 1;
		if (marginNoneButton.isChecked()) {
			margin = 0;
		} else if (marginSmallButton.isChecked()) {
			margin = 1;
		} else if (marginMediumButton.isChecked()) {
			margin = 2;
		} else if (marginLargeButton.isChecked()) {
			margin = 3;
		}
		// The sw table is used only in mode 1, and absolute and w both use the w table. For
		// example, position 3 gives code 10 with sw and code 25 otherwise.
		int vPosn = mapDimenCode(dimenType == 1, verticalPositionSeekBar.getProgress());
		// Both size and fill fall back to 6 when no button in the active groups is checked.
		int size = 6;
		int fill = 6;
		if (dimenType == 0) {
			if (heightSmallButton.isChecked()) {
				size = 0;
			} else if (heightMediumButton.isChecked()) {
				size = 1;
			} else if (heightLargeButton.isChecked()) {
				size = 2;
			} else if (heightWrapButton.isChecked()) {
				size = 4;
			}
			if (widthSmallButton.isChecked()) {
				fill = 0;
			} else if (widthMediumButton.isChecked()) {
				fill = 1;
			} else if (widthLargeButton.isChecked()) {
				fill = 2;
			} else if (widthFillButton.isChecked()) {
				fill = 3;
			}
		} else if (dimenType == 1) {
			if (heightQuarterSwButton.isChecked()) {
				size = 9;
			} else if (heightHalfSwButton.isChecked()) {
				size = 6;
			} else if (height3QtrSwButton.isChecked()) {
				size = 10;
			} else if (heightWrapSwButton.isChecked()) {
				size = 4;
			}
			if (widthQuarterSwButton.isChecked()) {
				fill = 9;
			} else if (widthHalfSwButton.isChecked()) {
				fill = 6;
			} else if (width3QtrSwButton.isChecked()) {
				fill = 10;
			} else if (widthFillSwButton.isChecked()) {
				fill = 3;
			}
		} else if (dimenType == 2) {
			if (heightQuarterWButton.isChecked()) {
				size = 24;
			} else if (heightHalfWButton.isChecked()) {
				size = 7;
			} else if (height3QtrWButton.isChecked()) {
				size = 25;
			} else if (heightWrapWButton.isChecked()) {
				size = 4;
			}
			if (widthQuarterWButton.isChecked()) {
				fill = 24;
			} else if (widthHalfWButton.isChecked()) {
				fill = 7;
			} else if (width3QtrWButton.isChecked()) {
				fill = 25;
			} else if (widthFillWButton.isChecked()) {
				fill = 3;
			}
		}
		
		int tSize = 1;
		if (textSizeSmallButton.isChecked()) {
			tSize = 0;
		} else if (textSizeMediumButton.isChecked()) {
			tSize = 1;
		} else if (textSizeLargeButton.isChecked()) {
			tSize = 2;
		}
		
		String tColor = textColorEdit.getText().toString();
		String btColor = bgColorEdit.getText().toString();
		// Returns null if the stored ad-unit JSON cannot be parsed. That null is then what reaches
		// the preview, applyInsert or onSaveInstanceState.
		ListItem3 item = null;
		String adUJS = adUnitJsonView.getText().toString();
		try {
			item = new ListItem3(dimenType, vPosn, v, hAlign, type, imageHeight, width, content, margin, size, fill, tColor, tSize, btColor, 
					adUJS.equals("") ? null : ContactAction.fromJson(new JSONObject(adUJS)));
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return item;
	}

	/**
	 * Sends the current text as HTML to InsertCaptureTextDialog, with this fragment as its target
	 * under REQUESTCODEIMAGETEXTEDIT.
	 */
	private void openTextEditor(View v) {
		if (insertTextView != null) {
			String formattedText = Html.toHtml((Spanned) insertTextView.getText());
			InsertCaptureTextDialog ft = new InsertCaptureTextDialog();
			ft.setCancelable(true);
			Bundle args = new Bundle();
			args.putString("INITIALVALUE", formattedText);
			ft.setArguments(args);
			
			ft.setTargetFragment(this, REQUESTCODEIMAGETEXTEDIT);
			FragmentTransaction ftran = getFragmentManager().beginTransaction();
			ftran.add(ft, FORMATTED_TEXT_INPUT_TAG);
			ftran.commit();
		}
	}

	/**
	 * Only a newly checked type button acts; unchecking does nothing. All other buttons that
	 * report here are ignored.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int buttonId = buttonView.getId();
		if (isChecked) {
			if (buttonId == R.id.rb_insert_type_img) {
				showImageMode();
			} else if (buttonId == R.id.rb_insert_type_text) {
				showTextMode();
			}
		}
	}

	private void showTextMode() {
		textRow.setVisibility(View.VISIBLE);
		imageRow.setVisibility(View.GONE);
		applyInsertType(1);
	}

	/**
	 * The preview loads only when the initial config had content. The current imageUri is not
	 * consulted here.
	 */
	private void showImageMode() {
		textRow.setVisibility(View.GONE);
		imageRow.setVisibility(View.VISIBLE);
		applyInsertType(0);
		if (insertConfig != null && insertConfig.getContentSource() != null && !insertConfig.getContentSource().equals("")) {
			loadSelectedImage();
		}
	}
	
	/**
	 * The field's text is resolved to a colour, so a theme colour name is supported as well as
	 * hex. OK writes the chosen colour as hex together with its background, and the optional
	 * neutral button switches to the palette.
	 */
	private void showColorPicker(final TextView colorView, boolean showPaletteButton) {
		int currentColor = AppUtils.resolveColor(getActivity(), miniAppId, colorView.getText().toString(), AppUtils.themeVariant(theme));
		colorDialog = new ColorPickerDialog(getActivity(), currentColor);
		colorDialog.setAlphaSliderVisible(true);
		colorDialog.setTitle(getContext().getString(R.string.mab_general_select_color));
		colorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	colorView.setText(AppUtils.colorToHex(colorDialog.getColor()));
			    	colorView.setBackgroundColor(colorDialog.getColor());
			    }
		});
		colorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});
		if (showPaletteButton) {
			colorDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.mab_general_palette_button_caption), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	showPalettePicker(colorView);
			    }
			});
		}
		
		colorDialog.show();
		// The palette icon is set after show, because the neutral button exists only from then on.
		if (showPaletteButton) {
	        Button button = colorDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
	        if (button != null) {
	        	button.setCompoundDrawablesWithIntrinsicBounds(getContext().getDrawable(R.drawable.fatcow_palette), 
	        			null, null, null);
	        }
		}
	}
	
	/**
	 * The field's tag, 1 or 2, becomes the property type. The palette returns it in
	 * onColorSelected, which uses it to choose which field to update.
	 */
	protected void showPalettePicker(TextView v) {
		int propertyType = (Integer) v.getTag();
		ColorPaletteDialog dlg = new ColorPaletteDialog(false);
		dlg.setCancelable(true);
		Bundle args = new Bundle();
		args.putInt("INITIALVALUE", 0);
		args.putInt("PROPERTYTYPE", propertyType);
		args.putLong("MODULEID", moduleId);
		args.putInt("PROPERTYLEVEL", propertyLevel);
		args.putLong("MINIAPPID", miniAppId);
		dlg.setArguments(args);
		dlg.setTargetFragment(this, REQUESTCODEIMAGEREPEATCOLOR);
		dlg.setListener((ColorPaletteDialog.ColorSelectListener) this);
		FragmentTransaction ftran = getFragmentManager().beginTransaction();
		ftran.add(dlg, COLOR_PALETTE_PICKER_TAG);
		ftran.commit();	
	}

	/**
	 * An empty colour name is ignored, as is any property type other than 1 or 2. A palette entry
	 * is stored as its name and displayed with its colour resolved for the current theme.
	 */
	@Override
	public void onColorSelected(String colorName, int propertyType) {
		if (!colorName.equals("")) {
			if (propertyType == 1) {
				textColorEdit.setBackgroundColor(AppUtils.resolveColor(getActivity(), miniAppId, colorName, AppUtils.themeVariant(theme)));
				textColorEdit.setText(colorName);
			} else if (propertyType == 2) {
				bgColorEdit.setBackgroundColor(AppUtils.resolveColor(getActivity(), miniAppId, colorName, AppUtils.themeVariant(theme)));
				bgColorEdit.setText(colorName);
			}			
		}
	}

	public void setTargetTextView(TextView targetTextView) {
		this.targetTextView = targetTextView;
	}

	/**
	 * Only RESULT_OK results are handled, and the case is chosen by the request code each picker
	 * was started with.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {					
			// The picked attachment URI becomes imageUri, and its preview is loaded at size 100.
			case REQUESTCODESELECTIMAGE:
				imageUri = (Uri) data.getParcelableExtra("ATTACHEDIMAGEURI");
				AppUtils.loadImage(AppContextProvider.getAppContext(), null, imageUri.toString(), 100, imagePreview, null, null,
						null, false, null, false, -1, true, null, false);
				break;
			case REQUESTCODEIMAGELOAD:
				// The Drive picker returns a DriveId, and only its resource id is used to load the
				// image.
				DriveId driveId = (DriveId) data.getParcelableExtra("response_drive_id");
				if (driveId != null) {
					loadDriveImage(driveId.getResourceId());
				}
				break;
			case REQUESTCODESELECTADOBEDRIVEIMAGE:
				String selectedDriveImageFileName = data.getStringExtra("EX_IMG_PATH");
				// A device picture (path type 2) is taken as it is, like a picked one.
				if (data.getIntExtra("EX_PATH_TYPE", 1) == 2) {
					imageUri = Uri.parse(selectedDriveImageFileName);
					AppUtils.loadImage(AppContextProvider.getAppContext(), null, imageUri.toString(), 100, imagePreview, null, null,
							null, false, null, false, -1, true, null, false);
					break;
				}
				// Otherwise the returned path is converted to a file id, and a null id loads nothing.
				selectedDriveImageFileName = DialogUtils.driveBaseName(selectedDriveImageFileName);
				if (selectedDriveImageFileName != null) {
					loadDriveImage(selectedDriveImageFileName);
				}
				break;
			case REQUESTCODEPICKTEXTFILE:
				// Lines are joined with a newline each. The finally block sends whatever was read,
				// even after a read error, while a missing file sends nothing. Because
				// onTextEntered parses the text as HTML, plain line breaks count as whitespace.
				String selectedFile = data.getStringExtra("RESULT_PATH");
					try {
						FileReader fReader = new FileReader(selectedFile);
						BufferedReader reader = new BufferedReader(fReader);
						String line;
						StringBuilder fileContent = new StringBuilder();
						try {
							while ((line = reader.readLine()) != null) {
							    fileContent.append(line);
							    fileContent.append('\n');
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							onTextEntered(fileContent.toString(), -1, false);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				break;
			}
		}
	}

	/**
	 * Drive images are keyed by the Drive prefix plus the file id. A cached local file is decoded
	 * right away at size 80; otherwise a download starts, and onDownloadComplete finishes the job.
	 */
	private void loadDriveImage(String fileId) {
		if (fileId != null) {
			Uri imageUri = Uri.parse(getContext().getString(R.string.google_driveid_prefix) + fileId);
			final String key = imageUri.toString();
			boolean displayPlaceholder = (theme == ListEngineConfig.MODE_FIRST);
			boolean fileFound = false;
			if (fileId != null) {
				final File file = AppUtils.findLocalFile(getActivity(), fileId, AppUtils.getFileExtension(key), false);
				if (file != null) {
					fileFound = true;
					// For a cached file, the field takes the Drive URI, while the local variable
					// holds the file URI used to decode the preview.
					this.imageUri = imageUri;
					imageUri = Uri.parse(AppUtils.toFileUri(file.getAbsolutePath()).toString());
				} else {
					// not cached yet: download it in the background
					FileDownloadTask task = new FileDownloadTask(this, 2, 
						getActivity(), imageProgress, null, fileId, false, null, false, AppUtils.getFileExtension(key), false, false, -1, null, true);
					task.setImageView(imagePreview);
					downloading = true;
					imageDownloadRow.setVisibility(View.VISIBLE);
					task.execute();
				}
			}
			if (fileFound) {
				Bitmap mainBitmap = null;
				try {
					mainBitmap = DialogUtils.loadBitmapFromUri(getActivity(), imageUri, 80, true);
					if (mainBitmap != null && !mainBitmap.isRecycled()) {
						imagePreview.setImageBitmap(mainBitmap);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A failed decode shows the placeholder, with the light-theme picture when the
				// theme is MODE_FIRST.
				if (mainBitmap == null) {
					setPlaceholderImage(imagePreview, displayPlaceholder);
				}
			}
		}
	}
	
	private void setPlaceholderImage(ImageView iv, boolean displayPlaceholder) {
		iv.setImageResource(displayPlaceholder ? R.drawable.content_picture_light_theme :
			  	R.drawable.content_picture);
	}

	@Override
	public void onDownloadComplete(int requestCode, String filePath,
			String driveIDString, String key, String deviceDimens,
			boolean forGallery, int deviceType) {
		// The flag and the progress row are reset even if the fragment has been detached, but the
		// image is loaded only while the fragment is still added.
		downloading = false;
		imageDownloadRow.setVisibility(View.GONE);
		if (isAdded()) {
			if (requestCode == 2) {
				// imageUri is rebuilt from the Drive prefix and the returned id, so
				// loadSelectedImage maps it to the cached file.
				imageUri = Uri.parse(getContext().getString(R.string.google_driveid_prefix) + driveIDString);
				loadSelectedImage();
			}
		}
	}

	/**
	 * A Drive URI is turned into a file URI in the cache folder using the Drive file name. A null
	 * URI, a failed decode or an I/O error clears the image, which sets imageUri to null.
	 */
	private void loadSelectedImage() {
		if (imageUri != null) {
			Uri imageUri2 = imageUri;
			try {
				if (DialogUtils.isDriveId(imageUri.toString())) {
					imageUri2 = AppUtils.toFileUri(AppUtils.getCacheFolder((Context) getActivity(), false) + DialogUtils.driveFileName(imageUri.toString()));
				}
				Bitmap mainBitmap = DialogUtils.loadBitmapFromUri(getActivity(), imageUri2, 100, true);
				if (mainBitmap != null && !mainBitmap.isRecycled()) {
					imagePreview.setImageBitmap(mainBitmap);			
				} else {
					clearImage();
				}
			} catch (IOException e) {
				e.printStackTrace();	
				clearImage();
			}		
		} else {
			clearImage();
		}
	}

	/**
	 * Shows the theme-matched placeholder and drops imageUri. After this, buildInsertConfig stores
	 * empty content for an image insert.
	 */
	private void clearImage() {
		imagePreview.setImageResource(theme == ListEngineConfig.MODE_FIRST ? R.drawable.content_picture_light_theme : 
			R.drawable.content_picture);
		imageUri = null;
	}

	public TextView getPreviewTextView() {
		return previewTextView;
	}

	public void setPreviewTextView(TextView previewTextView) {
		this.previewTextView = previewTextView;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.mab_dialog_article_insert_capture_new;
	}

	/**
	 * Implemented by the target fragment, which receives the built config together with the views
	 * the caller supplied.
	 */
	public interface ArticleInsertListener {
		void applyInsert(ListItem3 insertConfig, int propertyType, TextView targetTextView, TextView previewTextView, ImageView targetImageView);
	}

	@Override
	public int getRequestCode() {
		return 7;
	}

	public ImageView getTargetImageView() {
		return targetImageView;
	}

	public void setTargetImageView(ImageView targetImageView) {
		this.targetImageView = targetImageView;
	}

	/**
	 * The saved action is kept as JSON text. If serialising fails, the previous text stays in
	 * place.
	 */
	@Override
	public void onAdUnitSaved(ContactAction adUnit, int propertyType,
			TextView targetTextView) {
		try {
			adUnitJsonView.setText(ContactAction.toJson(adUnit).toString());
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the current widget state into the arguments, so initDialog rebuilds from it after
		// recreation. The arguments must be non-null here.
		getArguments().putString(KEY_INITIAL_VALUE, ListItem3.toJsonString(buildInsertConfig()));
		getArguments().putInt("ARTIDX", articleIndex);
	}

	/**
	 * Code 8 reads as "top". Any other code shows its scale followed by the sw or w abbreviation;
	 * for example, sw position 2 gives code 6, which reads as scaleForType(6) plus " x " and the
	 * sw abbreviation.
	 */
	private static String describeDimen(Context context, boolean swDimens,
			int mapCode) {
		int mappedValue = mapDimenCode(swDimens, mapCode);
		return mappedValue == 8 ? context.getString(R.string.mab_article_v_posn_top) : 
			String.valueOf(ListItem3.scaleForType(mappedValue)) + " x " +
			context.getString(swDimens ? R.string.mab_article_sw_abbrev : R.string.mab_article_w_abbrev);
	}

	@Override
	public void onDownloadError(int requestCode, String message,
			int errorCode, int op) {
		// Reports the error, ends the download state and clears the image, so OK is no longer
		// blocked.
		AppUtils.showDownloadError(getActivity(), message, errorCode);
		downloading = false;
		imageDownloadRow.setVisibility(View.GONE);
		clearImage();
	}

	@Override
	public void onPositive(String message, int requestCode, long fileSize) {
		AppUtils.handlePositive(getActivity(), requestCode);
	}

	@Override
	public void onNegative(String message, int requestCode, long fileSize) {
		AppUtils.handleNegative(getActivity(), requestCode);
	}

	// Maps a seek bar position to a dimension code; position 0 (and anything unknown) means "top"
	private static int mapDimenCode(boolean swDimens, int position) {
		// With sw, positions 0 to 16 map to 8, 9, 6, 10 and then 11 through 23. Otherwise they map
		// to 8, 24, 7, 25 and then 26 through 38. Positions 1 to 3 match the quarter, half and
		// three-quarter codes used by the size buttons.
		if (swDimens) {
			switch (position) {
				case 0:
					return 8;
				case 1:
					return 9;
				case 2:
					return 6;
				case 3:
					return 10;
				case 4:
					return 11;
				case 5:
					return 12;
				case 6:
					return 13;
				case 7:
					return 14;
				case 8:
					return 15;
				case 9:
					return 16;
				case 10:
					return 17;
				case 11:
					return 18;
				case 12:
					return 19;
				case 13:
					return 20;
				case 14:
					return 21;
				case 15:
					return 22;
				case 16:
					return 23;
				default:
					return 8;
			}
		}
		switch (position) {
			case 0:
				return 8;
			case 1:
				return 24;
			case 2:
				return 7;
			case 3:
				return 25;
			case 4:
				return 26;
			case 5:
				return 27;
			case 6:
				return 28;
			case 7:
				return 29;
			case 8:
				return 30;
			case 9:
				return 31;
			case 10:
				return 32;
			case 11:
				return 33;
			case 12:
				return 34;
			case 13:
				return 35;
			case 14:
				return 36;
			case 15:
				return 37;
			case 16:
				return 38;
			default:
				return 8;
		}
	}

	// Inverse of mapDimenCode: dimension code back to a seek bar position
	private static int reverseDimenCode(int code) {
		// A code from either table maps to the same position, so a round trip holds: code 27 gives
		// position 5, and mapDimenCode(false, 5) gives 27 again. Unknown codes fall back to
		// position 0, which is top.
		switch (code) {
			case 6:
			case 7:
				return 2;
			case 8:
				return 0;
			case 9:
			case 24:
				return 1;
			case 10:
			case 25:
				return 3;
			case 11:
			case 26:
				return 4;
			case 12:
			case 27:
				return 5;
			case 13:
			case 28:
				return 6;
			case 14:
			case 29:
				return 7;
			case 15:
			case 30:
				return 8;
			case 16:
			case 31:
				return 9;
			case 17:
			case 32:
				return 10;
			case 18:
			case 33:
				return 11;
			case 19:
			case 34:
				return 12;
			case 20:
			case 35:
				return 13;
			case 21:
			case 36:
				return 14;
			case 22:
			case 37:
				return 15;
			case 23:
			case 38:
				return 16;
			default:
				return 0;
		}
	}

	/**
	 * Label under the seek bar, written by describeDimen.
	 */
	private TextView verticalPositionView;
	
	private RadioButton marginNoneButton, marginSmallButton, marginMediumButton, marginLargeButton;
	private RadioButton heightSmallButton, heightMediumButton, heightLargeButton, heightWrapButton, widthHalfWButton, widthHalfSwButton, widthMediumButton, widthSmallButton;
	private RadioButton heightHalfWButton, heightHalfSwButton, heightQuarterSwButton, heightQuarterWButton;
	private RadioButton height3QtrWButton, height3QtrSwButton, heightWrapWButton, heightWrapSwButton, width3QtrWButton, width3QtrSwButton, widthFillSwButton, widthQuarterWButton, widthFillWButton, widthQuarterSwButton, widthFillButton, widthLargeButton;
	private RadioButton textSizeSmallButton, textSizeMediumButton, textSizeLargeButton;
	/**
	 * The rgTypes listener and buildInsertConfig read these three buttons to find the dimension
	 * type: 0 for absolute, 1 for sw and 2 for w.
	 */
	private RadioButton dimenAbsoluteButton, dimenSwButton, dimenWButton;
	/**
	 * Set when a Drive download starts and cleared by onDownloadComplete or onDownloadError. While
	 * it is set, validateInputs rejects OK.
	 */
	private boolean downloading = false;

	/**
	 * Holds either the picked attachment URI or a Drive-prefixed URI. Null means no image, and
	 * buildInsertConfig then stores empty content.
	 */
	private Uri imageUri = null;

	/**
	 * onActivityResult dispatches on these codes. REQUESTCODEIMAGETEXTEDIT and
	 * REQUESTCODEIMAGEREPEATCOLOR serve as target-fragment request codes for the text editor and
	 * the palette.
	 */
	public static final int REQUESTCODESELECTIMAGE = 4;
	public static final int REQUESTCODESELECTADOBEDRIVEIMAGE = 1028;
	public static final int REQUESTCODEIMAGELOAD = 1010;
	/**
	 * MODE_FIRST selects the light-theme placeholder pictures. It is also passed, through
	 * AppUtils.themeVariant, whenever a colour is resolved.
	 */
	private int theme = ListEngineConfig.MODE_FIRST;
	public static final int REQUESTCODEIMAGETEXTEDIT = 3;
	public static final int REQUESTCODEPICKTEXTFILE = 1020;
	private static final int REQUESTCODEIMAGEREPEATCOLOR = 2;
	private static final String FORMATTED_TEXT_INPUT_TAG = "FormattedTextDialog";
	private static final String COLOR_PALETTE_PICKER_TAG = "ColorPalettePickerDialog";
	private static final String AD_UNIT_DIALOG = "AdUnitDialog";
}
