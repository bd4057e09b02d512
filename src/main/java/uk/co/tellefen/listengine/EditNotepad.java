/*
 * Edits a single stored notepad text in a dialog-styled screen. loadNote sizes the window and
 * reads the note from ListDatabase, or creates the notepad row when none exists. onClick saves the
 * text back and closes, emails it, clears the field or inserts a bullet. Each database use opens
 * and closes its own ListDatabase.
 */
package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.catalistapp.mab.R;

@TargetApi(11)
public class EditNotepad extends Activity implements View.OnClickListener {
	EditText noteText;

	private Button saveButton;
	private Button cancelButton;
	private Button deleteButton;
	private Button bulletButton;
	private Button emailButton;
	ListDatabase db;
	private boolean lightTheme;

	/**
	 * The platform's line separator, placed before each inserted bullet.
	 */
	private static final String lineSeparator = System.getProperty(
			"line.separator").toString();

	// THIS ACTIVITY IS A DIALOG

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The theme comes from the LightTheme shared preference, which defaults to dark; setTheme
        // runs before setContentView.
        lightTheme = PreferenceManager.getDefaultSharedPreferences(EditNotepad.this).getBoolean("LightTheme",
                false);
        if (lightTheme) {
            setTheme(R.style.clst_dialog_light_theme);
        } else {
            setTheme(R.style.clst_dialog_dark_theme);
        }
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_notepad);

		if (Build.VERSION.SDK_INT >= 11) {
		    setFinishOnTouchOutside(false);
		}

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		emailButton = (Button) findViewById(R.id.btn_edit_notepad_email);
		emailButton.setOnClickListener(this);
		saveButton = (Button) findViewById(R.id.btn_edit_notepad_save);
		saveButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.btn_edit_notepad_cancel);
		cancelButton.setOnClickListener(this);
		deleteButton = (Button) findViewById(R.id.btn_edit_notepad_delete);
		deleteButton.setOnClickListener(this);
		bulletButton = (Button) findViewById(R.id.btn_edit_notepad_bullet);
		bulletButton.setOnClickListener(this);
		noteText = (EditText) findViewById(R.id.et_edit_notepad);

		loadNote();
	}

	@TargetApi(13)
	private void loadNote() {
        Display display = getWindowManager().getDefaultDisplay();
        int width; int height;
        Point p = new Point();
        if (Build.VERSION.SDK_INT < 13) {
            width = display.getWidth();
            height = display.getHeight();
        } else {
            display.getSize(p);
            width = p.x;
            height = p.y;
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The width is scaled from the display width, while the height fills the screen.
        params.width = DialogUtils.scaleLargeDimension(display.getWidth());
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setSoftInputMode(
        		WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        getWindow().setAttributes(params);

		db = new ListDatabase(getApplicationContext());
		AppUtils.openDatabase(db, null, null);
		Cursor cursor = db.getNotepad();
		// Shows the first row's npd_text with the cursor at its end. When there is no row, one is
		// created and the field stays empty.
		if (cursor.moveToFirst()) {
			noteText.setText(cursor.getString(cursor
					.getColumnIndex("npd_text")));
			noteText.setSelection(noteText.getText().length());
		} else {
			db.createNotepad();
		}
		cursor.close();
		db.closeDatabase();

	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_edit_notepad_save) {
			db = new ListDatabase(getApplicationContext());
			AppUtils.openDatabase(db, null, null);
			// Writes the whole field as the note and closes; cancel closes without writing.
			db.setNotepadText(noteText.getText().toString());
			db.closeDatabase();
			finish();
		} else if (id == R.id.btn_edit_notepad_email) {
			MailShareHelper msh = new MailShareHelper(EditNotepad.this, true);
			msh.sendEmail(noteText.getText().toString());
		} else if (id == R.id.btn_edit_notepad_cancel) {
			finish();
		} else if (id == R.id.btn_edit_notepad_delete) {
			// Only the field is cleared; the stored note changes only if the user then saves.
			noteText.setText("");
		} else if (id == R.id.btn_edit_notepad_bullet) {
			Editable text = noteText.getText();
			// The bullet goes in at the cursor. In an empty note only the bullet symbol and a
			// space are inserted. Otherwise a line separator comes first, even when the cursor is
			// already at the start of a line.
			text.insert(noteText.getSelectionStart(), (text.length() != 0 ? lineSeparator
					: "")
					+ getResources().getString(R.string.general_bullet_symbol)
					+ " ");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
