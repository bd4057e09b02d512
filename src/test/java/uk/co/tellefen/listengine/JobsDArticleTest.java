package uk.co.tellefen.listengine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 15: write an article insert in the text editor and preview it. */
@RunWith(RobolectricTestRunner.class)
public class JobsDArticleTest {

	@Test
	public void insertWrittenInTheTextEditorIsPreviewed() {
		MabActivity app = JobsBAddModuleTest.designWithModule("Paper");
		PropertiesDialog properties = JobsBAddModuleTest.moduleProperties(app);
		JobsBAddModuleTest.propertyView(properties.getView(), Button.class, R.id.btn_ma_module_article_insert_capture, 108).performClick();
		ShadowLooper.idleMainLooper();
		ArticleInsertDialog insert = (ArticleInsertDialog) app.getSupportFragmentManager().findFragmentByTag("InsertCaptureDialog");
		insert.getDialog().findViewById(R.id.rb_insert_type_text).performClick();
		insert.getDialog().findViewById(R.id.btn_insert_text_editor).performClick();
		ShadowLooper.idleMainLooper();
		InsertCaptureTextDialog editor = (InsertCaptureTextDialog) app.getSupportFragmentManager().findFragmentByTag("FormattedTextDialog");
		((MabFormattedEditText) editor.getDialog().findViewById(R.id.mfet_text_capture)).setText("Match tonight");
		((AlertDialog) editor.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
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
