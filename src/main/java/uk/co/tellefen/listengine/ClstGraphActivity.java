/*
 * Shows the chart view held by the ListSession singleton, re-attaching it to this screen's
 * container on every resume. The menu offers notepad, context help, full help and close actions.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.catalistapp.mab.R;

import org.achartengine.GraphicalView;

public class ClstGraphActivity extends MabDriveRootSherlockActivity {
	
	LinearLayout chartContainer;
	private AlertDialog helpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clst_graph_activity);
		// No up arrow is shown, so the cancel menu item is the in-app way to close.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		chartContainer= (LinearLayout) this.findViewById(R.id.ll_graph_container);
		
        DialogUtils.showShortToast(this, getResources().getString(R.string.charts_tap_hint));
		
	}
	
	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
		
	}
	
	@Override
	protected void onResume (){
		
	//	The chart view may still be attached to an earlier container, so detach it first
		
		chartContainer.removeAllViews();
		GraphicalView layout = ListSession.getInstance().getChartView();
		// A view can have only one parent, so addView would throw while the chart is still
		// attached elsewhere. Clearing the old parent also removes anything else it held.
		if (layout.getParent() != null) ((ViewGroup)layout.getParent()).removeAllViews();
		chartContainer.addView(layout);
		super.onResume();

		
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu){

		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chart_screen_menu, menu);
		
		return true;
			
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.menu_notepad){
			
	    	DialogUtils.openNotepad(this);
	        
	    }else if (id == R.id.menu_cancel) finish();
		else if (id == R.id.menu_context_help){
			
            // The context help dialog uses category 2, subcategory 31, the same pair passed to the
            // help activity below.
            helpDialog = DialogUtils.showHelpDialog(2, 31, this, null, null, null, null, false, null, null, false, false);
			
		}else if (id == R.id.menu_help){

			Intent intent = new Intent(this, ClstHelpActivity.class);
			intent.putExtra("CATEGORY", 2);
			intent.putExtra("SUBCATEGORY", 31);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			
        }
	    // Every item, handled or not, is also passed on to the base class, whose result is
	    // returned.
	    return super.onOptionsItemSelected(item);
	}
	 
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if (helpDialog != null) helpDialog.dismiss();
	}
	
	/**
	 * Fixed answers to base-class hooks: 0 for any dialog action, no contacts request, and Drive
	 * reported as disabled.
	 */
	@Override
	int resolveDialogAction(boolean cancelled) {
		
		return 0;
	}

	@Override
	boolean shouldRequestContacts() {
		return false;
	}

	@Override
	public boolean isDriveEnabled() {
		return false;
	}

}
