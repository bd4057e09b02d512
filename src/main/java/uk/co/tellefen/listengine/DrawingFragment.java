/*
 * Hosts a freehand drawing canvas inside the attachment editor. Toolbar taps become brush, eraser,
 * colour, mask-filter and shape-tool settings on a MabDrawingView, and the resulting bitmap is
 * then saved. bindViews looks the views up and bindListeners wires them to onClick, so both must
 * run before any tap arrives. When the item is bound, bindItem either writes the canvas as a PNG
 * or hands it to an UploadBitmapTask when the selected URI is a drive id; onUploaded then records
 * the returned id and title in the list database. The needsSave flag, set by populateFields,
 * clearFields and the new-drawing dialog, decides whether a new file is created or the existing
 * URI is overwritten.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Acts as its own listener for button taps, file-name dialog results, palette colour picks and
 * upload completion, so each callback updates the same shared fields (selectedUri, driveId,
 * imageChanged) that bindItem reads.
 */
public class DrawingFragment extends AttachImageFragment implements OnClickListener,
		FileNameDialog.FileNameListener, ColorPaletteDialog.ColorSelectListener, UploadBitmapTask.UploadListener
{

	@Override
	int getLayoutId()
	{
		return R.layout.mab_module_drawing;
	}

	private EditText colorText;
	private HorizontalScrollView paletteScroll;
	/**
	 * Kept as a field so the OK listener in pickColor can read the chosen colour from the dialog
	 * it belongs to; each pickColor call replaces it.
	 */
	private ColorPickerDialog colorDialog;
	private MabDrawingView drawingView;
	private ImageButton drawButton, eraseButton, newButton, saveButton, paintColor1,
	paintColor2, paintColor3, paintColor4, paintColor5, paintColor6, paintColor7,
	paintColor8, paintColor9, paintColor10, paintColor11, paintColor12, colorPickerButton,
	blurButton, embossButton, textButton, circleButton, rectangleButton, perpLineButton,
	lineButton;
	/**
	 * The palette button currently shown with the pressed drawable; bindViews starts it at the
	 * first child of the paint_colors layout, and selectPaintColor resets the previous button when
	 * another is chosen.
	 */
	private ImageButton selectedPaintButton;
	/**
	 * Brush sizes read from integer resources in bindViews; each button in the brush and eraser
	 * dialogs maps to one of them.
	 */
	private float effectSize, tinySize, smallSize, mediumSize,
		largeSize, veryLargeSize;

	/**
	 * When true, writeImageFile creates a new PNG in the app files folder and registers it; when
	 * false it overwrites whatever selectedUri points at.
	 */
	private boolean needsSave = false;
	/**
	 * activeMaskFilter is the filter currently passed to the drawing view; onClick compares it
	 * with the stored emboss and blur instances to tell which effect is on, and switching one on
	 * turns the other off.
	 */
	private MaskFilter activeMaskFilter, embossFilter, blurFilter;
	/**
	 * Remembers the last blur style so the blur dialog can mark it as selected; it keeps its value
	 * after blur is turned off.
	 */
	private Blur blurType = Blur.NORMAL;
	/**
	 * MaskFilterSpec values built alongside each MaskFilter from the same parameters; every
	 * setDrawingMaskFilter call passes a filter together with its matching spec.
	 */
	private MaskFilterSpec activeMaskWrapper, embossWrapper, blurWrapper;
	private LinearLayout drawingToolbar;
	private LinearLayout colorToolbar;
	private ProgressBar progressBar;
	private LinearLayout uploadProgressContainer;
	/**
	 * Only when the base class reports success does it build the emboss filter (light direction
	 * {1,1,1}, ambient 0.4, specular 6, blur radius 3.5), hide the soft keyboard and ask a
	 * MabDriveRootSherlockActivity host to launch its default intent. The emboss filter is
	 * prepared here but not activated.
	 */
	@Override
	public boolean loadIcons()
	{
		if(super.loadIcons())
		{
			setEmbossFilter(new float[]{1, 1, 1}, 0.4f, 6, 3.5f);
			clearPreview();
			if(getActivity() instanceof MabDriveRootSherlockActivity)
				((MabDriveRootSherlockActivity) getActivity()).launchDefaultIntent();
			return true;
		}
		return false;
	}

	/**
	 * After the base detach handling, a MabDriveRootSherlockActivity host is told to launch its
	 * request intent; other hosts get no extra call.
	 */
	@Override
	void onHostDetached()
	{
		super.onHostDetached();
		if(getActivity() instanceof MabDriveRootSherlockActivity)
			((MabDriveRootSherlockActivity)getActivity()).launchRequestIntent();
	}


	/**
	 * Looks up every view the fragment touches and sets the starting state: medium brush size, the
	 * current mask filter pair (null until an effect is chosen) and the first palette button as
	 * the selected colour. drawingView and colorText must be found before the calls at the end,
	 * which write into them.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void bindViews()
	{
		super.bindViews();
		drawingView = (MabDrawingView) findView(R.id.dv_drawing);
		colorText = (EditText) findView(R.id.et_ma_draw_color_selected);
		colorPickerButton = (ImageButton) findView(R.id.ib_ma_draw_color_picker);
		blurButton = (ImageButton) findView(R.id.ib_ma_draw_blur_effect);
		embossButton = (ImageButton) findView(R.id.ib_ma_draw_emboss_effect);
		textButton = (ImageButton) findView(R.id.ib_ma_draw_text_effect);
		circleButton = (ImageButton) findView(R.id.ib_ma_draw_circle_effect);
		rectangleButton = (ImageButton) findView(R.id.ib_ma_draw_rectangle_effect);
		perpLineButton = (ImageButton) findView(R.id.ib_ma_draw_perp_line_effect);
		lineButton = (ImageButton) findView(R.id.ib_ma_draw_line_effect);
		colorToolbar = (LinearLayout) findView(R.id.ll_color_toolbar);
		drawingToolbar = (LinearLayout) findView(R.id.ll_drawing_toolbar);
		uploadProgressContainer = (LinearLayout) findView(R.id.ll_ma_upload_progress_container);
		progressBar = (ProgressBar) findView(R.id.pb_image_progress);
		paletteScroll = (HorizontalScrollView) findView(R.id.hsv_ma_paint_palette_container);
		// getInteger returns an int that is widened to float; these six values are the sizes
		// offered in the brush and eraser dialogs.
		effectSize = getResources().getInteger(R.integer.mab_doodle_effect_size);
		tinySize = getResources().getInteger(R.integer.mab_doodle_tiny_size);
		smallSize = getResources().getInteger(R.integer.mab_doodle_small_size);
		mediumSize = getResources().getInteger(R.integer.mab_doodle_medium_size);
		largeSize = getResources().getInteger(R.integer.mab_doodle_large_size);
		veryLargeSize = getResources().getInteger(R.integer.mab_doodle_very_large_size);
		//get draw button
		drawButton = (ImageButton) findView(R.id.draw_btn);
		drawingView.setBrushSize(mediumSize);
		//get erase button
		eraseButton = (ImageButton) findView(R.id.erase_btn);
		//get new button
		newButton = (ImageButton) findView(R.id.new_btn);
		saveButton = (ImageButton) findView(R.id.ib_save_to_gallery);
		paintColor1 = (ImageButton) findView(R.id.ib_ma_paint_color_1);
		paintColor2 = (ImageButton) findView(R.id.ib_ma_paint_color_2);
		paintColor3 = (ImageButton) findView(R.id.ib_ma_paint_color_3);
		paintColor4 = (ImageButton) findView(R.id.ib_ma_paint_color_4);
		paintColor5 = (ImageButton) findView(R.id.ib_ma_paint_color_5);
		paintColor6 = (ImageButton) findView(R.id.ib_ma_paint_color_6);
		paintColor7 = (ImageButton) findView(R.id.ib_ma_paint_color_7);
		paintColor8 = (ImageButton) findView(R.id.ib_ma_paint_color_8);
		paintColor9 = (ImageButton) findView(R.id.ib_ma_paint_color_9);
		paintColor10 = (ImageButton) findView(R.id.ib_ma_paint_color_10);
		paintColor11 = (ImageButton) findView(R.id.ib_ma_paint_color_11);
		paintColor12 = (ImageButton) findView(R.id.ib_ma_paint_color_12);
		drawingView.setDrawingMaskFilter(activeMaskFilter, activeMaskWrapper);
		LinearLayout paintColorsContainer = (LinearLayout) findView(R.id.paint_colors);
		// The first child of paint_colors is cast to ImageButton and its tag is taken as a colour
		// string, which becomes the starting paint colour.
		selectedPaintButton = (ImageButton) paintColorsContainer.getChildAt(0);
		selectedPaintButton.setImageDrawable(getResources().getDrawable(R.drawable.mab_doodle_paint_pressed));
		applyPaintColor(selectedPaintButton.getTag().toString());
	}

	/**
	 * Maps a palette position from 1 to 12 to its button and returns null for any other number, so
	 * callers must stay within that range.
	 */
	private ImageButton getPaintButton(int paintNumber)
	{
		switch(paintNumber)
		{
		case 1: return paintColor1;
		case 2: return paintColor2;
		case 3: return paintColor3;
		case 4: return paintColor4;
		case 5: return paintColor5;
		case 6: return paintColor6;
		case 7: return paintColor7;
		case 8: return paintColor8;
		case 9: return paintColor9;
		case 10: return paintColor10;
		case 11: return paintColor11;
		case 12: return paintColor12;
		default: return null;
		}
	}

	/**
	 * Any palette tap switches back to drawing with the last brush size, even if the eraser was
	 * active. The pressed drawable moves only when a different button is tapped, and tapping the
	 * selected button again leaves the colour unchanged.
	 */
	public void selectPaintColor(View v)
	{
		// use chosen paint
		applyBrush(true, drawingView.getLastBrushSize());
		drawingView.setErase(false);
		drawingView.setBrushSize(drawingView.getLastBrushSize());

		if(v != selectedPaintButton)
		{
			ImageButton newPaintButton = (ImageButton) v;
			applyPaintColor(v.getTag().toString());
			newPaintButton.setImageDrawable(getResources().getDrawable(R.drawable.mab_doodle_paint_pressed));
			selectedPaintButton.setImageDrawable(getResources().getDrawable(R.drawable.mab_doodle_paint));
			selectedPaintButton = newPaintButton;
		}
	}

	/**
	 * Stores the size as both the current and the last brush size, then highlights the draw or
	 * erase button. The erase flag changes only at the end, so isErase() here still reports the
	 * previous mode: going from eraser to brush resets the eraser button's background, while
	 * picking another size in brush mode leaves it alone.
	 */
	private void applyBrush(boolean brushSelected, float brushSize)
	{
		drawingView.setBrushSize(brushSize);
		drawingView.setLastBrushSize(brushSize);
		if(brushSelected)
		{
			AppUtils.setBackground((View) drawButton, getResources().getDrawable(R.drawable.mab_bg_red));
			if(drawingView.isErase())
				AppUtils.setBackground((View) eraseButton, getResources().getDrawable(R.drawable.mab_btn_trans_bg_selector));
		}
		else
		{
			AppUtils.setBackground((View) eraseButton, getResources().getDrawable(R.drawable.mab_bg_red));
			if(!drawingView.isErase())
				AppUtils.setBackground((View) drawButton, getResources().getDrawable(R.drawable.mab_btn_trans_bg_selector));
		}
		drawingView.setErase(!brushSelected);
	}

	/**
	 * Builds the EmbossMaskFilter and its MaskFilterSpec from identical parameters so the drawing
	 * view receives a matching pair.
	 */
	private void setEmbossFilter(float[] direction, float ambient, float specular, float blurRadius)
	{
		embossFilter = new EmbossMaskFilter(direction, ambient, specular, blurRadius);
		embossWrapper = new MaskFilterSpec(direction, ambient, specular, blurRadius);
	}

	/**
	 * Records the style for the dialog's selected state, then rebuilds both the blur filter and
	 * its spec for the new radius and style.
	 */
	private void setBlurFilter(float radius, Blur style)
	{
		blurType = style;
		blurFilter = new BlurMaskFilter(radius, style);
		blurWrapper = new MaskFilterSpec(radius, style);
	}

	/**
	 * A null style turns blur off: both blur fields become null, and because the active pair is
	 * copied from them afterwards, the active filter is cleared too. Otherwise the button is
	 * highlighted and new blur objects become active, replacing an active emboss filter. Example:
	 * applyBlur(Blur.INNER, MabDrawingView.defaultBlurRadius) sets blurType to INNER and passes
	 * the new BlurMaskFilter to the view.
	 */
	private void applyBlur(Blur style, float radius)
	{
		if(style == null)
		{
			blurFilter = null;
			blurWrapper = null;
			AppUtils.setBackground((View) blurButton, getResources().getDrawable(R.drawable.mab_btn_trans_bg_selector));
		}
		else
		{
			AppUtils.setBackground((View) blurButton, getResources().getDrawable(R.drawable.mab_bg_blue));
			setBlurFilter(radius, style);
		}
		this.activeMaskFilter = blurFilter;
		activeMaskWrapper = blurWrapper;
		drawingView.setDrawingMaskFilter(activeMaskFilter, activeMaskWrapper);
	}

	/**
	 * The text tool and the four shape tools are mutually exclusive: turning one on calls each of
	 * the other setters with false. Those calls stop after one level, because a false argument
	 * never touches the other tools.
	 */
	private void setTextMode(boolean on)
	{
		AppUtils.setBackground((View) textButton, on ? getResources().getDrawable(R.drawable.mab_bg_green) : null);
		if(on)
		{
			setCircleTool(false);
			setRectangleTool(false);
			setLineTool(false);
			setPerpLineTool(false);
			// ADJUST_NOTHING keeps the window from resizing or panning when the keyboard opens for
			// text entry, so the canvas keeps its size.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}
		else
			clearPreview();
		drawingView.setTextMode(on);
	}

	/**
	 * Sets the window's soft-input mode to STATE_HIDDEN so the keyboard is hidden rather than
	 * shown. It runs when text mode is turned off and from loadIcons.
	 */
	private void clearPreview()
	{
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Follows the same exclusivity rule as setTextMode: turning the circle tool on switches off
	 * the text, rectangle, line and perpendicular-line tools before the view's mode is set.
	 */
	private void setCircleTool(boolean on)
	{
		AppUtils.setBackground((View) circleButton, on ? getResources().getDrawable(R.drawable.mab_bg_green) : null);
		if(on)
		{
			setTextMode(false);
			setRectangleTool(false);
			setLineTool(false);
			setPerpLineTool(false);
		}

		drawingView.setCircleMode(on);
	}

	private void setPerpLineTool(boolean on)
	{
		AppUtils.setBackground((View) perpLineButton, on ? getResources().getDrawable(R.drawable.mab_bg_green) : null);
		if(on)
		{
			setTextMode(false);
			setRectangleTool(false);
			setLineTool(false);
			setCircleTool(false);
		}

		drawingView.setPerpLineMode(on);
	}

	private void setRectangleTool(boolean on)
	{
		AppUtils.setBackground((View) rectangleButton, on ? getResources().getDrawable(R.drawable.mab_bg_green) : null);
		if(on)
		{
			setTextMode(false);
			setCircleTool(false);
			setLineTool(false);
			setPerpLineTool(false);
		}

		drawingView.setRectangleMode(on);
	}

	private void setLineTool(boolean on)
	{
		AppUtils.setBackground((View) lineButton, on ? getResources().getDrawable(R.drawable.mab_bg_green) : null);
		if(on)
		{
			setTextMode(false);
			setCircleTool(false);
			setRectangleTool(false);
			setPerpLineTool(false);
		}
		drawingView.setLineMode(on);
	}

	/**
	 * Dispatches on the view id. Every button registered in bindListeners ends up here, and all
	 * twelve palette ids share one branch that delegates to selectPaintColor.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if(id == R.id.ib_ma_paint_color_1
				|| id == R.id.ib_ma_paint_color_2
				|| id == R.id.ib_ma_paint_color_3
				|| id == R.id.ib_ma_paint_color_4
				|| id == R.id.ib_ma_paint_color_5
				|| id == R.id.ib_ma_paint_color_6
				|| id == R.id.ib_ma_paint_color_7
				|| id == R.id.ib_ma_paint_color_8
				|| id == R.id.ib_ma_paint_color_9
				|| id == R.id.ib_ma_paint_color_10
				|| id == R.id.ib_ma_paint_color_11
				|| id == R.id.ib_ma_paint_color_12)
		{
			selectPaintColor(v);
		}
			
		// check for blur tap
		else if(id == R.id.ib_ma_draw_blur_effect)
		{
			// Blur works as a toggle. If the active filter is the stored blur instance, it is
			// removed; otherwise a chooser dialog offers four styles, each applied with
			// MabDrawingView.defaultBlurRadius.
			if(activeMaskFilter != null && activeMaskFilter.equals(blurFilter)) //remove
				applyBlur(null, 0);

			else //show options
			{				
				// Only the emboss button's highlight is reset here; the emboss filter itself stays
				// active until a blur style is chosen and applyBlur replaces it.
				if(activeMaskFilter != null && activeMaskFilter.equals(embossFilter))
					AppUtils.setBackground((View) embossButton, getResources().getDrawable(R.drawable.mab_btn_trans_bg_selector)); //deactivate emboss

				final Dialog blurPicker = new Dialog(getActivity());
				blurPicker.setTitle("Blur type");
				blurPicker.setContentView(R.layout.mab_doodle_blur_chooser);
				Button normalButton = (Button) blurPicker.findViewById(R.id.btn_ma_blur_type_normal);
				normalButton.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						applyBlur(Blur.NORMAL, MabDrawingView.defaultBlurRadius);
						blurPicker.dismiss();
					}
				});

				Button innerButton = (Button) blurPicker.findViewById(R.id.btn_ma_blur_type_inner);
				innerButton.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						applyBlur(Blur.INNER, MabDrawingView.defaultBlurRadius);
						blurPicker.dismiss();
					}
				});

				Button outerButton = (Button) blurPicker.findViewById(R.id.btn_ma_blur_type_outer);
				outerButton.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						applyBlur(Blur.OUTER, MabDrawingView.defaultBlurRadius);
						blurPicker.dismiss();
					}
				});

				Button solidButton = (Button) blurPicker.findViewById(R.id.btn_ma_blur_type_solid);
				solidButton.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						applyBlur(Blur.SOLID, MabDrawingView.defaultBlurRadius);
						blurPicker.dismiss();
					}
				});
				
				// Marks the style applied last (NORMAL before any choice) so the dialog opens with
				// it highlighted.
				normalButton.setSelected(blurType.equals(Blur.NORMAL));
				innerButton.setSelected(blurType.equals(Blur.INNER));
				outerButton.setSelected(blurType.equals(Blur.OUTER));
				solidButton.setSelected(blurType.equals(Blur.SOLID));
				
				blurPicker.show();
			}
		}

		else if(id == R.id.ib_ma_draw_emboss_effect)
		{
			// Emboss toggles the same way without a dialog. Removing it clears both active fields;
			// enabling it first turns blur off through applyBlur(null, 0), which also resets the
			// blur button, and then installs the emboss pair.
			if(activeMaskFilter != null && activeMaskFilter.equals(embossFilter)) //remove
			{
				AppUtils.setBackground((View) embossButton, getResources().getDrawable(R.drawable.mab_btn_trans_bg_selector));
				activeMaskFilter = null;
				activeMaskWrapper = null;
			}
			else
			{
				if(activeMaskFilter != null && activeMaskFilter.equals(blurFilter))
					applyBlur(null, 0); //deactivate blur

				AppUtils.setBackground((View) embossButton, getResources().getDrawable(R.drawable.mab_bg_blue));
				activeMaskWrapper = embossWrapper;
				activeMaskFilter = embossFilter;
			}
			// The view is updated once after either branch, so it receives the pair just chosen,
			// including a null pair when emboss is removed.
			drawingView.setDrawingMaskFilter(activeMaskFilter, activeMaskWrapper);
		}

		else if(id == R.id.ib_ma_draw_line_effect)
		{
			// Each tool button toggles on the drawing view's current mode rather than on a local
			// flag, so the buttons follow the view's state.
			if(drawingView.isLineMode()) //remove
				setLineTool(false);
			else
				setLineTool(true);
		}

		else if(id == R.id.ib_ma_draw_text_effect)
		{
			if(drawingView.isTextMode()) //remove
				setTextMode(false);
			else
				setTextMode(true);
		}

		else if(id == R.id.ib_ma_draw_circle_effect)
		{
			if(drawingView.isCircleMode()) //remove
				setCircleTool(false);
			else
				setCircleTool(true);
		}

		else if(id == R.id.ib_ma_draw_rectangle_effect)
		{
			if(drawingView.isRectangleMode()) //remove
				setRectangleTool(false);
			else
				setRectangleTool(true);
		}

		else if(id == R.id.ib_ma_draw_perp_line_effect)
		{
			if(drawingView.isPerpLineMode()) //remove
				setPerpLineTool(false);
			else
				setPerpLineTool(true);
		}

		// check for color chooser tap
		else if(id == R.id.ib_ma_draw_color_picker)
		{
			pickColor(colorText);
		}

		//draw button clicked
		else if(id == R.id.draw_btn)
		{
			// The colour shown in colorText is reapplied before the dialog opens, so a value typed
			// into that field takes effect; it is resolved through applyPaintColor like a palette
			// tag.
			applyPaintColor(colorText.getText().toString());
			//launch dialog to choose brush size
			final Dialog brushDialog = new Dialog(getActivity());
			// One size layout serves both dialogs. Here each size calls applyBrush(true, size),
			// which turns the eraser off and saves the size as the last brush size.
			brushDialog.setTitle("Brush size");
			brushDialog.setContentView(R.layout.mab_doodle_brush_chooser);
			//listen for clicks on size buttons
			ImageButton effectBtn = (ImageButton) brushDialog.findViewById(R.id.ib_ma_effect_brush);
			effectBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					applyBrush(true, effectSize);
					brushDialog.dismiss();
				}
			});
			ImageButton tinyBtn = (ImageButton) brushDialog.findViewById(R.id.ib_ma_tiny_brush);
			tinyBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					applyBrush(true, tinySize);
					brushDialog.dismiss();
				}
			});
			ImageButton smallBtn = (ImageButton) brushDialog.findViewById(R.id.ib_ma_small_brush);
			smallBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					applyBrush(true, smallSize);
					brushDialog.dismiss();
				}
			});
			ImageButton mediumBtn = (ImageButton) brushDialog.findViewById(R.id.ib_ma_medium_brush);
			mediumBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					applyBrush(true, mediumSize);
					brushDialog.dismiss();
				}
			});
			ImageButton largeBtn = (ImageButton) brushDialog.findViewById(R.id.ib_ma_large_brush);
			largeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					applyBrush(true, largeSize);
					brushDialog.dismiss();
				}
			});
			ImageButton veryLargeBtn = (ImageButton) brushDialog.findViewById(R.id.ib_ma_very_large_brush);
			veryLargeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					applyBrush(true, veryLargeSize);
					brushDialog.dismiss();
				}
			});
			//show the dialog
			brushDialog.show();
		}

		//erase button clicked
		else if(id == R.id.erase_btn)
		{
			// Reuses the brush chooser layout, but each size calls applyBrush(false, size) to
			// switch to erasing. The size is also stored as the last brush size, so a later
			// palette tap draws at the eraser's size.
			final Dialog eraseDialog = new Dialog(getActivity());
			eraseDialog.setTitle("Eraser size:");
			eraseDialog.setContentView(R.layout.mab_doodle_brush_chooser);
			ImageButton effectErase = (ImageButton) eraseDialog.findViewById(R.id.ib_ma_effect_brush);
			effectErase.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					applyBrush(false, effectSize);
					eraseDialog.dismiss();
				}
			});
			//choose from erase sizes
			ImageButton tinyErase = (ImageButton) eraseDialog.findViewById(R.id.ib_ma_tiny_brush);
			tinyErase.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					applyBrush(false, tinySize);
					eraseDialog.dismiss();
				}
			});
			ImageButton smallErase = (ImageButton) eraseDialog.findViewById(R.id.ib_ma_small_brush);
			smallErase.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					applyBrush(false, smallSize);
					eraseDialog.dismiss();
				}
			});
			ImageButton mediumErase = (ImageButton) eraseDialog.findViewById(R.id.ib_ma_medium_brush);
			mediumErase.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					applyBrush(false, mediumSize);
					eraseDialog.dismiss();
				}
			});
			ImageButton largeErase = (ImageButton) eraseDialog.findViewById(R.id.ib_ma_large_brush);
			largeErase.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					applyBrush(false, largeSize);
					eraseDialog.dismiss();
				}
			});
			ImageButton veryLargeErase = (ImageButton) eraseDialog.findViewById(R.id.ib_ma_very_large_brush);
			veryLargeErase.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					applyBrush(false, veryLargeSize);
					eraseDialog.dismiss();
				}
			});
			eraseDialog.show();
		}

		else if(id == R.id.ib_save_to_gallery)
		{
			// Asks for confirmation first. On Yes the view's drawing cache is written as a JPEG at
			// quality 85 to the file from getImageFile and that file is scanned. When the cloud
			// library is enabled, the file-name dialog follows for an upload.
			AlertDialog.Builder doubleborger = new AlertDialog.Builder(getActivity());
			doubleborger.setTitle("Save drawing");
			doubleborger.setMessage("Save drawing to device Gallery?");
			doubleborger.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//save drawing
					drawingView.setDrawingCacheEnabled(true);
					Bitmap bmp = drawingView.getDrawingCache();
					try
					{
						File imgFile = getImageFile();
						FileOutputStream fos = new FileOutputStream(imgFile);
						bmp.compress(CompressFormat.JPEG, 85, fos);
						fos.flush();
						fos.close();
						// The gallery learns of the file through a media scan, as a local save does.
						scanMediaFile(imgFile);
						// While the server library stands in for Drive, the drawing is also
						// uploaded to it under the name the user gives.
						if(AppUtils.isCloudLibraryEnabled(getActivity()))
							showFileNameDialog();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					// The cache is destroyed whether or not the write succeeded, releasing the
					// bitmap captured above.
					drawingView.destroyDrawingCache();
				}
			});
			doubleborger.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			doubleborger.show();
		}

		else if(id == R.id.new_btn)
		{
				//new drawing button clicked
				AlertDialog.Builder mainborger = new AlertDialog.Builder(getActivity());
				// On Yes the current attachment and the canvas are cleared and needsSave is set,
				// so the next bindItem writes a new file instead of overwriting the old URI.
				mainborger.setTitle("New drawing");
				mainborger.setMessage("Start new drawing? Note: You will lose " +
						"the current drawing if it hasn\'t been saved yet");
				mainborger.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearAttachment();
						drawingView.clearCanvas();
						needsSave = true;
						dialog.dismiss();
					}
				});
				mainborger.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				mainborger.show();
		}
	}

	@Override
	public void showBitmap(Bitmap canvasBitmap)
	{
		drawingView.setBitmap(canvasBitmap, true);
	}

	/**
	 * Every button looked up in bindViews gets this fragment as its click listener; the order of
	 * registration does not matter because onClick dispatches on the id.
	 */
	@Override
	public void bindListeners()
	{
		super.bindListeners();
		paintColor12.setOnClickListener(this);
		paintColor11.setOnClickListener(this);
		paintColor10.setOnClickListener(this);
		paintColor9.setOnClickListener(this);
		paintColor8.setOnClickListener(this);
		paintColor7.setOnClickListener(this);
		paintColor6.setOnClickListener(this);
		paintColor5.setOnClickListener(this);
		paintColor3.setOnClickListener(this);
		paintColor2.setOnClickListener(this);
		paintColor1.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		newButton.setOnClickListener(this);
		eraseButton.setOnClickListener(this);
		drawButton.setOnClickListener(this);
		paintColor4.setOnClickListener(this);
		colorPickerButton.setOnClickListener(this);
		blurButton.setOnClickListener(this);
		embossButton.setOnClickListener(this);
		textButton.setOnClickListener(this);
		circleButton.setOnClickListener(this);
		rectangleButton.setOnClickListener(this);
		perpLineButton.setOnClickListener(this);
		lineButton.setOnClickListener(this);
	}
	
	/**
	 * Opens a colour picker seeded with the view's current colour. OK writes the hex string to the
	 * given text view and to the drawing view. The neutral button opens a ColorPaletteDialog
	 * targeted at this fragment with request code 2, and its choice comes back through
	 * onColorSelected.
	 */
	public void pickColor(final TextView colorView)
	{
		int currentColor = drawingView.getColor();
		// Show colour picker
		colorDialog = new ColorPickerDialog(getActivity(), currentColor);
		colorDialog.setAlphaSliderVisible(true);
		colorDialog.setTitle(getResources().getString(R.string.mab_general_select_color));
		colorDialog.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok), new Dialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The picker's ARGB value supplies the hex text, the field background and the
				// paint colour alike, so all three agree.
				int argb = colorDialog.getColor();
				String hexVal = AppUtils.colorToHex(argb);
				AppUtils.showDebugMessage(getActivity(), "Selected Color: " + hexVal);
				colorView.setText(hexVal);
				colorView.setBackgroundColor(colorDialog.getColor());
				drawingView.setPaintColor(hexVal);
			}
		});
		colorDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new Dialog.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Do nothing; the dialog already closes itself on click of either button
			}
		});
		colorDialog.setButton(Dialog.BUTTON_NEUTRAL, getResources().getString(R.string.mab_general_palette_button_caption), new Dialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Show colour palette picker
				final ColorPaletteDialog cpd = new ColorPaletteDialog();
				cpd.setShowsDialog(true);

				Bundle args = new Bundle();
				// Arguments for ColorPaletteDialog; the module and mini-app ids come from the base
				// class fields.
				args.putInt("INITIALVALUE", 0);
				args.putInt("PROPERTYTYPE", -1);
				args.putLong("MODULEID", moduleId);
				args.putInt("PROPERTYLEVEL", -1);
				args.putLong("MINIAPPID", miniAppId);
				cpd.setArguments(args);
				cpd.setTargetFragment(DrawingFragment.this, 2);
				
				FragmentTransaction ft = DrawingFragment.this.getFragmentManager().beginTransaction();
				ft.add(cpd, "ColorPalettePickerDialog");
				ft.commit();
			}
		
		});
		colorDialog.show(); // Must show before changing the icon!
		
		/* Set a nice palette icon */
		Button paletteBtn = colorDialog.getButton(Dialog.BUTTON_NEUTRAL);
		// AlertDialog creates its buttons during show(), so getButton can return null before that;
		// the null check guards the icon step in any case.
		if(paletteBtn != null)
			paletteBtn.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(
									R.drawable.fatcow_palette), null, null, null);
	}

	/**
	 * Colour selection callback
	 * Called after a palette colour is selected in the colour palette dialog
	 */
	@Override
	public void onColorSelected(String hexValue, int requestCode)
	{
		// An empty hex string or an unbound colorText ends the callback before applyPaintColor,
		// which writes into colorText.
		if(hexValue.equals("") || colorText == null)
			return;
		applyPaintColor(hexValue);
	}

	/**
	 * Resolves the string through AppUtils.resolveColor for the current mini app and theme
	 * variant, then converts the result back to hex. The text field and the drawing view therefore
	 * receive the resolved value rather than the raw input.
	 */
	private void applyPaintColor(String hexValue)
	{
		int colorVal = AppUtils.resolveColor(getActivity(), miniAppId, hexValue, AppUtils.themeVariant(themeIndex));
		colorText.setBackgroundColor(colorVal);
		colorText.setText(AppUtils.colorToHex(colorVal));
		drawingView.setPaintColor(AppUtils.colorToHex(colorVal));
	}

	/** Saves or uploads the drawing if it has changed, then updates the item */
	@Override
	void bindItem(ListDatabase listDatabase, long updateId)
	{
		// Either an earlier change or strokes on the canvas count as a change; imageChanged is
		// forced true so the flag is set for super.bindItem below.
		if(imageChanged || drawingView.isDrawingStarted())
		{
			imageChanged = true;
			Bitmap bmp = drawingView.getCanvasBitmap();
			// The name is built with source id 4 and a PNG MIME type, matching getSourceId and the
			// PNG encoding in writeImageFile; only the local write uses it.
			String fileName = buildFileName(4, "image/png");
			
			// A selected URI that DialogUtils recognizes as a drive id is uploaded again under the
			// existing driveId or a generated name; every other case is written locally.
			if(selectedUri != null && DialogUtils.isDriveId(selectedUri.toString()))
				uploadDrawing(null);
			else
				writeImageFile(bmp, fileName);
		}
		// The base update runs after the write; by then writeImageFile has pointed selectedUri at
		// any newly created file.
		super.bindItem(listDatabase, updateId);
	}

	/**
	 * Takes one of two paths, chosen by needsSave: a new PNG in the app files folder that is
	 * registered with the media store and scanned, or an overwrite of the content at selectedUri.
	 * Exceptions are printed, not rethrown.
	 */
	private void writeImageFile(Bitmap bmp, String fileName)
	{
		if(needsSave)
		{
			File appDirectory = new File(AppUtils.getFilesFolder(getActivity()));
			// mkdirs also creates missing parent folders. If opening the stream still fails, fos
			// stays null and the compress step is skipped.
			if(!appDirectory.exists())
				appDirectory.mkdirs();
			String fileLocation = appDirectory.getAbsolutePath() + "/" + fileName;
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(fileLocation);
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			if(fos != null)
			{
				try
				{
					// PNG is lossless, so the quality argument 100 does not change the output.
					bmp.compress(CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			File outputFile = new File(fileLocation);
			//get size of file
			long fileSize = outputFile.length();
			// -1 marks an unknown orientation; it stays -1 only if reading the EXIF data throws.
			int imageOrientation = -1;
			try
			{
				ExifInterface fileExif = new ExifInterface(outputFile.getAbsolutePath());
				// Reads the orientation tag, defaulting to ORIENTATION_NORMAL, sets the same value
				// back and reads it again; AppUtils.exifOrientationToDegrees turns the result into
				// degrees.
				fileExif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.valueOf(fileExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)).toString());
				int orientation = fileExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				imageOrientation = AppUtils.exifOrientationToDegrees(orientation);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

			//add file path to MediaStore
			// From Android 10 the media store takes no file path (_data) from an app.
			if(!MMManageAttachments.skipMediaStore && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			{
				// The initial capacity matches the seven values put below.
				ContentValues contentValues = new ContentValues(7);
				contentValues.put(MediaStore.Images.Media.TITLE, fileName);
				contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
				contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
				contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
				// Fallback when the EXIF read failed: 90 degrees if the device is currently in
				// portrait, otherwise 0.
				if(imageOrientation == -1)
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
						imageOrientation = 90;
					else
						imageOrientation = 0;
				contentValues.put(MediaStore.Images.Media.ORIENTATION, imageOrientation);
				contentValues.put(MediaStore.Images.Media.DATA, fileLocation);
				contentValues.put(MediaStore.MediaColumns.SIZE, fileSize);
				
				getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			}
			// The file is scanned on every Android version, including Q and later, where the
			// media-store insert above is skipped.
			scanMediaFile(outputFile);
			// Records the new file as the item's selected URI for the base bindItem and later
			// saves.
			selectedUri = Uri.parse("file://"+fileLocation);
		}
		else
		{
			OutputStream fos;
			try
			{
				// Overwrites the existing content through the content resolver, which opens both
				// file and content URIs; a null stream skips the write.
				fos = getActivity().getContentResolver().openOutputStream(selectedUri);
				if(fos != null)
				{
									
					try
					{
						bmp.compress(CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();
						//scan updated file
						scanMediaFile(new File(selectedUri.getPath()));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			catch(FileNotFoundException e1)
			{
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Strokes on the canvas count as unsaved even when the base class reports none; uploadDrawing
	 * and clearFields reset the drawing-started flag.
	 */
	@Override
	public boolean hasUnsavedChanges()
	{
		return super.hasUnsavedChanges() || drawingView.isDrawingStarted();
	}
	
	/**
	 * needsSave is true for an item with no selected URI or with a changed one, so those get a new
	 * file; an item that already points at an unchanged image is overwritten in place. Example:
	 * reopening a saved drawing gives changedUri null and selectedUri set, so needsSave is false.
	 */
	@Override
	void populateFields(ListDatabase listDatabase, Bundle defaultArgs)
	{
		super.populateFields(listDatabase, defaultArgs);
		needsSave = changedUri != null || selectedUri == null;
	}

	/**
	 * An empty driveId means no name has been chosen yet, so a generated name with source id 4 and
	 * PNG type is shown instead.
	 */
	@Override
	String getTitle2()
	{
		return this.driveId.equals("") ? buildFileName(4, "image/png") : this.driveId;
	}

	@Override
	public void onHostResume()
	{
		super.onHostResume();
	}

	@Override
	public void onHostPause()
	{
		super.onHostPause();
	}
	

	/**
	 * Request code 101 sends the chosen colour string to the canvas background rather than to the
	 * paint; all other codes are left to the base class.
	 */
	@Override
	public void onResult(int requestCode, String fieldName)
	{
		super.onResult(requestCode, fieldName);
		if(requestCode == 101)
		{
			// Apply the chosen colour to the canvas background
			drawingView.setCanvasColor(AppUtils.resolveColor(appContext, miniAppId, fieldName, AppUtils.themeVariant(themeIndex)));
		}
	}

	@Override
	LinearLayout getCloudContainer()
	{
		return uploadProgressContainer;
	}

	/**
	 * When visible is true, the upload container is shown and the progress bar and palette
	 * scroller are hidden; false reverses all three.
	 */
	@Override
	void setCloudVisible(boolean visible)
	{
		uploadProgressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		progressBar.setVisibility(visible ? View.GONE : View.VISIBLE);
		paletteScroll.setVisibility(visible ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Picks the upload title in this order: the given title, then the current driveId, then a
	 * newly generated name, which is also stored as driveId so later saves reuse it. The task
	 * receives the drive id parsed from selectedUri (null when there is none) and the current
	 * canvas bitmap. Example: with title null and driveId empty, the name comes from
	 * createFileName with source 4 and PNG type.
	 */
	public void uploadDrawing(String title)
	{
		AppUtils.showMessage(AppContextProvider.getAppContext(), "uploading... please wait");
		String driveTitle = title; 
		if(driveTitle == null)
			if(!driveId.equals(""))
				driveTitle = driveId;
			else //upload default name
			{
				driveTitle = MabActivityAttachments.createFileName("", 4, "image/png");
				this.driveId = driveTitle;
			}
		UploadBitmapTask uploadTask = new UploadBitmapTask(this, 4, appContext, selectedUri == null ? null : AppUtils.getDriveIdFromUri(selectedUri.toString()), driveTitle, drawingView.getCanvasBitmap(), null, "image/png", miniAppId);
		uploadTask.execute();
		setDisplayName(driveTitle);
		// The started flag is cleared right after execute, so hasUnsavedChanges stops reporting
		// these strokes without waiting for onUploaded.
		drawingView.setDrawingStarted(false);
	}
	
	/**
	 * Looks the dialog up by its tag in the child fragment manager first, so repeated calls add
	 * only one FileNameDialog; its text starts from driveId.
	 */
	@Override
	public void showFileNameDialog()
	{
		super.showFileNameDialog();
		FragmentManager fm = getChildFragmentManager();
		FileNameDialog fileNameDialog = findFileNameDialog(fm);
		if(fileNameDialog == null)
		{
			fileNameDialog = new FileNameDialog(this, this.driveId);
			fm.beginTransaction().add(fileNameDialog, "FILENAMETAG").commit();
		}
	}
	
    /**
     * Rebuilds selectedUri from the drive-id prefix resource and the returned image id, then
     * stores filehash as driveId and as the list item's title. It calls the base bindItem
     * directly, skipping this class's override, whose changed-image branch would write or upload
     * the drawing again.
     */
    @Override
    public void onUploaded(int sourceId, String description, String imageId, String driveId, String filehash)
    {
    	AppUtils.showMessage(AppContextProvider.getAppContext(), "Drawing " + filehash + " uploaded");
    	this.selectedUri = Uri.parse(AppContextProvider.getAppContext().getResources().getString(R.string.google_driveid_prefix)+imageId);
		this.selectedPath = AppUtils.toFilePath(selectedUri.toString());			
    	ListDatabase listDatabase = new ListDatabase(AppContextProvider.getAppContext());
	    // The database opened here is closed at the end, after the base bindItem has used it.
	    AppUtils.openDatabase(listDatabase, null, null);
	    this.driveId = filehash;
	    listDatabase.setListItemTitle((int)itemId, filehash);
	    imageChanged = true;
    	super.bindItem(listDatabase, itemId);
    	listDatabase.closeDatabase();
    }

	private FileNameDialog findFileNameDialog(FragmentManager fm)
	{
		return (FileNameDialog) fm.findFragmentByTag("FILENAMETAG");
	}

	/**
	 * The entered name becomes driveId before the dialog is removed, and the upload then starts
	 * with it as the title.
	 */
	@Override
	public void onFileNameEntered(String fileName)
	{
		this.driveId = fileName;
		clearSelection();
		uploadDrawing(fileName);
	}

	@Override
	public void onFileNameCancelled()
	{
		clearSelection();
	}
	
	/**
	 * Removes the file-name dialog if it is still attached. Confirm, cancel and dismiss all call
	 * this, so a later showFileNameDialog creates a fresh dialog.
	 */
	private void clearSelection()
	{
		FragmentManager fm = getChildFragmentManager();
		FileNameDialog fnd = findFileNameDialog(fm);
		if(fnd != null)
			fm.beginTransaction().remove(fnd).commit();
	}
	
	@Override
	public void onDismiss()
	{
		clearSelection();
		super.onDismiss();
	}
	
	/**
	 * For properties 102 and 103 with multiline set, the mini app's palette colours are written to
	 * the paint buttons, starting at position 5. Each button gets the resolved colour as its
	 * background and the raw colour string as its tag, which selectPaintColor later passes to
	 * applyPaintColor. Example: a three-entry palette fills buttons 5, 6 and 7 and leaves the
	 * others unchanged.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onFlagResult(int selectedProperty, boolean multiline)
	{
		super.onFlagResult(selectedProperty, multiline);
		
		switch(selectedProperty)
		{
		case 102:
		case 103:
	    	if(multiline)
	    	{
		        int pi = 5;
				for(String color : AppUtils.getPaletteColors(getActivity(), miniAppId))
				{
					ImageButton iv = getPaintButton(pi);
					final int paletteColor;
					
					if(!multiline)
					{
						switch(pi)
						{
						case 5:
							paletteColor = getResources().getColor(R.color.mab_draw_default_palette5_color);
							break;
						case 6:
							paletteColor = getResources().getColor(R.color.mab_draw_default_palette6_color);
							break;
						case 7:
							paletteColor = getResources().getColor(R.color.mab_draw_default_palette7_color);
							break;
						case 8:
							paletteColor = getResources().getColor(R.color.mab_draw_default_palette8_color);
							break;
						case 9:
							paletteColor = getResources().getColor(R.color.mab_draw_default_palette9_color);
							break;
						case 10:
							paletteColor = getResources().getColor(R.color.mab_draw_default_palette10_color);
							break;
						case 11:
							paletteColor = getResources().getColor(R.color.mab_draw_default_palette11_color);
							break;
						case 12:
							paletteColor = getResources().getColor(R.color.mab_draw_default_palette12_color);
							break;
						default:
							paletteColor = 0;
							break;
						}
						iv.setTag(AppUtils.colorToHex(paletteColor));
					}
					else
					{
						paletteColor = AppUtils.resolveColor(getActivity(), miniAppId, color, AppUtils.themeVariant(themeIndex));
						iv.setTag(color);

					}
					iv.setBackgroundColor(paletteColor);
					++pi;
				}
	    	}
	    	break;
		}
	}

	/**
	 * Hides the drawing and colour toolbars in addition to the base toolbar.
	 */
	@Override
	public void hideToolbar()
	{
		super.hideToolbar();
		drawingToolbar.setVisibility(View.GONE);
		colorToolbar.setVisibility(View.GONE);
	}

	/**
	 * Clears the canvas and the drawing-started flag and sets needsSave, so a later save of this
	 * item creates a new file rather than overwriting the old URI.
	 */
	@Override
	public void clearFields()
	{
		super.clearFields();
		needsSave = true;
		drawingView.clearCanvas();
		drawingView.setDrawingStarted(false);
	}

	/**
	 * A successful result for request 1002 marks the drawing as started, so hasUnsavedChanges and
	 * bindItem treat the canvas as changed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK && requestCode == 1002)
			drawingView.setDrawingStarted(true);
	}
	
	/**
	 * The same source id 4 is passed to buildFileName, createFileName and UploadBitmapTask in this
	 * class.
	 */
	@Override
	int getSourceId()
	{
		return 4;
	}

	@Override
	public int getThumbSize()
	{
		return -1;
	}

	@Override
	public boolean canAutoSelect()
	{
		return false;
	}
}
