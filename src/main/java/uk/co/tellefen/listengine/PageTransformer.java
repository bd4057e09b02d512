/*
 * Animates ViewPager page swipes in one of three styles chosen by the constructor's integer: 2 is
 * stack, 3 is depth and 4 is Y-axis rotation. Any other value, including the default 1, leaves
 * pages untouched. Position is the pager's offset: 0 is centred, -1 is one page to the left and 1
 * is one page to the right.
 */
package uk.co.tellefen.listengine;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PageTransformer implements ViewPager.PageTransformer {
	
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;
	
	private int transformType = 1;
	
	public PageTransformer(int thisTransform) {
		transformType = thisTransform;
	}
	
	private void applyRotation(View page, float position){
		// Rotation is proportional to position: position 1 gives -30 degrees and -0.5 gives 15.
		page.setRotationY(position * -30f);
	}
	
	private void applyDepthTransform(View page, float position) {
		if (position < 0 && position > -1) {
			// Fade and scale the page while holding it in place

			float scaleFactor = MIN_SCALE + ( 1 - MIN_SCALE) * Math.abs(Math.abs(position) -1);
			float alpha = Math.max(0f, 1 - Math.abs(position));
			float translationX = -position * page.getWidth();
			
			page.setAlpha(alpha);
			page.setTranslationX(translationX);
			page.setScaleX(scaleFactor);
			page.setScaleY(scaleFactor);
			
		} else {
			// Resets every property so that a page returning to the centre or moving right drops
			// any earlier fade or scale.
			page.setAlpha(1);
			page.setTranslationX(0);
			page.setScaleX(1);
			page.setScaleY(1);
		// Position is moving out of the screen or on a different page - don't translate it
			
		}
	}
	
	private void applyStackTransform(View page, float position) {
		
		final int pageWidth = page.getWidth();
		final int pageHeight = page.getHeight();
		
		
		if (position < -1) {
			page.setAlpha(0);
		} else if (position <= 1) { // [-1,1]
			// Scale never drops below 0.85. Example at position 0.1: scale is 0.9 and alpha is 0.5
			// + (0.05/0.15)*0.5 ≈ 0.67. From |position| 0.15 on, scale stays at 0.85 and alpha at
			// 0.5.
			final float scaleFactor = Math.max(
					MIN_SCALE,
					1 - Math.abs(position)
					);
			float vertMargin = pageHeight * (1 - scaleFactor) / 2 ;
			float horzMargin = pageWidth * (1 - scaleFactor) / 2 ;
			
			if (position < 0) {
				// Shifts the shrunken page back toward the centre by the horizontal margin less
				// half the vertical margin, mirrored for each side.
				page.setTranslationX(horzMargin - vertMargin / 2);
			} else {
				page.setTranslationX(-horzMargin + vertMargin / 2);
			}
			
			page.setScaleX(scaleFactor);
			page.setScaleY(scaleFactor);
			page.setAlpha( MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
		} else {
			page.setAlpha(0);
		}
	}

	@Override
	public void transformPage(View pView, float pPosition) {
		switch (transformType) {
		case 3:
			applyDepthTransform(pView, pPosition);
			break;

		case 4:
			applyRotation(pView, pPosition);
			break;
			
		case 2:
			applyStackTransform(pView, pPosition);
			break;
		}
	}

}
