package uk.co.tellefen.listengine;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

class WeightAnimation extends Animation {

	boolean shouldApply = false;
    private final float weightDelta;
    LinearLayout target;
    private final float endWeight;
    private final float startWeight;

    // animates the layout weight of the view from startWeight to endWeight
    public WeightAnimation(float startWeight, float endWeight, LinearLayout view) {
    	
    	this.endWeight = endWeight;
        this.startWeight = startWeight;
        weightDelta = endWeight - startWeight;
        target = view;
    }

    /**
     * Reset on every frame, so applyFinalHeight can run again after any later frame.
     */
    private boolean applied = false;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	
    	// get the data we are animating
    	applied = false;
        // interpolatedTime runs from 0 to 1, e.g. from 0 to 2 at 0.25 gives 0.5.
        float newWeight = startWeight + weightDelta * interpolatedTime;

        // Get the layout parameters for the view we're animating
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) target.getLayoutParams();

        // Update the 'weight' value of the layout parameters
        layoutParams.weight = newWeight;

        // Apply the updated layout parameters 
        target.setLayoutParams(layoutParams);
    }

    /**
     * Sets the final height once: wrap the content if expanded, zero if collapsed
     */
    public void applyFinalHeight() {
    	// apply final height if we have one
        if (shouldApply && !applied) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) target.getLayoutParams();
    		// A non-zero end weight means expanded and wraps its content; zero collapses the
    		// height to 0.
    		if (endWeight!=0)
    			layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
    		else
    			layoutParams.height = 0;
    		applied = true;
            target.setLayoutParams(layoutParams);
    	}
	}

	public void setShouldApply(boolean shouldApply) {
		this.shouldApply = shouldApply;
	}

    @Override
    public boolean willChangeBounds() {
        // True because changing the weight changes the view's size.
        return true;
    }
}
