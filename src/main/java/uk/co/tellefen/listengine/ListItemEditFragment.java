/*
 * Turns an item editor into a single-vote poll. bindItem reads the answer configuration and the
 * answers stored under this item, and resetViews and buildPollView rebuild the radio options. A
 * checked option fills the title and also stores or updates the current user's vote, unless it is
 * only the saved answer being shown. After a vote the answers are reloaded and the option views
 * are rebuilt on a later pass of the UI thread. populateFields drives the first load, after the
 * item editor's own fields are filled.
 */
package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for editors whose item is an answer picked from a set of options (the poll). The options
 * show as radio buttons in the fields panel; the one picked becomes the item's title, which the
 * item editor saves. The answers given so far are the items of the configuration that
 * readVoteState returns. The is*Visible hooks choose which parts of the editor show.
 */
public abstract class ListItemEditFragment extends ItemEditFragment {

	/** The answers given so far. */
	protected List<ListItem> items = new ArrayList<ListItem>();
	/** The configuration that holds the answers. */
	protected long itemRowId = -1;
	/** The field of that configuration that holds an answer's option. */
	protected int answerFieldId = -1;
	/** Set while the option this item holds is checked again, which is no new answer. */
	private boolean restoringAnswer;
	protected LinearLayout specialArea;
	protected ScrollView fieldsScrollView;
	protected LinearLayout chartHost;
	private RadioGroup optionGroup;
	private TextView fieldHintView;
	private TextView fieldTitleHintView;

	@Override
	int getLayoutId() {
		return R.layout.mab_module_list_item_edit;
	}

	@Override
	public void bindViews() {
		super.bindViews();
		fieldsScrollView = (ScrollView) findView(R.id.sv_mab_item_edit_fields);
		optionGroup = (RadioGroup) findView(R.id.rg_mab_item_edit_options);
		fieldHintView = (TextView) findView(R.id.tv_mab_item_edit_field_hint);
		fieldTitleHintView = (TextView) findView(R.id.tv_mab_item_edit_field_title_hint);
		specialArea = (LinearLayout) findView(R.id.ll_mab_item_edit_special);
		chartHost = (LinearLayout) findView(R.id.ll_mab_item_edit_chart);
	}

	@Override
	public void bindListeners() {
		super.bindListeners();
		optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The radio button ids are the option indexes; the picked option becomes the
				// answer that the editor saves as the item's title.
				if (checkedId >= 0 && titleField != null) {
					titleField.setText(getOptionText(checkedId));
				}
				// -1 is what a RadioGroup reports when its check is cleared, so only a real option
				// is stored. restoringAnswer blocks the store while buildPollView checks the saved
				// answer.
				if (checkedId >= 0 && !restoringAnswer) {
					storeAnswer(checkedId);
				}
			}
		});
	}

	/**
	 * Stores the user's answer under the module's item, its option index in the answer field, and
	 * shows it counted. One vote per user, as ListDatabase.addConnectedItem holds it for item
	 * votes: the answer is owned by the user, and a user who has answered changes that answer.
	 */
	void storeAnswer(int optionIndex) {
		ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
		// The vote belongs to the remote id of the current user.
		long userId = AppContextProvider.getInstance().getCurrentUser().getRemoteId();
		// Looks up this user's earlier answer under the item; 0 means there is none yet.
		long answer = db.getConnectedItemId(itemId, userId, 1);
		if (answer == 0) {
			// A first vote becomes a new item titled with the option text and owned by the user,
			// with the option index stored as text in the answer field. For example, option 2
			// stores "2".
			answer = db.insertItem(getActivity(), getOptionText(optionIndex), 0, "", null, null, null, null, Integer.valueOf((int) itemId), "", 1);
			db.setItemUser(answer, userId);
			db.insertItemField(answer, itemRowId, answerFieldId, String.valueOf(optionIndex));
		} else {
			// A repeat vote renames the existing answer and overwrites every field value it has
			// with the new index, so no second answer item is made.
			db.setListItemTitle(Integer.valueOf((int) answer), getOptionText(optionIndex));
			Cursor values = db.queryItemFields((int) answer);
			while (values.moveToNext()) {
				db.setItemFieldText(values.getLong(values.getColumnIndex("_id")), String.valueOf(optionIndex));
			}
			values.close();
		}
		// items is reloaded while the database is still open, so the loaded answers include this
		// vote.
		bindItem(db, itemId);
		db.closeDatabase();
		// The rebuild is posted rather than run at once, so the radio group is not emptied while
		// it is still handling the check that led here.
		optionGroup.post(new Runnable() {
			@Override
			public void run() {
				resetViews();
				buildPollView(null);
			}
		});
	}

	/** The answers are the items under the module's item, each with the value of its answer field. */
	@Override
	void bindItem(ListDatabase db, long itemId) {
		// readVoteState picks the configuration. Its first field, if any, becomes the answer
		// field; otherwise answerFieldId is -1.
		itemRowId = readVoteState(db);
		Cursor fields = db.queryConfigFields(Integer.valueOf((int) itemRowId), false);
		answerFieldId = fields.moveToFirst() ? fields.getInt(fields.getColumnIndex("_id")) : -1;
		fields.close();
		// A fresh list is made on each load, so repeated loads never duplicate answers.
		items = new ArrayList<ListItem>();
		Cursor c = db.queryChildItems(Integer.valueOf((int) itemId), false, false);
		while (c.moveToNext()) {
			ListItem answer = new ListItem(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("mmi_title")));
			Cursor values = db.queryItemFields(answer.getId());
			while (values.moveToNext()) {
				// Each stored value becomes a ConfigField tied to the answer configuration. It
				// keeps the field id and the stored text, for example the option index "2".
				answer.addEntry(new ConfigField(values.getInt(values.getColumnIndex("_id")), (int) itemRowId,
						values.getInt(values.getColumnIndex("mmi_fld_item_config_fld_id")),
						values.getString(values.getColumnIndex("mmi_fld_item_text")), 6, "", false, 1, false));
			}
			values.close();
			items.add(answer);
		}
		c.close();
	}

	@Override
	void onItemsLoaded(ListItem item) {
	}

	@Override
	void populateFields(ListDatabase db, Bundle savedInstanceState) {
		// The order matters: the base editor fills its fields first, then the answers are loaded.
		// resetViews must empty the option group before buildPollView adds buttons, so options are
		// never added twice.
		super.populateFields(db, savedInstanceState);
		bindItem(db, itemId);
		resetViews();
		buildPollView(savedInstanceState);
	}

	boolean hasItems() {
		return !items.isEmpty();
	}

	//
	// Template methods
	//
	/** Empties the option list and the special area, and shows the parts the hooks allow. */
	void resetViews() {
		optionGroup.removeAllViews();
		specialArea.removeAllViews();
		// The options panel shows only when a subclass reports radio options.
		fieldsScrollView.setVisibility(hasFieldRadioOptions() ? View.VISIBLE : View.GONE);
		fieldHintView.setText(getFieldHint());
		fieldTitleHintView.setText(getFieldTitleHint());
		if (titleField != null) {
			titleField.setVisibility(isTitleVisible() ? View.VISIBLE : View.GONE);
		}
		if (textEditor != null) {
			textEditor.setVisibility(isNotesPanelVisible() ? View.VISIBLE : View.GONE);
		}
	}

	/** Adds a radio button per option and checks the one this item holds. */
	void buildPollView(Bundle savedInstanceState) {
		// With no options, the option group stays empty.
		String[] options = getRadioOptions();
		if (options == null) {
			return;
		}
		for (int i = 0; i < options.length; i++) {
			RadioButton button = new RadioButton(getActivity());
			// Button ids equal the option indexes 0 to n-1, which the change listener and
			// getOptionText rely on.
			button.setId(i);
			button.setText(getOptionText(i));
			// Read-only editors still show the options but disable them.
			button.setEnabled(!isReadOnly());
			optionGroup.addView(button);
		}
		// The first list item's title is the saved answer. Only a non-empty title is checked, and
		// under restoringAnswer, so the check does not count as a new vote.
		if (listItems.size() > 0 && listItems.get(0).getTitle() != null && !listItems.get(0).getTitle().equals("")) {
			restoringAnswer = true;
			optionGroup.check(getOptionIndex(listItems.get(0).getTitle()));
			restoringAnswer = false;
		}
	}

	String[] getRadioOptions() {
		return null;
	}

	String getOptionText(int optionIndex) {
		String[] options = getRadioOptions();
		// An index past the end, or no options at all, gives "" instead of an exception.
		return options != null && optionIndex < options.length ? options[optionIndex] : "";
	}

	int getOptionIndex(String listKey) {
		// Returns option 0 for any title unless overridden.
		return 0;
	}

	/** The configuration that holds the answers: the item's own. */
	long resolveItemRowId(ListDatabase db) {
		return db.getItemConfigId((int) itemId);
	}

	/**
	 * Hook for the configuration that bindItem reads; by default this is the item's own
	 * configuration.
	 */
	long readVoteState(ListDatabase db) {
		return resolveItemRowId(db);
	}

	void configureAdapter(MabListAdapter adapter) {
	}

	CharSequence getFieldHint() {
		return "";
	}

	CharSequence getFieldTitleHint() {
		return "";
	}

	boolean hasFieldRadioOptions() {
		return false;
	}

	boolean shouldShowAll() {
		return false;
	}

	boolean isPathVisible() {
		return true;
	}

	boolean isConfigNameVisible() {
		return true;
	}

	boolean isTitleVisible() {
		return true;
	}

	boolean isNotesPanelVisible() {
		return true;
	}

	boolean isRemindVisible() {
		return true;
	}

	boolean isTodoVisible() {
		return true;
	}

	boolean isFavouritable() {
		return true;
	}

	public int getEditorMode() {
		return 0;
	}

	boolean isReadOnly() {
		return readOnly;
	}
}
