/*
 * A placeholder fragment whose view, listener, restore and host pause/stop hooks are all empty; it
 * refuses refresh, reports its input as empty and is not retained.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;

public class BlankModule extends BaseFragment
{
	@Override
	public void bindViews() {
	}

	@Override
	public void bindListeners() {
	}

	@Override
	public void restoreDisplayState(Bundle savedInstanceState) {
	}

	@Override
    public void onHostPause() {
    }

	@Override
	public void onHostStop() {
	}

	@Override
	public boolean allowsRefresh() {
		return false;
	}

	@Override
	public boolean isInputEmpty() {
		return true;
	}

	@Override
	public boolean isRetained() {
		return false;
	}

}
