package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.catalistapp.mab.R;

/**
 * The list screen that SelectList's new-location mode starts: ROWID NO_ID is a new list under
 * PARENTROWID, which the user names here. In NEWLISTFROMCFGMODE its list type is picked next
 * (SelectConfigForList, which leaves the rest of the flow to this screen), and the new list then
 * opens on the list screen. A ROWID of a list opens that list.
 */
@TargetApi(11)
public class ListEngineActivity extends BaseActivity {
	private int rowId;
	private String title;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		rowId = getIntent().getIntExtra("ROWID", ListConfigActivity.NO_ID);
		title = getIntent().getStringExtra("TITLE");
		if (rowId != ListConfigActivity.NO_ID) {
			openList(getIntent().getIntExtra("CONFIGID", ListConfigActivity.NO_ID));
		} else if (state == null || state.getInt("NEWROWID", ListConfigActivity.NO_ID) == ListConfigActivity.NO_ID) {
			final EditText titleEdit = new EditText(this);
			new AlertDialog.Builder(this)
					.setTitle(R.string.list_engine_new_list_title)
					.setView(titleEdit)
					.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							addList(titleEdit.getText().toString().trim());
						}
					})
					.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})
					.show();
		} else {
			rowId = state.getInt("NEWROWID", ListConfigActivity.NO_ID);
			title = state.getString("NEWTITLE");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("NEWROWID", rowId);
		outState.putString("NEWTITLE", title);
	}

	/** Adds the list of the title under the chosen parent; an empty title adds nothing. */
	private void addList(String listTitle) {
		if (listTitle.length() == 0) {
			finish();
			return;
		}
		title = listTitle;
		ListDatabase db = new ListDatabase(this);
		AppUtils.openDatabase(db, null, null);
		rowId = (int) db.insertItem(this, title, 0, "", null, null, null, null,
				Integer.valueOf(getIntent().getIntExtra("PARENTROWID", ListConfigActivity.NO_ID)), "", 1);
		db.closeDatabase();
		if (getIntent().getBooleanExtra("NEWLISTFROMCFGMODE", false)) {
			startActivityForResult(new Intent(this, SelectConfigForList.class).putExtra("ITEMROWID", rowId)
					.putExtra("NEWSUBLIST", true).putExtra("NEWLISTFROMCFGMODE", true).putExtra("LISTTITLE", title), 1);
		} else {
			openList(getIntent().getIntExtra("CONFIGID", ListConfigActivity.NO_ID));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			ListDatabase db = new ListDatabase(this);
			AppUtils.openDatabase(db, null, null);
			int configId = db.getItemConfigId(rowId);
			db.closeDatabase();
			openList(configId);
		} else {
			finish();
		}
	}

	/** Shows the list on the list screen, in place of this one. */
	private void openList(int configId) {
		startActivity(new Intent(this, ListConfigActivity.class).putExtra("CONFIGID", configId)
				.putExtra("ROWID", rowId).putExtra("TITLE", title));
		finish();
	}
}
