/*
 * A screen-list dialog whose screens come from the resource id given at construction; it stays
 * undismissable while hosted by MabActivity.
 */
package uk.co.tellefen.listengine;

public class ActivityBoundDialog extends ScreenListFragment {

	private long resourceId = -1;

	public ActivityBoundDialog() {
		super();
	}

	public ActivityBoundDialog(long resourceId, long appId, String title) {
		this.appId = appId;
		this.title = title;
		this.resourceId = resourceId;
	}
	
	@Override
	boolean isDismissable() {
		return !(getActivity() instanceof MabActivity);
	}

	@Override
	public void fillScreenList(ListDatabase db, int extra) {
		// The long resource id is narrowed to int before the lookup.
		screens = db.getScreenList((int) resourceId, 0);
	}

	@Override
	protected void updateFirstScreen(ListDatabase db, long id) {
		// Do not update 
	}

}
