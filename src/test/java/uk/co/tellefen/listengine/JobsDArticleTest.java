package uk.co.tellefen.listengine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 15: write an article insert and preview it. */
@RunWith(RobolectricTestRunner.class)
public class JobsDArticleTest {

	@Test
	public void typedInsertIsPreviewed() {
		MabActivity host = JobsBRunAppTest.run(JobsBRunAppTest.newApp("Paper"));
		long moduleId = JobsDTableTest.placeModule(host);
		ArticleInsertDialog insert = new ArticleInsertDialog(1);
		Bundle args = new Bundle();
		args.putString(BaseDialogFragment2.KEY_INITIAL_VALUE, "");
		args.putInt(BaseDialogFragment2.KEY_PROPERTY_TYPE, 108);
		args.putLong(BaseDialogFragment2.KEY_MODULE_ID, moduleId);
		args.putInt(BaseDialogFragment2.KEY_PROPERTY_LEVEL, 0);
		args.putLong(BaseDialogFragment2.KEY_MINI_APP_ID, host.lastPurchaseId);
		insert.setArguments(args);
		host.getSupportFragmentManager().beginTransaction().add(insert, "InsertCaptureDialog").commitNow();
		((android.widget.RadioButton) insert.getDialog().findViewById(com.catalistapp.mab.R.id.rb_insert_type_text)).performClick();
		insert.onTextEntered("<b>Match</b> tonight", 108, false);
		((AlertDialog) insert.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		ArticlePreviewDialog preview = (ArticlePreviewDialog) insert.getChildFragmentManager().findFragmentByTag("PREVIEW");
		assertNotNull("no preview shown", preview);
		assertTrue(preview.getDialog().isShowing());
		StringBuilder shown = new StringBuilder();
		collect(preview.getDialog().getWindow().getDecorView(), shown);
		assertTrue(shown.toString(), shown.toString().contains("Match tonight"));
	}

	static void collect(android.view.View v, StringBuilder out) {
		if (v instanceof android.widget.TextView) {
			out.append(((android.widget.TextView) v).getText()).append('|');
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				collect(((android.view.ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
