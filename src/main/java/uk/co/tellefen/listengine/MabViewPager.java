/*
 * A ViewPager whose swiping can be switched off, and whose height, when it is given an AT_MOST
 * spec, fits its tallest page. setPagingEnabled takes effect on the next touch.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class MabViewPager extends ViewPager  {

	private boolean pagingEnabled;

	public MabViewPager(Context context) {
		super(context);
		this.pagingEnabled = true;
	}
	
	public MabViewPager(Context context, AttributeSet attrs) {
		super (context, attrs);
		this.pagingEnabled = true;
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event){
		// When paging is off, returning false here and in onInterceptTouchEvent means the pager
		// neither consumes touches nor takes them from its children.
		if (this.pagingEnabled) {
			return super.onTouchEvent(event);
		}
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent (MotionEvent event){
		if (this.pagingEnabled) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}
	
	public void setPagingEnabled (boolean b) {
		this.pagingEnabled = b;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // EXACTLY and UNSPECIFIED heights go straight to ViewPager; only an AT_MOST height is
	    // resized.
	    if (!(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)) {
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            return;
	    }
	    // Wrap the pager's height to its tallest child.
	    int height = 0;
	    for(int i = 0; i < getChildCount(); i++) {
	            View child = getChildAt(i);
	            // Each child is measured with no height limit to find its natural height; pages of
	            // 120 and 300 pixels give an exact height of 300.
	            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
	                            0,
	                            MeasureSpec.UNSPECIFIED));
	            int h = child.getMeasuredHeight();
	            if(h > height) {
	                    height = h;
	            }
	    }
	    if(height != 0) {
	            // At least one child has a height.
	            heightMeasureSpec = MeasureSpec
	                            .makeMeasureSpec(height, MeasureSpec.EXACTLY);
	    } else {
	            // No child height, fall back to a short fixed height.
	            heightMeasureSpec = MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY);
	    }
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	

}
