package uk.co.tellefen.listengine;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a short tap on a text layout into a click on the link under the finger.
 */
public class ItemTouchListener implements View.OnTouchListener {
	private double moveDistance = 0.0d;
	private float downX;
    private float downY;
    private float moveX;
    private float moveY = 0f;
    
    private final FlowTextLayoutBuilder hitProvider;
    
    private LinkClickListener listener;
    
    public ItemTouchListener(FlowTextLayoutBuilder hitProvider) {
		this.hitProvider = hitProvider;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int eventAction = event.getAction(); 
		
		// Each new gesture resets the movement so an earlier drag does not block this tap.
		if (eventAction == MotionEvent.ACTION_DOWN)
		{	
			moveDistance = 0.0d;
			downX = event.getX();
			downY = event.getY();
		}
		
		if (eventAction == MotionEvent.ACTION_MOVE) {
	        moveX = event.getX();
        	moveY = event.getY();
        	moveDistance = distance(downX, downY, moveX, moveY);
        	
	    }
		
		// only a touch that barely moved counts as a click
		if (moveDistance < 10d)
		{
			if (eventAction == MotionEvent.ACTION_UP)
			{			
				return onClick(event.getX(), event.getY());
			}
			else
			{
				return true;
			}
		}
		else
		{
			// Once the finger has moved far, the event is passed on so scrolling still works.
			return false;
		}	
	}
	
	private boolean onClick(float x, float y) {
		
		for(LinkRun r:hitProvider.getLinks())
		{
		
			float l = r.left;
			float t = r.top;
			float rt = r.left + r.width;
			float b = r.top + r.height;
			
			// Check if the x and y position of the touch is inside the bounding box of the text
			if(x > l && x < rt && y > t && y < b){
				
				notifyItemClicked(r.text);
				
				return true;		
			} 

		}

		
		return false;
	}
	
	// If a listener is registered, fire its onLinkClick() method
	private void notifyItemClicked(String text) {
		
		if (listener != null) 
		{
			listener.onLinkClick(text);
		}
	}
	
	// Method to calculate the distance between two points
	protected static double distance(float x1, float y1, float x2, float y2) {
		// Plain Euclidean distance: a 6 by 8 move gives 10, which is no longer a tap.
		return Math.sqrt( Math.pow( x1 - x2, 2) + Math.pow( y1-y2 ,2));
	}

	public LinkClickListener getListener() {
		return listener;
	}

	public void setListener(LinkClickListener listener) {
		this.listener = listener;
	}
}
