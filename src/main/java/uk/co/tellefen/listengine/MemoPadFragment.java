/*
 * Edits one item's notes as free-text memo. populateFields loads the notes for itemId into
 * memoInput, getTitle2 takes a short prefix as the title, and getTextHtml returns the full text.
 * Result code 5 appends text and code 2 sets it, while a number result with code 0 refreshes the
 * ruled lines. isValid and isForcedSave both return true.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.widget.ScrollView;

import com.catalistapp.mab.R;

public class MemoPadFragment extends ItemEditFragment {

    @Override
    int getLayoutId() {
        return R.layout.mab_module_memo_pad;
    }

    /**
     * Title length in characters used by getTitle2.
     */
    private static int previewLength = 24;

    MabLinedEditText memoInput;
    ScrollView memoScroll;

    @Override
    public void onNumberResult(int eventCode, int motionEventCode) {
        super.onNumberResult(eventCode, motionEventCode);
        switch (eventCode) {
            case 0:
                AppUtils.refreshLines(memoInput, eventCode, motionEventCode);
                break;
            default: 
                break;
        }
    }

    @Override
    public void clearFields() {
        super.clearFields();
        memoInput.setText("");
    }

    @Override
    public void bindViews() {
        super.bindViews();
        memoInput = (MabLinedEditText) findView(R.id.let_ma_memo_pad_input_container);
        memoScroll = (ScrollView) findView(R.id.sv_ma_memo_pad_background);
    }


    @Override
    public boolean hasUnsavedChanges() {
        // Any non-empty memo counts as unsaved, even if it matches what was loaded.
        return super.hasUnsavedChanges() || !memoInput.getText().toString().equals("");
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    boolean isForcedSave() {
        return true;
    }

    @Override
    public void onResult(int resultCode, String resultString) {
        super.onResult(resultCode, resultString);
        switch (resultCode) {
            case 5:
                AppUtils.appendText(memoInput, miniAppId, resultString, listId);
                break;
            case 2:
                AppUtils.applyTextValue(memoInput, miniAppId, resultString, listId);
                break;
            default: 
                break;
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
    }


    @Override
    void onItemsLoaded(ListItem result) {
    }

    @Override
    void restoreState(Bundle savedInstanceState) {
    }


    @Override
    void populateFields(ListDatabase db, Bundle savedInstanceState) {
        super.populateFields(db, savedInstanceState);
        // itemId is narrowed to int for getItemNotes.
        memoInput.setText(db.getItemNotes((int) itemId));
    }

    @Override
    String getTitle2() {
        String teaser = memoInput.getText().toString();
        // Takes at most previewLength characters: a 30-character memo gives its first 24, a
        // 10-character memo stays whole, and an empty memo gives an empty title.
        return teaser.substring(0, Math.min(teaser.length(), previewLength));
    }

    @Override
    void bindItem(ListDatabase db, long itemId) {

    }

    @Override
    String getTextHtml() {
        return memoInput.getText().toString();
    }
}
