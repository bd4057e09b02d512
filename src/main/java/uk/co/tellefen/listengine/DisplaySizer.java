package uk.co.tellefen.listengine;

import android.util.DisplayMetrics;

public class DisplaySizer {

	int targetWidth = 0;
	int targetHeight = 0;
	int scaledWidth = 0;
	int scaledHeight = 0;

	float baseScale = 1;
	float scaleDivisor = 1;
	private DisplayMetrics displayMetrics;
	boolean landscape = false;

	float fitRatio = 1;

	public DisplaySizer(DisplayMetrics dm, int width, int height, float aScaleDivisor) {

		int w, h, longSide, shortSide;
		float ww, hh;

		targetWidth = width;
		targetHeight = height;
		displayMetrics = dm;
		scaleDivisor = aScaleDivisor;

		h = dm.heightPixels;
		w = dm.widthPixels;

		// A square screen counts as portrait.
		landscape = h<w;

		// long and short sides of the screen
		longSide = landscape ? w : h;
		shortSide = landscape ? h : w;

		// scale the target size by the screen density
		float densityScale = displayMetrics.density / scaleDivisor;

		// the size we actually want to look like, in the screen resolution
		ww = targetWidth * densityScale;
		hh = targetHeight * densityScale;

		/* ratio that makes the whole image visible, but 1-1 if it already fits
		 */
		fitRatio = Math.min(longSide/ww, shortSide/hh);
		// Capping at 1 means a target that already fits is never enlarged.
		fitRatio = Math.min(fitRatio, 1);
		int fitWW = (int) (ww * fitRatio);
		int fitHH = (int) (hh * fitRatio);
		// Width and height swap in portrait because the fit was worked out against the long and
		// short sides.
		scaledWidth = (landscape ? fitWW : fitHH);
		scaledHeight = (landscape ? fitHH : fitWW);

		// add some extra height
		scaledHeight *= 1.15;

		// but never more than 96% of the screen height
		scaledHeight = Math.min(scaledHeight, (int)(h*0.96));
	}

}
