/*
 * Checks two note-taking screens against the app's database. The first test drives EditNotepad
 * through its buttons: it adds a bullet, opens the e-mail chooser, then saves, and reads the
 * stored text back through ListDatabase. The second places a memo module on a new app's screen and
 * types a memo. It then pauses and stops the screen, and only after that reopens the database to
 * read the item's title and notes. That order matters, because the assertions rely on the save
 * that happens as the screen leaves the foreground.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.catalistapp.mab.R;

/** Job 36: the notepad keeps a note and emails it. */
@RunWith(RobolectricTestRunner.class)
public class JobsENotepadTest {

	@Test
	public void savesTheNoteAndEmailsIt() {
		EditNotepad pad = Robolectric.buildActivity(EditNotepad.class).create().start().resume().get();
		EditText note = pad.findViewById(R.id.et_edit_notepad);
		note.setText("milk");
		// The cursor goes after the last of the four letters, so the bullet is inserted after
		// "milk" rather than before it.
		note.setSelection(4);
		pad.findViewById(R.id.btn_edit_notepad_bullet).performClick();
		pad.findViewById(R.id.btn_edit_notepad_email).performClick();
		// The e-mail button starts a chooser, and the real send intent travels inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(pad).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The check is only that the text starts with the note, because the bullet line added
		// above also follows it.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("milk"));
		pad.findViewById(R.id.btn_edit_notepad_save).performClick();
		assertTrue(pad.isFinishing());

		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		// A fresh ListDatabase is opened on the application context, so the check reads what the
		// save button wrote, not the activity's in-memory text.
		AppUtils.openDatabase(db, null, null);
		Cursor c = db.getNotepad();
		c.moveToFirst();
		String bullet = pad.getString(R.string.general_bullet_symbol);
		// The stored text is the note, the platform line separator, the bullet symbol and one
		// space, for example "milk\n• " on a system whose separator is "\n".
		assertEquals("milk" + System.getProperty("line.separator") + bullet + " ", c.getString(c.getColumnIndex("npd_text")));
		c.close();
		db.closeDatabase();
	}

	@Test
	public void memoPadSavesTheMemoWithItsPreviewAsTitle() {
		ActivityController<MabActivity> screen = JobsDTableTest.place(JobsBRunAppTest.newApp("Jobs"), 64);
		MemoPadFragment pad = JobsDTableTest.module(JobsDTableTest.run(screen));
		pad.memoInput.setText("Call the plumber about the kitchen tap on Monday");
		// Pausing and stopping the screen is what makes the memo be written; nothing is read from
		// the database before this.
		screen.pause().stop();

		ListDatabase db = AppUtils.openDatabase(new ListDatabase(RuntimeEnvironment.getApplication()), null, null);
		// The title is the memo's first 24 characters: "Call the plumber about t" is
		// 4+1+3+1+7+1+5+1+1 = 24.
		assertEquals("Call the plumber about t", db.getItemTitle(pad.itemId));
		// The notes keep the full memo. The cast is there because getItemNotes takes an int while
		// itemId is a long.
		assertEquals("Call the plumber about the kitchen tap on Monday", db.getItemNotes((int) pad.itemId));
		db.closeDatabase();
	}
}
