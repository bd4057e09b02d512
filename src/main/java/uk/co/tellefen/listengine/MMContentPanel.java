package uk.co.tellefen.listengine;

import android.os.Bundle;

import com.catalistapp.mab.R;

/**
 * Shows what a module holds, as a preview: its name and, in display mode 0, what its type does.
 * The module is the "MODID" argument.
 */
public class MMContentPanel extends ConfirmDialogBase {

	private int displayMode = 0;
	private String title;
	private String content = "";

	public MMContentPanel() {
	}

	public MMContentPanel(int displayMode, String title) {
		this.displayMode = displayMode;
		this.title = title;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	@Override
	void onRestoreExtras(Bundle args) {
		ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
		int type = db.getModuleType(moduleId);
		String name = db.getPropertyText(moduleId, Integer.valueOf(type), 4, 0);
		db.closeDatabase();
		content = name == null ? "" : name;
		String[] descriptions = getResources().getStringArray(R.array.mab_module_descriptions);
		if (displayMode == 0 && type >= 0 && type < descriptions.length) {
			content += AppUtils.LINE_BREAK + AppUtils.LINE_BREAK + descriptions[type];
		}
	}

	@Override
	String getDialogTitle() {
		return title != null ? title : getString(R.string.mab_article_preview_button_text);
	}

	@Override
	String getMessage2() {
		return content;
	}

	@Override
	boolean saveInput(ListDatabase db) {
		return true;
	}
}
