/*
 * Custom Android view that lets the user paint freehand strokes, straight or axis-snapped lines,
 * text, circles and rectangles onto an off-screen bitmap, and undo or redo those steps. Touches
 * arrive in onTouchEvent and build a Path in view coordinates. On release the path is shifted by
 * the centring offsets and committed to drawCanvas, which wraps canvasBitmap, and onDraw shows the
 * bitmap with the live path on top. Each committed step is recorded as a DrawAction in
 * doneActions; undo restores the snapshot that saveState stored in AppPrefs and replays the
 * remaining actions, while redo draws the most recently undone one again. Text and shape steps go
 * through AlertDialogs, and the shape dialog embeds a second MabDrawingView in preview mode that
 * draws a centred sample instead of accepting touches.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.catalistapp.mab.R;

import java.util.ArrayList;

public class MabDrawingView extends View {

    /**
     * Background colour: fills new bitmaps in createBitmap and becomes the eraser's paint colour.
     * When its alpha is 0, erasing also switches to a CLEAR transfer mode.
     */
    private int canvasColor;

    /**
     * History stacks: doneActions holds committed steps oldest first and is replayed by undo;
     * undoneActions holds steps taken off by undo, newest last, for redo.
     */
    private ArrayList<DrawAction> doneActions = new ArrayList<DrawAction>();
    private ArrayList<DrawAction> undoneActions = new ArrayList<DrawAction>();

    /**
     * Stroke of the current gesture, in view coordinates until ACTION_UP shifts it; replaced by a
     * fresh Path after each commit so recorded actions keep their own.
     */
    private Path path;
    private Paint bitmapPaint;
    private Bitmap canvasBitmap;

    /**
     * Mask filter set from outside through setDrawingMaskFilter; maskSpec is the description kept
     * with each recorded path so the filter can be rebuilt on replay.
     */
    private MaskFilter maskFilter;
    private MaskFilterSpec maskSpec;

    /**
     * Text typed in the text dialog, kept after both Cancel and OK so the next dialog opens with
     * it; cleared when text mode is turned off.
     */
    private String pendingText = "";
    /**
     * Spinner position of the last accepted text size; unsetValue (-1) makes the dialog open at
     * position 3.
     */
    private int textSizeIndex = unsetValue;

    private static int unsetValue = -1;
    /**
     * Starting shape sizes and stroke width, in pixels.
     */
    private static float defaultCircleRadius = 50;
    private static float defaultRectWidth = 50;
    private static float defaultRectHeight = 50;
    private static float defaultStrokeWidth = 2;

    /**
     * Effect codes stored in effectMode and chosen by the shape dialog's effect radio group.
     */
    private static int EFFECT_NONE = 1;
    private static int EFFECT_SHADOW = 2;
    private static int EFFECT_EMBOSS = 3;
    private static int EFFECT_BLUR_NORMAL = 4;
    private static int EFFECT_BLUR_INNER = 5;
    private static int EFFECT_BLUR_OUTER = 6;
    private static int EFFECT_BLUR_SOLID = 7;

    /**
     * Current drawing colour as ARGB; text and shape paints copy drawPaint's colour when they are
     * made.
     */
    private int color = 0xff660000;
    private boolean erasing = false;

    /**
     * The text or shape dialog currently shown, closed when the view is detached.
     */
    private AlertDialog dialog;
    /**
     * Set when anything is committed or the canvas is reset; only reported through
     * isDrawingStarted.
     */
    private boolean drawingStarted = false;
    private boolean textMode = false;
    /**
     * Offset of the bitmap's top-left corner inside the view, recomputed in setXYOffsets;
     * subtracting it maps a touch into bitmap coordinates.
     */
    private int xOffset = 0;
    private int yOffset = 0;
    /** x where press occurred */
    private float downX = 0;
    /** y where press occurred */
    private float downY = 0;
    /** x where press ended */
    private float upX = 0;
    /** y where press ended */
    private float upY = 0;

    /**
     * Shape tool flags; when either is set and text mode is off, releasing a touch opens the shape
     * dialog instead of committing the stroke.
     */
    private boolean circleMode = false;
    private boolean rectangleMode = false;
    /**
     * Set on the preview view inside the shape dialog; while set, ACTION_UP commits nothing.
     */
    private boolean inShapeDesignMode = false;

    /**
     * Line tools: lineMode replaces the gesture with one straight segment from press to release,
     * and perpLineMode also snaps that segment to horizontal or vertical.
     */
    private boolean lineMode = false;
    private boolean perpLineMode = false;

    /**
     * Shape sizes in pixels, edited by the shape dialog's seek bars and handed to the preview view
     * through setCircleRadius and setRectangleSize.
     */
    private float circleRadius = defaultCircleRadius;
    private float rectangleWidth = defaultRectWidth;
    private float rectangleHeight = defaultRectHeight;

    /**
     * When set, touches are swallowed and onSizeChanged draws the current circle or rectangle
     * centred in the view. saveState also skips the shared snapshot, so a preview cannot overwrite
     * the main view's undo base.
     */
    private boolean previewMode = false;

    /**
     * Shape dialog settings that persist between dialogs: paintStyle null makes the dialog start
     * with Fill checked, and effectMode holds one of the EFFECT codes.
     */
    protected Paint.Style paintStyle = null;
    protected float strokeWidth = defaultStrokeWidth;
    protected float effectMode = EFFECT_NONE;
    public static float defaultBlurRadius = 8;

    /**
     * Mask filter built for the selected effect in the shape dialog and applied to its preview
     * paint.
     */
    private MaskFilter activeMaskFilter = null;

    /**
     * Canvas over canvasBitmap that all committed drawing goes to; null until the view first gets
     * a size or a bitmap is set on a measured view.
     */
    private Canvas drawCanvas;

    private Paint drawPaint;

    /**
     * Stroke width in pixels of drawPaint; lastBrushSize is only stored and returned for callers.
     */
    private float brushSize;
    private float lastBrushSize;

    /**
     * Starts with a white background; the bitmap itself is not made until onSizeChanged reports a
     * size.
     */
    public MabDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.canvasColor = this.getResources().getColor(R.color.white);
        init();
    }

    /**
     * Replaces drawPaint with a new round-capped stroke paint in the current color and brushSize,
     * with a mask filter built from spec. Because it creates a new Paint instead of editing the
     * old one, a path action that already holds the old paint keeps its settings.
     */
    private void initPaint(MaskFilterSpec spec) {
        drawPaint = new Paint();
        drawPaint.setColor(color);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(brushSize);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setMaskFilter(MaskFilterSpec.create(spec));
    }

    private void init(){
        // The integer resource is used as a pixel width as is; only setBrushSize converts from dp.
        brushSize = getResources().getInteger(R.integer.mab_doodle_medium_size);
        lastBrushSize = brushSize;
        path = new Path();    
        initPaint(null);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);    
    }

    @Override    
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps an existing, unrecycled bitmap, such as one passed to setBitmap before layout, by
        // passing it through DialogUtils.scaleBitmapToFit with the new height and width. Otherwise
        // it makes a blank one, which stays null if either size is 0.
        if ((canvasBitmap != null) && (canvasBitmap.isRecycled() == false)) {
            canvasBitmap = DialogUtils.scaleBitmapToFit(canvasBitmap,h,w,true);
        } else {
            createBitmap(w, h);
        }
        if (canvasBitmap != null) {
            // Order matters: the canvas must exist before saveState snapshots the bitmap as the
            // undo base and before the preview shape below is drawn onto it.
            setDrawCanvas(new Canvas(canvasBitmap));     
            saveState();
            setXYOffsets(drawCanvas);
            // A preview view draws its shape centred: with w 200 and rectangleWidth 50 the
            // rectangle spans x 75 to 125.
            if (isPreviewMode()) {
                if (circleMode) {
                    drawCircle(w / 2, h / 2, circleRadius, drawPaint);
                } else if (rectangleMode) {
                    drawRect((w - rectangleWidth) / 2, (h - rectangleHeight) / 2, ((w - rectangleWidth) / 2) + rectangleWidth, ((h - rectangleHeight) / 2) + rectangleHeight, drawPaint);
                }
            }
        }
    }

    /**
     * Makes a mutable ARGB bitmap filled with canvasColor; a zero or negative size is ignored and
     * the previous bitmap, if any, stays in place.
     */
    private void createBitmap(int w, int h) {
        if ((w > 0) && (h > 0)) {
            canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvasBitmap.eraseColor(this.canvasColor);
        }
    }

    /**
     * Stores a mutable copy of the bitmap in AppPrefs as the base image that undo restores before
     * replaying doneActions; preview views skip this.
     */
    private void saveState() {
        if (!this.isPreviewMode()) {
            AppPrefs.getInstance().setPlaceholderBitmap(canvasBitmap.copy(Bitmap.Config.ARGB_8888, true));
        }
    }

    private void setXYOffsets(Canvas canvas) {
        // The bitmap is centred when it is smaller than the view. For example, a 400-wide view
        // with a 300-wide bitmap gives xOffset 50. The same offsets are later used to map touches
        // back into bitmap coordinates.
        xOffset = (getWidth() - canvasBitmap.getWidth()) / 2;
        yOffset = (getHeight() - canvasBitmap.getHeight()) / 2;
    }

    @Override    
    protected void onDraw(Canvas canvas) {

        if (canvasBitmap != null) {
            // Offsets are refreshed on every frame because the view size can change without a new
            // bitmap. The live path is drawn unshifted in view coordinates so it follows the
            // finger; it only becomes bitmap content at ACTION_UP.
            setXYOffsets(canvas);
            canvas.drawBitmap(canvasBitmap, xOffset, yOffset, bitmapPaint);
            canvas.drawPath(path, drawPaint);
        }

    }    

    /**
     * Builds the current path from DOWN and MOVE events and on UP commits it or opens a dialog. On
     * UP the order is: shape design mode commits nothing, then text mode, then circle or
     * rectangle, else a path or line. Returns true for the three handled actions so the view keeps
     * receiving the gesture.
     */
    @Override    
    public boolean onTouchEvent(MotionEvent event) {

        AlertDialog.Builder builder;

        // A preview only displays its sample shape, so every touch is consumed without drawing.
        if (this.isPreviewMode()) {
            return true;
        }

        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction()){

        case MotionEvent.ACTION_DOWN:
            path.moveTo(touchX, touchY);
            // The press point is kept for the line tools, which ignore the moves in between.
            downX = touchX;
            downY = touchY;
            break;
        case MotionEvent.ACTION_MOVE:
            path.lineTo(touchX, touchY);
            break;
        case MotionEvent.ACTION_UP:
            upX = touchX;
            upY = touchY;
            if (!this.isInShapeDesignMode()) {
                path.lineTo(touchX, touchY);
                // Shifts the finished stroke from view to bitmap coordinates before anything is
                // drawn onto drawCanvas.
                path.offset(-xOffset,-yOffset, null);
                if (textMode) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    final View layout = inflater.inflate(R.layout.mab_draw_text_entry, null);
                    builder = new AlertDialog.Builder(getContext());
                    builder.setView(layout);
                    builder.setTitle(getResources().getString(R.string.mab_general_add_text_dialog_title));
                    // Buttons get null listeners here and real ones after show(). Handlers set
                    // through getButton replace the default close, so the dialog stays open until
                    // dismiss is called, as when the text does not fit.
                    builder.setPositiveButton(getResources().getString(R.string.general_ok), null);
                    builder.setNegativeButton(getResources().getString(R.string.general_cancel), null);
                    dialog = builder.show();
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    // Text anchor in bitmap coordinates: the release point becomes the left end of
                    // the baseline.
                    final float textX = touchX-xOffset;
                    final float textY = touchY-yOffset;
                    final EditText textField = (EditText)layout.findViewById(R.id.et_mab_draw_text);
                    final Spinner sizeSpinner = (Spinner)layout.findViewById(R.id.sp_ma_draw_text_size_chooser);
                    // Reopens at the last accepted size, or at position 3 before any text has been
                    // placed.
                    sizeSpinner.setSelection((textSizeIndex==unsetValue)?3:textSizeIndex);
                    sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                long id) {
                            // Reapplies the adjust-nothing input mode after each size choice, so
                            // the window is not resized around the keyboard.
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        }
                        public void onNothingSelected(AdapterView<?> parent) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        }
                    });
                    textField.setText(pendingText);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new OnClickListener() {

                        public void onClick(View v) {
                            // Cancel keeps the typed text in pendingText for the next dialog,
                            // hides the keyboard and closes.
                            pendingText = textField.getText().toString();
                            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
                            dialog.dismiss();
                        }
                    });
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {

                        public void onClick(View v) {
                            pendingText = textField.getText().toString();
                            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            textPaint.setColor(drawPaint.getColor());
                            textSizeIndex = sizeSpinner.getSelectedItemPosition();
                            // Each spinner item is a number read as a size in sp and converted to
                            // pixels for this display; an item that is not an integer would throw
                            // NumberFormatException.
                            textPaint.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(sizeSpinner.getSelectedItem().toString()), getResources().getDisplayMetrics()));
                            textPaint.setShadowLayer(2, 4, 4, getResources().getColor(R.color.mab_default_text_shadow_color));
                            Rect bounds = new Rect();
                            textPaint.getTextBounds(textField.getText( ).toString(), 0, textField.getText().toString().length(), bounds);
                            // Rejects text whose box would pass the view's right edge or rise
                            // above the top, and keeps the dialog open. For example, textX 300
                            // with a 150-pixel-wide string in a 400-pixel view gives 450 > 400, so
                            // a toast is shown and nothing is drawn.
                            if (((textX+bounds.width()) > getWidth()) || ((textY-bounds.height()) < 0)) {
                                DialogUtils.showShortToast(getContext(), "Won't fit - try different position or reduce size");
                            } else {
                                drawCanvas.drawText(textField.getText( ).toString(), textX, textY, textPaint);
                                // The text is drawn at once and recorded with its own paint so
                                // undo can replay it.
                                doneActions.add(new DrawAction(textPaint, textField.getText().toString(), textX, textY));
                                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
                                dialog.dismiss();
                            }
                        }
                    });

                } else if ((circleMode) || (rectangleMode)) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    final View layout = inflater.inflate(R.layout.mab_draw_circle_entry, null);
                    builder = new AlertDialog.Builder(getContext());
                    builder.setView(layout);
                    builder.setTitle(getResources().getString((circleMode)?R.string.mab_doodle_circle_dialog_title:R.string.mab_doodle_rectangle_dialog_title));
                    builder.setPositiveButton(getResources().getString(R.string.general_ok), null);
                    builder.setNegativeButton(getResources().getString(R.string.general_cancel), null);
                    // Shape centre in bitmap coordinates, captured now because the OK handler runs
                    // later.
                    final float scaledX = touchX-xOffset;
                    final float scaledY = touchY-yOffset;
                    final SeekBar sbShapeWidth = (SeekBar)layout.findViewById(R.id.sb_ma_draw_shape_width);
                    final SeekBar sbShapeHeight = (SeekBar)layout.findViewById(R.id.sb_ma_draw_shape_height);
                    final LinearLayout llShapeHeight = (LinearLayout)layout.findViewById(R.id.ll_ma_draw_shape_height);
                    final SeekBar sbShapeThickness = (SeekBar)layout.findViewById(R.id.sb_ma_draw_shape_thickness);
                    // The dialog holds its own MabDrawingView; it is told the shape kind and put
                    // in shape design mode so touches on it commit nothing.
                    final MabDrawingView mdvPreview = (MabDrawingView)layout.findViewById(R.id.dv_ma_draw_shape_preview);
                    final RadioGroup rgStyle = (RadioGroup)layout.findViewById(R.id.rg_ma_draw_shape_style);
                    final RadioButton rbFill =  (RadioButton)layout.findViewById(R.id.rb_ma_draw_shape_fill);
                    final RadioButton rbStroke =  (RadioButton)layout.findViewById(R.id.rb_ma_draw_shape_stroke);
                    final RadioGroup rgEffect = (RadioGroup)layout.findViewById(R.id.rg_ma_draw_shape_effect);
                    final RadioButton rbNone = (RadioButton)layout.findViewById(R.id.rb_ma_draw_shape_no_effect);
                    final RadioButton rbShadow = (RadioButton)layout.findViewById(R.id.rb_ma_draw_shape_shadow);
                    final RadioButton rbBlurNormal = (RadioButton)layout.findViewById(R.id.rb_ma_draw_shape_blur_normal);
                    final RadioButton rbBlurInner = (RadioButton)layout.findViewById(R.id.rb_ma_draw_shape_blur_inner);
                    final RadioButton rbBlurOuter = (RadioButton)layout.findViewById(R.id.rb_ma_draw_shape_blur_outer);
                    final RadioButton rbBlurSolid = (RadioButton)layout.findViewById(R.id.rb_ma_draw_shape_blur_solid);
                    final RadioButton rbEmboss = (RadioButton)layout.findViewById(R.id.rb_ma_draw_shape_emboss);
                    // Shown before the rest of the setup because getButton below only returns
                    // buttons once the dialog has been shown.
                    dialog = builder.show();
                    mdvPreview.setRectangleMode(this.rectangleMode);
                    mdvPreview.setCircleMode(this.circleMode);
                    mdvPreview.setInShapeDesignMode(true);
                    // The height row is shown only for rectangles; for circles the width bar sets
                    // the diameter.
                    llShapeHeight.setVisibility((this.rectangleMode?View.VISIBLE:View.GONE));
                    final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    previewPaint.setColor(drawPaint.getColor());
                    previewPaint.setAntiAlias(true);
                    // Restores the style from the previous dialog. With no earlier choice, Fill is
                    // checked and the paint keeps its default style, which for a new Paint is
                    // FILL.
                    if (this.paintStyle != null) {
                        if (this.paintStyle.equals(Paint.Style.FILL)) {
                            rbFill.setChecked(true);
                        } else if (this.paintStyle.equals(Paint.Style.STROKE)) {
                            rbStroke.setChecked(true);
                        }
                        previewPaint.setStyle(this.paintStyle);
                    } else {
                        rbFill.setChecked(true);
                    }
                    // Restores the effect radio button and its mask filter; shadow uses a shadow
                    // layer instead of a mask, so its filter is null.
                    if (this.effectMode == EFFECT_NONE) {
                        rbNone.setChecked(true);
                        activeMaskFilter = null;
                    } else if (this.effectMode == EFFECT_SHADOW) {
                        rbShadow.setChecked(true);
                        activeMaskFilter = null;
                    } else if (this.effectMode == EFFECT_BLUR_NORMAL) {
                        rbBlurNormal.setChecked(true);
                        activeMaskFilter =  new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
                    } else if (this.effectMode == EFFECT_BLUR_INNER) {
                        rbBlurInner.setChecked(true);
                        activeMaskFilter =  new BlurMaskFilter(8, BlurMaskFilter.Blur.INNER);
                    } else if (this.effectMode == EFFECT_BLUR_OUTER) {
                        rbBlurOuter.setChecked(true);
                        activeMaskFilter =  new BlurMaskFilter(8, BlurMaskFilter.Blur.OUTER);
                    } else if (this.effectMode == EFFECT_BLUR_SOLID) {
                        rbBlurSolid.setChecked(true);
                        activeMaskFilter =  new BlurMaskFilter(8, BlurMaskFilter.Blur.SOLID);
                    } else if (this.effectMode == EFFECT_EMBOSS) {
                        rbEmboss.setChecked(true);
                        activeMaskFilter  = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f );
                    }
                    if (this.effectMode == EFFECT_SHADOW) {
                        previewPaint.setShadowLayer(2, 4, 4, getResources().getColor(R.color.mab_default_text_shadow_color));
                    } else {
                        previewPaint.setShadowLayer(0, 0, 0, 0);
                    }
                    previewPaint.setMaskFilter(activeMaskFilter);
                    // Effect changes update effectMode and activeMaskFilter, apply them to the
                    // preview paint and redraw the preview. These fields outlive the dialog, so
                    // the next dialog opens with the same effect.
                    rgEffect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (checkedId == R.id.rb_ma_draw_shape_no_effect) {
                                effectMode = EFFECT_NONE;
                                activeMaskFilter = null;
                            } else if (checkedId == R.id.rb_ma_draw_shape_shadow) {
                                effectMode = EFFECT_SHADOW;
                                activeMaskFilter = null;
                            } else if (checkedId == R.id.rb_ma_draw_shape_emboss) {
                                effectMode = EFFECT_EMBOSS;
                                activeMaskFilter  = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f );
                            } else if (checkedId == R.id.rb_ma_draw_shape_blur_normal) {
                                effectMode = EFFECT_BLUR_NORMAL;
                                activeMaskFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
                            } else if (checkedId == R.id.rb_ma_draw_shape_blur_inner) {
                                activeMaskFilter =  new BlurMaskFilter(8, BlurMaskFilter.Blur.INNER);
                                effectMode = EFFECT_BLUR_INNER;
                            } else if (checkedId == R.id.rb_ma_draw_shape_blur_outer) {
                                effectMode = EFFECT_BLUR_OUTER;
                                activeMaskFilter =  new BlurMaskFilter(8, BlurMaskFilter.Blur.OUTER);
                            } else if (checkedId == R.id.rb_ma_draw_shape_blur_solid) {
                                activeMaskFilter =  new BlurMaskFilter(8, BlurMaskFilter.Blur.SOLID);
                                effectMode = EFFECT_BLUR_SOLID;
                            }
                            if (effectMode == EFFECT_SHADOW) {
                                previewPaint.setShadowLayer(2, 4, 4, getResources().getColor(R.color.mab_default_text_shadow_color));
                            } else {
                                previewPaint.setShadowLayer(0, 0, 0, 0);
                            }
                            previewPaint.setMaskFilter(activeMaskFilter);
                            if (circleMode) {
                                drawCirclePreview(mdvPreview, previewPaint);
                            } else if (rectangleMode) {
                                drawRectanglePreview(mdvPreview, previewPaint);
                            }
                        }
                    });
                    // Style changes also reapply strokeWidth, which only shows once the style is
                    // STROKE.
                    rgStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (checkedId == R.id.rb_ma_draw_shape_stroke) {
                                paintStyle = Paint.Style.STROKE;
                            } else if (checkedId == R.id.rb_ma_draw_shape_fill) {
                                paintStyle = Paint.Style.FILL;
                            }
                            previewPaint.setStyle(paintStyle);
                            previewPaint.setStrokeWidth(strokeWidth);
                            if (circleMode) {
                                drawCirclePreview(mdvPreview, previewPaint);
                            } else if (rectangleMode) {
                                drawRectanglePreview(mdvPreview, previewPaint);
                            }
                        }
                    });
                    // Thickness sets strokeWidth, which is kept across dialogs.
                    sbShapeThickness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser) {
                            strokeWidth = progress;
                            previewPaint.setStrokeWidth(strokeWidth);
                            // The preview has no canvas until it has been measured, so hand it the settings to draw itself
                            if (mdvPreview.drawCanvas==null) {
                                mdvPreview.setPreviewMode(true);
                                if (circleMode) {
                                    mdvPreview.setCircleRadius(circleRadius);
                                } else if (rectangleMode) {
                                    mdvPreview.setRectangleSize(rectangleWidth, rectangleHeight);
                                }
                                // The preview view keeps a reference to previewPaint, so later
                                // changes to it also reach the preview.
                                mdvPreview.setDrawPaint(previewPaint);
                            } else {
                                if (circleMode) {
                                    drawCirclePreview(mdvPreview, previewPaint);
                                } else if (rectangleMode) {
                                    drawRectanglePreview(mdvPreview, previewPaint);
                                }
                            }  
                        }
                    });
                    // Only rectangles use the height bar, so it gets a listener only in rectangle
                    // mode.
                    if (rectangleMode) {
                        sbShapeHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
                                rectangleHeight = progress;
                                if (mdvPreview.drawCanvas==null) {
                                    mdvPreview.setPreviewMode(true);
                                    mdvPreview.setRectangleSize(rectangleWidth, rectangleHeight);
                                    mdvPreview.setDrawPaint(previewPaint);
                                } else {
                                    drawRectanglePreview(mdvPreview, previewPaint);
                                }
                            }
                        });
                    }
                    sbShapeWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser) {
                            // For circles the width bar is the diameter: progress 51 gives radius
                            // 25 because the division is done on integers.
                            if (circleMode) {
                                circleRadius = progress/2;
                            } else if (rectangleMode) {
                                rectangleWidth = progress;
                            }
                            if (mdvPreview.drawCanvas==null) {
                                mdvPreview.setPreviewMode(true);
                                if (circleMode) {
                                    mdvPreview.setCircleRadius(circleRadius);
                                } else if (rectangleMode){
                                    mdvPreview.setRectangleSize(rectangleWidth, rectangleHeight);
                                }
                                mdvPreview.setDrawPaint(previewPaint);
                            } else {
                                if (circleMode) {
                                    drawCirclePreview(mdvPreview, previewPaint);
                                } else if (rectangleMode) {
                                    drawRectanglePreview(mdvPreview, previewPaint);
                                }
                            }                            
                        }
                    });
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // When erasing on a transparent background, the shape clears pixels to
                            // transparent; on an opaque one the paint already carries the
                            // background colour set by setErase.
                            if (erasing) {
                                if (Color.alpha(canvasColor) == 0) {
                                    previewPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                                }
                            }
                            if (circleMode) {
                                // The shape is centred on the release point: with rectangleWidth
                                // 50 at scaledX 100 it spans x 75 to 125. drawCircle and drawRect
                                // also record the step for undo.
                                drawCircle(scaledX, scaledY, circleRadius, previewPaint);
                            } else if (rectangleMode) {
                                drawRect(scaledX - (rectangleWidth/2), scaledY - (rectangleHeight/2), scaledX + (rectangleWidth/2), scaledY + (rectangleHeight/2), previewPaint);
                            }
                            dialog.dismiss();
                        }
                    });
                    // Seek bars are set last, after their listeners exist, so a changed value
                    // reaches the preview at once; the circle bar shows the diameter.
                    if (circleMode) {
                        sbShapeWidth.setProgress(((int)circleRadius)*2);
                    } else if (rectangleMode) {
                        sbShapeWidth.setProgress((int)rectangleWidth);
                        sbShapeHeight.setProgress((int)rectangleHeight);
                    }
                    sbShapeThickness.setProgress((int)strokeWidth);
                } else {
                    if (((lineMode) || (perpLineMode))) {
                        // Line tools discard the freehand moves and rebuild the path as a single
                        // segment from press to release, first in view coordinates and then
                        // shifted.
                        path = new Path();
                        if (perpLineMode) {
                            // Snaps to the larger direction: press (10,10) and release (14,80)
                            // give |dx| 4 < |dy| 70, so upX becomes 10 and the line is vertical;
                            // otherwise upY takes downY and the line is horizontal.
                            boolean swap = (Math.abs(downX - upX) < Math.abs(downY - upY));
                            if (swap) {
                                upX = downX;
                            } else {
                                upY = downY;
                            }
                        }
                        path.moveTo(downX, downY);
                        path.lineTo(upX, upY);
                        path.offset(-xOffset,-yOffset, null);
                    }
                    // On a transparent background, erasing switches drawPaint to CLEAR so strokes
                    // punch through; on an opaque one the paint already carries the background
                    // colour from setErase.
                    if (erasing) {
                        if (Color.alpha(canvasColor) == 0) {
                            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        }
                    }
                    drawCanvas.drawPath(path, drawPaint);
                    // The DrawAction constructor calls initPaint, so the recorded action keeps the
                    // paint it was drawn with and the view gets a new one in the current colour,
                    // width and mask spec.
                    doneActions.add(new DrawAction(drawPaint, path, maskSpec));
                }
                setDrawingStarted(true);
                // A fresh Path is needed because the recorded action holds a reference to the old
                // one.
                path = new Path();
            }
            break;
        default:
            // Other actions are left unconsumed and cause no redraw.
            return false;
        }
        invalidate();
        return true; 
    }

    /**
     * Clears the preview to a blank bitmap and draws the current rectangle centred in it; a
     * 200-pixel-wide preview with width 50 gets left 75.
     */
    private void drawRectanglePreview(MabDrawingView mdvPreview, Paint previewPaint) {
        mdvPreview.resetCanvas();
        float scaledX = (mdvPreview.getWidth() - rectangleWidth)/2;
        float scaledY = (mdvPreview.getHeight() - rectangleHeight)/2;
        mdvPreview.drawRect(scaledX, scaledY, scaledX + (rectangleWidth), scaledY + (rectangleHeight), previewPaint);
        mdvPreview.invalidate();
    }

    /**
     * Centres the circle in the preview. While the preview has no size yet, the centre falls back
     * to (radius, radius), so the circle's bounding box starts at the top-left corner.
     */
    private void drawCirclePreview(MabDrawingView mdvPreview, Paint previewPaint) {
        mdvPreview.resetCanvas();
        float circleCenterx;
        float circleCentery;
        if (mdvPreview.getWidth()==0) {
            circleCenterx = circleRadius;
        } else {
            circleCenterx = mdvPreview.getWidth()/2;
        }
        if (mdvPreview.getHeight()==0) {
            circleCentery = circleRadius;
        } else {
            circleCentery = mdvPreview.getHeight()/2;
        }
        mdvPreview.drawCircle(circleCenterx, circleCentery, circleRadius, previewPaint);
        mdvPreview.invalidate();
    }

    /**
     * Stores the reference, not a copy, so later edits to the passed paint show in later drawing.
     */
    protected void setDrawPaint(Paint drawPaint) {
        this.drawPaint = drawPaint;
    }

    /**
     * Draws straight onto the bitmap canvas and records the step, so drawCanvas must exist, which
     * is only after the view has a size or a bitmap.
     */
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        drawCanvas.drawCircle(cx, cy, radius, paint);
        doneActions.add(new DrawAction(paint, cx, cy, radius));
    }

    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        drawCanvas.drawRect(left, top, right, bottom, paint);
        doneActions.add(new DrawAction(paint, left, top, right, bottom));
    }

    /**
     * Accepts any string Color.parseColor understands, such as #RRGGBB; an unknown string throws
     * IllegalArgumentException before the paint changes.
     */
    public void setPaintColor(String newColor) {
        invalidate();
        color = Color.parseColor(newColor);
        drawPaint.setColor(color);
    }

    /**
     * newSize is taken in dp and converted to pixels for the stroke width.
     */
    public void setBrushSize(float newSize){
        brushSize = AppUtils.dpToPixels(this.getContext(), newSize);
        drawPaint.setStrokeWidth(brushSize);
    }

    public void setLastBrushSize(float lastSize){
        lastBrushSize = lastSize;
    }

    public float getLastBrushSize(){
        return lastBrushSize;
    }

    public boolean isErase(){
        return erasing;
    }

    /**
     * Turning erasing on paints with the background colour. Turning it off removes any CLEAR mode,
     * but the colour stays the background colour until setPaintColor is called.
     */
    public void setErase(boolean isErase){
        erasing = isErase;
        if (erasing) {
            setPaintColor(AppUtils.colorToHex(this.canvasColor));
        } else {
            drawPaint.setXfermode(null);
        }
    }

    /**
     * Blanks the bitmap first, then clearHistory saves that blank as the new undo base and empties
     * both stacks; in the other order undo would restore the old drawing.
     */
    public void clearCanvas(){
        resetCanvas();
        clearHistory();
    }

    /**
     * Replaces the bitmap with a blank one of the view's size without touching history; on a
     * zero-sized view createBitmap does nothing and the old bitmap is reused.
     */
    private void resetCanvas() {
        setDrawingStarted(true);
        createBitmap(getWidth(),getHeight());
        setDrawCanvas(new Canvas(canvasBitmap));
        invalidate();

    }

    /**
     * saveState stores the current bitmap as the base that undo restores, so history restarts from
     * what is on screen now.
     */
    private void clearHistory(){
        saveState();
        doneActions.clear();
        undoneActions.clear();
    }

    public MaskFilter getMaskFilter() {
        return maskFilter;
    }

    /**
     * Sets the filter on the live paint and keeps the spec so recorded paths can rebuild the same
     * filter on replay.
     */
    public void setDrawingMaskFilter(MaskFilter maskFilter, MaskFilterSpec maskSpec) {
        this.maskFilter = maskFilter;
        this.maskSpec = maskSpec;
        drawPaint.setMaskFilter(maskFilter);
    }

    /**
     * On a measured view the bitmap is scaled to fit, copied into a mutable ARGB bitmap and given
     * a new canvas; an OutOfMemoryError there shows an error dialog and leaves the scaled bitmap
     * in place. Before layout only a mutable copy is stored, and onSizeChanged later scales it and
     * makes its canvas.
     */
    public void setBitmap(Bitmap aBitmap, boolean clearHistory) {
        if ((this.getWidth() > 0) && (this.getHeight() > 0)) {
            canvasBitmap = DialogUtils.scaleBitmapToFit(aBitmap,this.getHeight(),this.getWidth(),true);
            try {
                canvasBitmap = canvasBitmap.copy(Bitmap.Config.ARGB_8888, true);
                setDrawCanvas(new Canvas(canvasBitmap));
                // The new image becomes the undo base only when asked; undo passes false so its
                // replay history survives.
                if (clearHistory==true) {
                    clearHistory();
                }
            } catch (OutOfMemoryError e) {
                try {
                    DialogUtils.showErrorDialog(this.getContext(), "OOM: "+this.getContext().getResources().getString(R.string.mab_pdf_render_error_msg));
                    e.printStackTrace();
                } catch (Exception e1) {
                }
            }
        } else {
            canvasBitmap = aBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public boolean isErasing() {
        return erasing;
    }

    public boolean isDrawingStarted() {
        return drawingStarted;
    }

    public void setDrawingStarted(boolean drawingStarted) {
        this.drawingStarted = drawingStarted;
    }

    public boolean isTextMode() {
        return textMode;
    }

    public boolean isLineMode() {
        return lineMode;
    }

    public boolean isPerpLineMode() {
        return perpLineMode;
    }

    /**
     * Turning text mode off drops any pending text, so the next text dialog starts empty.
     */
    public void setTextMode(boolean textMode) {
        this.textMode = textMode;
        if (textMode == false) {
            pendingText = "";
         }
    }

    /**
     * Closes any open text or shape dialog so it does not outlive the view's window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
         }
    }

    public boolean isCircleMode() {
        return circleMode;
    }

    public boolean isRectangleMode() {
        return rectangleMode;
    }

    public void setCircleMode(boolean circleMode) {
        this.circleMode = circleMode;
    }

    public void setRectangleMode(boolean rectangleMode) {
        this.rectangleMode = rectangleMode;
    }

    public void setPerpLineMode(boolean perpLineMode) {
        this.perpLineMode = perpLineMode;
    }

    public void setLineMode(boolean lineMode) {
        this.lineMode = lineMode;
    }

    // API to get an internal handle to the canvas bitmap
    public Bitmap getCanvasBitmap() {
        return this.canvasBitmap;
    }

    public void setDrawCanvas(Canvas canvas) {
        this.drawCanvas = canvas;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
    }

    public void setRectangleSize(float width, float height) {
        rectangleWidth = width;
        rectangleHeight = height;
    }

    public boolean isInShapeDesignMode() {
        return inShapeDesignMode;
    }

    public void setInShapeDesignMode(boolean inShapeDesignMode) {
        this.inShapeDesignMode = inShapeDesignMode;
    }

    /**
     * Takes the newest undone step, puts it back on doneActions and draws it over the current
     * bitmap; no replay is needed because it becomes the last step.
     */
    public void redo() {

        if (undoneActions.size()>0) {
            DrawAction actionToRedo = undoneActions.get(undoneActions.size()-1);    
            doneActions.add(actionToRedo);
            actionToRedo.draw(drawCanvas);
            invalidate();   
            undoneActions.remove(undoneActions.size()-1);
        }

    }

    /**
     * Rebuilds the image in steps: a blank canvas, then the base snapshot from AppPrefs, copied so
     * the stored one stays untouched, then every remaining step replayed in order. setBitmap makes
     * a new drawCanvas, so the replay draws onto the restored snapshot, and the removed step moves
     * to undoneActions for redo.
     */
    public void undo() {

        if (doneActions.size()>0) {
            resetCanvas();
            setBitmap(AppPrefs.getInstance().getPlaceholderBitmap().copy(Bitmap.Config.ARGB_8888, true), false);
            undoneActions.add(doneActions.get(doneActions.size()-1));
            doneActions.remove(doneActions.size()-1);
            for (DrawAction action : doneActions) {
                action.draw(drawCanvas);
            }
        }

    }

    public int getCanvasColor() {
        return canvasColor;
    }

    public void setCanvasColor(int canvasColor) {
        this.canvasColor = canvasColor;
    }

    /**
     * One recorded drawing step that holds the paint and geometry needed to draw it again; kind
     * selects which fields draw uses.
     */
    private class DrawAction {

        Paint paint;
        Path path;
        int kind; // 1 = path, 2 = text, 3 = circle, 4 = rectangle
        String text;
        float left;
        float right;
        float top;
        float bottom;
        float x;
        float y;
        float radius;
        MaskFilterSpec maskSpec;

        /**
         * Path step: copies the mask spec so it is independent of the view's spec object, then
         * replaces the view's drawPaint so this action alone keeps passedPaint.
         */
        public DrawAction(Paint passedPaint, Path passedPath, MaskFilterSpec maskSpec) {
            kind = 1;
            path = passedPath;
            paint = passedPaint;
            copyMaskSpec(maskSpec);
            initPaint(maskSpec);
        }

        public DrawAction(Paint passedPaint, String passedText, float textX, float textY) {
            kind = 2;
            paint = passedPaint;
            text = passedText;
            x = textX;
            y = textY;
        }


        public DrawAction(Paint paint, float cx, float cy, float radius) {
            kind = 3;
            this.paint = paint;
            x = cx;
            y = cy;
            this.radius = radius;
        }

        public DrawAction(Paint paint, float left, float top, float right,
                float bottom) {
            kind = 4;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.paint = paint;
        }

        /**
         * Only spec types 1 and 2 are copied; any other type, or null, leaves this action's
         * maskSpec null.
         */
        private void copyMaskSpec(MaskFilterSpec maskSpec) {
            if (maskSpec!=null) {
                switch(maskSpec.getType()) {
                    case 1 : 
                        this.maskSpec = new MaskFilterSpec(maskSpec.getRadius(), maskSpec.getBlurStyle());
                        break;
                    case 2 : 
                        this.maskSpec = new MaskFilterSpec(maskSpec.getDirection(), maskSpec.getAmbient(), maskSpec.getSpecular(), maskSpec.getRadius());
                        break;
                }
            }
        }

        /**
         * Path steps rebuild their mask filter from the stored spec and set it on the stored paint
         * before drawing. Other kinds draw with their paint as recorded, and an unknown kind draws
         * nothing.
         */
        public void draw(Canvas canvas) {
            switch (kind) {
            case 1:
                MaskFilter maskFilter = MaskFilterSpec.create(maskSpec);
                paint.setMaskFilter(maskFilter);
                canvas.drawPath(path, paint); 
                break;
            case 2:
                canvas.drawText(text, x, y, paint);
                break;
            case 3:
                canvas.drawCircle(x, y, radius, paint);
                break;
            case 4:
                canvas.drawRect(left, top, right, bottom, paint);
                break;
            default:
                break;
            }         
        }
    }

}
