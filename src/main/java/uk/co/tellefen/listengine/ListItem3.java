/*
 * Holds one layout item's settings and turns them into views: its kind (image or text), anchor
 * side, size modes, padding, content source, text colour, size and font, and an optional
 * ContactAction. resolveWidth, resolveHeight and resolveMargin convert mode codes into pixels from
 * DisplayMetrics. scaleForType supplies the fraction for percentage codes, and paddingPx supplies
 * the padding subtracted from both sides. toJson and fromJson map the fields to single-letter
 * keys, and toJsonString also nests the action as its own JSON object. populateLayout clears a
 * FlowTextView and adds one view per item, optionally rescaling through a DisplaySizer;
 * onTouchClick keeps its touch start point in static fields shared by every view that uses it.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListItem3 {
	
	/**
	 * Index into paddingDp ({0,10,15,20} dp); paddingPx converts it, and the result is subtracted
	 * on both sides in the width, height and margin calculations.
	 */
	private int paddingIndex = 1;
	
	/**
	 * Size code read by resolveWidth: 4 wraps content, 5 uses exactWidth as raw pixels, 6/9/10
	 * take a fraction of the shorter screen edge, 7/24/25 a fraction of the screen width, and
	 * other values index fixedWidthsDp.
	 */
	private int widthMode = 0;
	
	/**
	 * Uses the same code scheme as widthMode, except that 3 means MATCH_PARENT where widthMode
	 * uses 4 for WRAP_CONTENT.
	 */
	private int heightMode = 0;
	/**
	 * Used as the top margin in dp only when contentType is neither 8 nor one of the percentage
	 * codes.
	 */
	private int heightDp = 0;
	/**
	 * In populateLayout with a sizer, 1 measures percentage margins against the smaller scaled
	 * dimension and 2 against the scaled width.
	 */
	private int fillMode = 1;
	private int anchorSide = 0;
	/**
	 * Chooses how resolveMargin computes the top margin: 8 gives zero, and 6, 7 and 9 to 38 are
	 * percentage codes scaled by scaleForType.
	 */
	private int contentType = 8;
	/**
	 * populateLayout builds an image for 0 and text for 1; getDescription reports -1 as not set.
	 */
	private int kind = -1;
	private int exactWidth = 200; //default
	private int exactHeight = 200; //default
	private String contentSource = ""; //defaults to empty string for NA, URI for image, HTML for text etc.
	
	//text settings
	private String colorValue = "";
	private String fontFace = "";
	/**
	 * Indexes scaleFactors, so only 0 to 2 are valid for getTextSize.
	 */
	private int textSizeIndex = 1; //0 = 16, 1 = 24, 2 = 32
	
	//action
	private ContactAction action;

	public int getAnchorSide() {
		return anchorSide;
	}

	public int getKind() {
		return kind;
	}
	
	public int getExactWidth() {
		return exactWidth;
	}
	
	public int getExactHeight() {
		return exactHeight;
	}
	
	/**
	 * Arguments are stored as given, with no range checks. exactW and exactH act as pixels,
	 * because resolveWidth and resolveHeight return them without density conversion.
	 */
	public ListItem3(int fillMode, int contentType, int heightDp, int anchorSide, int kind, int exactW, int exactH, String contentSource, int paddingIndex,  int widthMode, int heightMode, String colour, int textSize, String fontFace, ContactAction action) {
		this.setFillMode(fillMode);
		this.contentType = contentType;
		this.heightDp = heightDp;
		this.anchorSide = anchorSide;
		this.kind = kind;
		this.exactWidth = exactW;
		this.exactHeight = exactH;
		this.contentSource = contentSource;
		this.paddingIndex = paddingIndex;
		this.widthMode = widthMode;
		this.heightMode = heightMode;
		this.colorValue = colour;
		this.textSizeIndex = textSize;
		this.setFontFace(fontFace);
		this.setAction(action);
	}
	
	public int getPaddingIndex() {
		return this.paddingIndex;
	}
	
	public int getWidthMode() {
		return this.widthMode;
	}
	
	public int getHeightMode() {
		return this.heightMode;
	}

	/**
	 * Returns pixels or a LayoutParams constant. For example, widthMode 9 on a 1080x1920 screen at
	 * density 3 gives 1080 x 1/4 = 270, minus 2 x 10dp x 3 = 60 for padding index 1, so 210 px.
	 */
	public int resolveWidth(DisplayMetrics dm) {
		int w = 0;

		switch (widthMode) {
			case 4:
				w = ViewGroup.LayoutParams.WRAP_CONTENT;
			break;
			case 5:
				w = exactWidth;
			break;
			//percent of the shorter screen edge
			case 6:
			case 9:
			case 10:
				int shortEdge = Math.min(dm.widthPixels, dm.heightPixels);
				// Padding is removed from both sides so the item plus its left and right margins
				// fits within the percentage.
				w = (int) ((shortEdge * getWidthScale()) - 2*ListItem3.paddingPx(paddingIndex));
			break;
			//percent of the screen width
			case 7:
			case 24:
			case 25:
				w = (int) ((dm.widthPixels * getWidthScale()) - 2*ListItem3.paddingPx(paddingIndex));
			break;
			default:
				// fixedWidthsDp has entries only for codes 0, 1 and 2 (150, 250 and 350 dp).
				w = (int) (ListItem3.fixedWidthsDp[widthMode] * dm.density);
			break;
		}
		
		return w;
	}
	
	/**
	 * Mirrors resolveWidth, but uses heightMode, getHeightScale and exactHeight.
	 */
	public int resolveHeight(DisplayMetrics dm) {
		int h = 0;

		switch (heightMode) {
			case 3:
				h = ViewGroup.LayoutParams.MATCH_PARENT;
			break;
			case 5:
				h = exactHeight;
			break;
			//percent of the shorter screen edge
			case 6:
			case 9:
			case 10:
				int shortEdge = Math.min(dm.widthPixels, dm.heightPixels);
				h = (int) ((shortEdge * getHeightScale()) - 2*ListItem3.paddingPx(paddingIndex));
			break;
			//percent of the screen width
			case 7:
			case 24:
			case 25:
				h = (int) ((dm.widthPixels * getHeightScale()) - 2*ListItem3.paddingPx(paddingIndex));
			break;
			default:
				// Fixed heights come from the same 150/250/350 dp table as widths.
				h = (int) (ListItem3.fixedWidthsDp[heightMode] * dm.density);
			break;
		}
		
		return h;
	}
	
	/**
	 * Computes the item's top margin in pixels from contentType. For example, contentType 10 on a
	 * 1080x1920 screen at density 3 with padding index 1 gives 1080 x 3/4 = 810 minus 60, so 750
	 * px.
	 */
	public int resolveMargin(DisplayMetrics dm) {
		int margin = 0;

		switch (contentType) {
			case 6:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:

				int shortEdge = Math.min(dm.widthPixels, dm.heightPixels);
				margin = (int) ((shortEdge * ListItem3.scaleForType(contentType)) - 2*ListItem3.paddingPx(paddingIndex));
			break;
			case 7:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
				margin = (int) ((dm.widthPixels * ListItem3.scaleForType(contentType)) - 2*ListItem3.paddingPx(paddingIndex));
				break;
			case 8:
				margin = 0;
			break;
			default:
				// Any code not listed above falls back to heightDp converted by density.
				margin = (int) (heightDp * dm.density);
			break;
		}
		
		return margin;
	}

	public int getHeightDp() {
		return heightDp;
	}

	public String getContentSource() {
		return contentSource;
	}

	//JSON methods
	
	public static JSONObject toJson(ListItem3 content) throws JSONException {
		// Writes every field under the one-letter keys that fromJson reads back. "U" receives the
		// ContactAction object itself, and a null action leaves the key absent, which hasAction
		// relies on.
		JSONObject jObject = new JSONObject();

		//note the short names for keys
		jObject.put("I", content.getFillMode());
		jObject.put("P", content.getContentType());
		jObject.put("V", content.getHeightDp());
		jObject.put("H", content.getAnchorSide());
		jObject.put("G", content.getExactWidth());
		jObject.put("D", content.getExactHeight());
		jObject.put("T", content.getKind());
		jObject.put("S", content.getContentSource());
		jObject.put("M", content.getPaddingIndex());
		jObject.put("Y", content.getWidthMode());
		jObject.put("X", content.getHeightMode());
		jObject.put("C", content.getColorValue());
		jObject.put("Z", content.getTextSizeIndex());
		jObject.put("B", content.getFontFace());
		jObject.put("U", content.getAction());

		return jObject;
	}
	
	/**
	 * A null source yields defaultItem. Every key except "U" is read with getInt or getString, so
	 * a missing or mistyped key throws JSONException. "U" is optional and, when present, is cast
	 * to JSONObject for ContactAction.fromJson.
	 */
	public static ListItem3 fromJson(JSONObject source) throws JSONException {
		
		if (source == null) {
			return ListItem3.defaultItem();
		} else {
		
			ListItem3 content = new ListItem3 (
											source.getInt("I"),
										 	source.getInt("P"), 
							        		source.getInt("V"), 
							        		source.getInt("H"), 
							        		source.getInt("T"),
							        		source.getInt("G"),
							        		source.getInt("D"),
							        		source.getString("S"),
							        		source.getInt("M"),
							        		source.getInt("Y"),
							        		source.getInt("X"),
							        		source.getString("C"),
							        		source.getInt("Z"),
							        		source.getString("B"),
							        		source.has("U") ? ContactAction.fromJson((JSONObject) source.get("U")) : null
			); 
			
			return content;
		}
	}
	
	/**
	 * Detects an action by serialising the item and checking for the "U" key; a serialisation
	 * error is logged and reported as no action.
	 */
	protected static boolean hasAction(ListItem3 content) {
		try {
			JSONObject jObject = ListItem3.toJson(content);
			return jObject.has("U");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Builds a label from kind: -1, 0 and 1 map to string resources, and any other kind gives an
	 * empty string, which can still receive the advertising prefix.
	 */
	public static String getDescription(Context c, ListItem3 content) {
		
		String s = "";
		
		switch(content.getKind()) {
			case -1:
				s = c.getResources().getString(R.string.general_not_set);
			break;
			case 0:
				s = c.getResources().getString(R.string.mab_article_insert_type_image_desc);
			break;
			case 1:
				s = c.getResources().getString(R.string.mab_article_insert_type_text_desc);
			break;
		}
		
		if (hasAction(content)) {
			s = c.getResources().getString(R.string.mab_general_advertising) + " " + s;
		}

		return s;
	}

	
	/**
	 * Starting item: unset kind, contentType 8 so no top margin, quarter-of-short-edge width and
	 * height (mode 9), padding index 1, the theme text colour key and text size index 1 (24sp).
	 * The font face argument receives the transparentColor string.
	 */
	public static ListItem3 defaultItem() {
		
		ListItem3 content = new ListItem3(
											1,
											8,
											0, 
											0,
											-1,
											200,
											200,
											"",
											1,	//padding
											9,		//width
											9,		//height
											ListEngineConfig.THEME_TEXT_COLOR_KEY,   //theme text color
											1,
											ListItem3.transparentColor(),		
											null); 

		return content;
	}
	
	
	//layout options
	
	//text sizes in SP
	private static final float[] scaleFactors = new float[]{16, 24, 32};
	//fixed sizes in DP
	private static final int[] fixedWidthsDp = new int[]{150,250,350};
	
	//padding in DP
	private static final int[] paddingDp = new int[]{0,10,15,20};
	
	/**
	 * Converts a paddingDp entry to pixels using the application context's density rather than a
	 * passed DisplayMetrics; the index must be 0 to 3. For example, index 2 at density 2 gives 30
	 * px.
	 */
	public static int paddingPx(int index) {
		return (int) (ListItem3.paddingDp[index] * AppContextProvider.getAppContext().getResources().getDisplayMetrics().density);
	}
	
	//content accessors
	public String getColorValue() {
		return colorValue;
	}

	/**
	 * Returns the size in SP, which populateLayout passes to setTextSize with COMPLEX_UNIT_SP.
	 */
	public float getTextSize() {
		return ListItem3.scaleFactors[textSizeIndex];
	}

	public int getTextSizeIndex() {
		return textSizeIndex;
	}

	public String getFontFace() {
		return fontFace;
	}
	
	public void setFontFace(String fontFace) {
		this.fontFace = fontFace;
	}

	public ContactAction getAction() {
		return action;
	}

	public void setAction(ContactAction action) {
		this.action = action;
	}
	
	/**
	 * Returns the item as a JSON string with the action nested as its own object, or an empty
	 * string if serialisation throws.
	 */
	public static String toJsonString(ListItem3 content) {
		
		String json = "";
		
		try {
			JSONObject jObject = ListItem3.toJson(content);
			
			// Replaces the raw ContactAction that toJson stored under "U" with its JSON form, so
			// fromJson can read it back as a JSONObject.
			if (hasAction(content)) {
				//serialise the action as its own JSON block
				jObject.put("U", ContactAction.toJson(content.getAction()));
			}
			
			//return the full json object
			json = jObject.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	protected static String transparentColor() {
		return "#00000000";
	}
	
	/**
	 * Gets the percentage fraction for heightMode from scaleForType; non-percentage modes get the
	 * 0.5 default, but resolveHeight only uses the result for percentage modes.
	 */
	public float getHeightScale() {
		return ListItem3.scaleForType(this.heightMode);
	}

	public float getWidthScale() {
		return ListItem3.scaleForType(this.widthMode);
	}
	
	/**
	 * True exactly for the percentage height codes that resolveHeight handles (6, 7, 9, 10, 24,
	 * 25). populateLayout uses it to skip fit-ratio scaling and to recompute the height from the
	 * sizer.
	 */
	public boolean isFlexHeight() {
		
		return (this.heightMode == 6
				|| this.heightMode == 7
				|| this.heightMode == 9
				|| this.heightMode == 24
				|| this.heightMode == 10
				|| this.heightMode == 25);
	}
	
	public boolean isFlexWidth() {
		return (this.widthMode == 6
						|| this.widthMode == 7
						|| this.widthMode == 9
						|| this.widthMode == 24
						|| this.widthMode == 10
						|| this.widthMode == 25);
	}
	
	/**
	 * True for contentType 6, 7 and 9 to 38, the same codes resolveMargin scales by screen size;
	 * populateLayout recomputes the margin for these from the sizer.
	 */
	public boolean isPercentLayout() {
		
		return (contentType == 9
						 || contentType == 24
						 || contentType == 6
						 || contentType == 7
						 || contentType == 10
						 || contentType == 25
						 || contentType == 11
						 || contentType == 26
						 || contentType == 12
						 || contentType == 27
						 || contentType == 13
						 || contentType == 28
						 || contentType == 14
						 || contentType == 29
						 || contentType == 15
						 || contentType == 30
						 || contentType == 16
						 || contentType == 31
						 || contentType == 17
						 || contentType == 32
						 || contentType == 18
						 || contentType == 33
						 || contentType == 19
						 || contentType == 34
						 || contentType == 20
						 || contentType == 35
						 || contentType == 21
						 || contentType == 36
						 || contentType == 22
						 || contentType == 37
						 || contentType == 23
						 || contentType == 38);
	}
	
	public int getContentType() {
		return this.contentType;
	}

	public int getFillMode() {
		return fillMode;
	}

	public void setFillMode(int fillMode) {
		this.fillMode = fillMode;
	}
	
	//Load/placeholder
	static void loadImage(Uri uriRef, ImageView iv, MabBaseActivity ct, float innerScale) {
		// A drive ID is redirected to the file with that drive name in the cache folder; other
		// URIs are loaded directly. The requested size is innerScale x 240. A null or recycled
		// bitmap leaves the placeholder in place, and IO errors are only logged.
		Bitmap bitmap;
		try {
			bitmap = DialogUtils.loadBitmapFromUri(ct, DialogUtils.isDriveId(uriRef.toString()) ? 
															AppUtils.toFileUri(AppUtils.getCacheFolder(ct, false) + DialogUtils.driveFileName(uriRef.toString())) :
															uriRef, 
								 	 						(int) (innerScale*240), true);
			if (bitmap != null && (!bitmap.isRecycled())) {
				iv.setImageBitmap(bitmap);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The light-theme picture is used when displayMode equals MODE_FIRST, and the other picture in
	 * every other mode.
	 */
	static void setPlaceholder(ImageView iv, MabBaseActivity ct) {
		//selects the placeholder matching the current display mode
		
		iv.setImageDrawable(ct.getResources().getDrawable(ct.displayMode == ListEngineConfig.MODE_FIRST ? R.drawable.content_picture_light_theme : R.drawable.content_picture));
	}
	
	//standard touch gesture handling
	private static float touchStartX = 0;
	/**
	 * Shared by every view that calls onTouchClick, so the start point belongs to whichever view
	 * last received ACTION_DOWN.
	 */
	private static float touchStartY = 0;

	/**
	 * Treats a gesture as a tap when ACTION_UP lands within the system touch slop of the stored
	 * start point, then calls ContactAction.handleTap. It returns true for every event so the view
	 * keeps receiving the MOVE and UP events of the gesture. An UP with no preceding DOWN is
	 * measured from the previous stored point.
	 */
	static boolean onTouchClick(View v, MotionEvent event, Context ctx, String ref) {

		float startX = touchStartX;
		float startY = touchStartY;
		
		// startX and startY hold the position of the last ACTION_DOWN. On MOVE and UP the
		// distance is measured from that point.
		int action = event.getAction();
		
		if (action == MotionEvent.ACTION_DOWN) {
			startX = event.getX();
			startY = event.getY();
			touchStartX = startX;
			touchStartY = startY;
		}

		// DOWN events keep a distance of 0, but only UP can trigger the tap.
		double distance = 0;
		
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			distance = ItemTouchListener.distance(startX, startY, event.getX(), event.getY());
		}			

    	if ((distance < ViewConfiguration.get(v.getContext())
    			.getScaledTouchSlop()) &&
    		action == MotionEvent.ACTION_UP) {
    			ContactAction.handleTap(v, ref, ctx, true);
    	}
    	
    	return true;
	}

	/**
	 * Rebuilds innerLayout from the items in order. Each item's size and margins are resolved from
	 * the screen, scaled by the sizer's fitRatio when it differs from 1, and then percentage-based
	 * values are recalculated against the sizer's scaled dimensions. inserterId is stored in each
	 * tag bundle so a context menu can identify the item's position.
	 */
	protected static void populateLayout(FlowTextView innerLayout, ArrayList<ListItem3> items, final Fragment fragment, final long arid, final String ref, int itemIndex, boolean previewMode, DisplaySizer sizer) {
		
		float fitRatio = sizer != null ? sizer.fitRatio : 1;
		// A ratio of exactly 1, or no sizer, leaves all fixed sizes untouched.
		boolean hasJustifiedImages = fitRatio != 1;
		
		innerLayout.removeAllViews();
		
		Integer inserterId = 0;
		
	    DisplayMetrics dm = AppContextProvider.getAppContext().getResources().getDisplayMetrics();

		
	    for (ListItem3 content : items) {
	    	int resolvedMargin = content.resolveMargin(dm);
	    	int resolvedPadding = ListItem3.paddingPx(content.getPaddingIndex());
	    	int resolvedHeight = content.resolveHeight(dm);
	    	int resolvedWidth = content.resolveWidth(dm);
	    	
			if (hasJustifiedImages) {
	    		// The compound assignment casts back to int, so fractions are truncated: 30 px at
	    		// ratio 0.75 becomes 22.
	    		resolvedPadding *= fitRatio;
	    		resolvedMargin *= fitRatio;
	    		// MATCH_PARENT, WRAP_CONTENT and percentage sizes are left unscaled; the constants
	    		// are negative, and percentage sizes are recomputed from the sizer below.
	    		if (content.getHeightMode() != 3 && !content.isFlexHeight()) {
					resolvedHeight *= fitRatio;
				}
	    		if (content.getWidthMode() != 4 && !content.isFlexWidth()) {
					resolvedWidth *= fitRatio;
				}
	    	}
	    	
	    	//percent sizes follow the sizer's scaled dimensions
	    	if (sizer != null) {
		    	if (content.isPercentLayout()) {
		    		// 3*4 px is subtracted on top of both paddings. Example: fillMode 1, scaled
		    		// 800x600, contentType 11 (scale 1) and padding 30 give 600 - 60 - 12 = 528. A
		    		// fillMode other than 1 or 2 uses a base of 0.
		    		resolvedMargin = (int) ((content.getFillMode() == 1 ? Math.min(sizer.scaledWidth, sizer.scaledHeight) :
		    									(content.getFillMode() == 2 ? sizer.scaledWidth : 0)
		    								   ) 
		    						* ListItem3.scaleForType(content.getContentType()) - resolvedPadding*2 - 3*4);
		    	}
		
				if (content.isFlexHeight()) {
					resolvedHeight = (int) ((content.getHeightMode() == 9 || content.getHeightMode() == 6 ||
		   				  				   content.getHeightMode() == 10 || content.getHeightMode() == 11 ?
												     			Math.min(sizer.scaledWidth, sizer.scaledHeight) :
												     	(content.getHeightMode() == 24 || content.getHeightMode() == 7 ||
												     	 content.getHeightMode() == 25 || content.getHeightMode() == 26 ?
												     			sizer.scaledWidth : 
												     	0)) * content.getHeightScale() - (resolvedPadding * 2) - 3*4);
				}
		
				if (content.isFlexWidth()) {
					resolvedWidth = (int) ((content.getWidthMode() == 9 || content.getWidthMode() == 6 ||
							   				   content.getWidthMode() == 10 || content.getWidthMode() == 11 ?
											     			Math.min(sizer.scaledWidth, sizer.scaledHeight) :
											     	(content.getWidthMode() == 7 || content.getWidthMode() == 24 || content.getWidthMode() == 25 ?
											     			sizer.scaledWidth :
											     			0)) * content.getWidthScale() - (resolvedPadding*2) - (3*4));
				}
		    }
	    	
			// The padding becomes the left, right and bottom margins, and the resolved margin
			// becomes the top margin.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(resolvedWidth, resolvedHeight);
			params.setMargins(resolvedPadding, resolvedMargin, resolvedPadding, resolvedPadding);
			params.alignWithParent = true;
			//align rule
			params.addRule(ListItem3.toRule(content.getAnchorSide()),-1);
			
			//generate the appropriate view for the layout
			switch (content.getKind()) {
				 case 0:
					// generate an image
					ImageView imageView = new ImageView(fragment.getActivity());
					imageView.setLayoutParams(params);
					ListItem3.setPlaceholder(imageView, (MabBaseActivity) fragment.getActivity());

					String uriString = content.getContentSource();
					
					// Set to false once a download is started, because the ImageView is then
					// handed to the download task instead.
					boolean loadImage = true;
					Uri uri = null;
					// A drive ID is resolved to a local copy if one exists. Otherwise a
					// ProgressBar with the same layout is added and a FileDownloadTask is started,
					// and uri stays null.
					if (DialogUtils.isDriveId(uriString)) {

						String fileName = DialogUtils.driveBaseName(uriString);
						
						if (fileName != null) {
							File f = AppUtils.findLocalFile(fragment.getActivity(), fileName, AppUtils.getFileExtension(uriString), false);
							if (f != null) {
								uri = Uri.parse(AppUtils.toFileUri(f.getAbsolutePath()).toString());
							} else {
								//spawn download task
								loadImage = false;
								ProgressBar pb = new ProgressBar(fragment.getActivity());
								pb.setLayoutParams(params);
								innerLayout.addView(pb);
								
								FileDownloadTask dt = new FileDownloadTask(null,
																		2,
																		fragment.getActivity(), pb,
																		null,
																		fileName,
																		false,
																		null, false, 
																		AppUtils.getFileExtension(uriString), false, false, -1,
																		null, true);
								dt.setImageView(imageView);
								dt.execute();
							}
						}
					} else {
						uri = Uri.parse(content.getContentSource());
					}
					
					// uri is null when a drive ID has no base name or its download is pending; the
					// placeholder ImageView is still added, without image loading or tap handling.
					if (uri != null) {
						if (loadImage) { 
							// Only wrap-content images pass fitRatio as the bitmap scale; other
							// images are sized by their layout params.
							ListItem3.loadImage(uri, imageView, (MabBaseActivity) fragment.getActivity(), (hasJustifiedImages && content.getWidthMode() == 4) ? fitRatio : 1);						
						}
						
						
						// In preview mode, items are shown without tap handling or a context menu.
						if ((content.getAction() != null) && (!previewMode)) {
							imageView.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									ListItem3.onTouchClick(v, event, fragment.getActivity(), ref);
									return true;
								}

							});

							// The tag carries the item's JSON ("TJ") and list position ("IN") for
							// the fragment's context menu.
							Bundle bundle = new Bundle();
							bundle.putString("TJ", ListItem3.toJsonString(content));
							bundle.putInt("IN", inserterId);
							imageView.setTag(bundle);
							
							fragment.registerForContextMenu(imageView);
						}
					}
					
					//attach to layout
					innerLayout.addView(imageView);
				break;
				case 1:
					AutoFitText tv = new AutoFitText(fragment.getActivity());
					tv.setLayoutParams(params);
					tv.setGravity(Gravity.CENTER);
					// The content source is parsed as HTML and trimmed before display.
					tv.setText(AppUtils.trimText(Html.fromHtml(content.getContentSource())));

						// The colour is resolved for arid and a theme variant derived from
						// itemIndex.
						tv.setTextColor( AppUtils.resolveColor(fragment.getActivity(), arid, content.getColorValue(), AppUtils.themeVariant(itemIndex)));
					float textSizeVal = content.getTextSize();
					
					//scale with the fit ratio
					if (hasJustifiedImages) {
						// For example, index 1 (24sp) at ratio 0.75 gives 18sp.
						textSizeVal *= fitRatio;
					}
				
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeVal);
				
					AppUtils.applyFontFace(tv, arid, content.getFontFace(), itemIndex);
					
					// Without an action, URLs, emails and phone numbers become clickable links.
					// With an action, the whole view becomes the tap target instead, and in
					// preview mode it gets no click handling.
					if (content.getAction() == null) {
				  		Linkify.addLinks(tv, Linkify.ALL);
				  		tv.setMovementMethod(LinkMovementMethod.getInstance());
				  	} else {
				  		if (!previewMode) {
				  		
					  		tv.setOnClickListener(new View.OnClickListener()
					  		{
					            @Override
					            public void onClick(View v) {
					                //handle the touch
					  				ContactAction.handleTap(v, ref, fragment.getActivity(), true); 
					            }
					        });	
					  		
					  		Bundle bundle = new Bundle();
			    			bundle.putString("TJ", ListItem3.toJsonString(content));
			    			bundle.putInt("IN", inserterId);
			    			tv.setTag(bundle);

			    			fragment.registerForContextMenu(tv);
				  		}
				  	}

				  	//attach to layout
					innerLayout.addView(tv);
				break;
			}
			// Incremented for every item, even kinds that add no view, so it matches the item's
			// index in the list.
			inserterId += 1;
		}
    
    }

    /**
     * Maps anchor side 1 to ALIGN_PARENT_RIGHT; 0 and any other value give ALIGN_PARENT_LEFT.
     */
    public static int toRule(int side) {
    	
    	int rule = RelativeLayout.ALIGN_PARENT_LEFT;
    	
    	switch (side) {
    		case 0:
    			rule = RelativeLayout.ALIGN_PARENT_LEFT;
    		break;
    		case 1:
    			rule = RelativeLayout.ALIGN_PARENT_RIGHT;
    		break;
    	}
    	
    	return rule;
    }
    
    //scale factor for a percent layout mode
    static float scaleForType(int contentType) {
    	
    	// Codes come in pairs, one from 6 and 9–23 (shorter-edge based) and one from 7 and 24–38
    	// (width based), sharing a fraction. The fraction rises in quarters from 1/4 (9/24) to 4
    	// (23/38), with 6/7 at 1/2. Unlisted codes, including 8 and the fixed-size codes, default
    	// to 0.5.
    	float scale = 0.5f;
    	
    	switch (contentType) {
    		case 6:
    		case 7:
    			scale = 0.5f;
    		break;
    		case 9:
    		case 24:
    			scale = 1/4f;
    		break;
    		case 10:
    		case 25:
    			scale = 3/4f; 
    		break;
			case 11:
			case 26:
				scale = 1; 
			break;
			case 12:
			case 27:
				scale = 5/4f;
			break;
			case 13:
			case 28:
				scale = 3/2f;
			break;
			case 14:
			case 29:
				scale = 7/4f;
			break;
			case 15:
			case 30:
				scale = 2/1f;
			break;
			case 16:
			case 31:
				scale = 9/4f;
			break;
			case 17:
			case 32:
				scale = 5/2f;   
			break;
			case 18:
			case 33:
				scale = 11/4f;
			break;
			case 19:
			case 34:
				scale = 3/1f; 
			break;
			case 20:
			case 35:
				scale = 13/4f;
			break;
			case 21:
			case 36:
				scale = 7/2f; 
			break;
			case 22:
			case 37:
				scale = 15/4f;
			break;
			case 23:
			case 38:
				scale = 4/1f;
			break;
		}
    		
    	return scale;
    }
    
}
