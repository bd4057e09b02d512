/*
 * Follows an article module from its properties into run mode: an insert is written in the text
 * editor and previewed, then items are added in run mode and their pages checked. It reuses
 * JobsCListsTest's enterText and settle to save item text and wait for loading, while collect
 * gathers the text of every TextView under a view so it can be searched. The insert, editor and
 * preview dialogs are looked up by fragment tag only after the looper runs, because each is shown
 * through a fragment transaction.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;
import android.view.ViewGroup;

/** Job 15: write an article insert in the text editor and preview it; the article shows it, and an item's written text, in run mode. */
@RunWith(RobolectricTestRunner.class)
public class JobsDArticleTest {

	@Test
	public void insertWrittenInTheTextEditorIsPreviewedAndShownInRunMode() throws InterruptedException {
		ActivityController<MabActivity> screen = JobsDTableTest.place(JobsBRunAppTest.newApp("Paper"), 53);
		MabActivity app = screen.get();
		PropertiesDialog properties = JobsBAddModuleTest.moduleProperties(app);
		// Takes the insert capture button from the properties dialog by its id and property
		// number.
		JobsBAddModuleTest.propertyView(properties.getView(), Button.class, R.id.btn_ma_module_article_insert_capture, 108).performClick();
		ShadowLooper.idleMainLooper();
		ArticleInsertDialog insert = (ArticleInsertDialog) app.getSupportFragmentManager().findFragmentByTag("InsertCaptureDialog");
		// The text type is chosen before the editor button is used.
		insert.getDialog().findViewById(R.id.rb_insert_type_text).performClick();
		insert.getDialog().findViewById(R.id.btn_insert_text_editor).performClick();
		ShadowLooper.idleMainLooper();
		InsertCaptureTextDialog editor = (InsertCaptureTextDialog) app.getSupportFragmentManager().findFragmentByTag("FormattedTextDialog");
		((MabFormattedEditText) editor.getDialog().findViewById(R.id.mfet_text_capture)).setText("Match tonight");
		((AlertDialog) editor.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the editor's save so the insert holds the text before the preview opens.
		ShadowLooper.idleMainLooper();
		((AlertDialog) insert.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		// The preview is a child of the insert dialog, opened by its neutral button.
		ArticlePreviewDialog preview = (ArticlePreviewDialog) insert.getChildFragmentManager().findFragmentByTag("PREVIEW");
		assertNotNull("no preview shown", preview);
		assertTrue(preview.getDialog().isShowing());
		StringBuilder shown = new StringBuilder();
		// Gathers the text of every TextView in the preview window, separated by '|', so the
		// written text is found wherever it appears.
		collect(preview.getDialog().getWindow().getDecorView(), shown);
		assertTrue(shown.toString(), shown.toString().contains("Match tonight"));

		// Kept, the insert shows on the article's page in run mode, under the text written for it with "+";
		// a text of blanks adds no page.
		((AlertDialog) insert.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The insert is kept with its positive button and the properties with OK before the app is
		// run.
		properties.getView().findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		ModuleListFragment article = JobsDTableTest.module(JobsDTableTest.run(screen));
		article.findView(R.id.btn_ma_mod_agg_floating_add).performClick();
		// A non-breaking space followed by a space counts as blank, so no page follows.
		JobsCListsTest.enterText(app, "\u00a0 ");
		assertEquals(0, article.pager.getAdapter().getCount());
		article.findView(R.id.btn_ma_mod_agg_floating_add).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog text = (AlertDialog) ((FormattedTextDialog) app.getSupportFragmentManager().findFragmentByTag("ITEM_TEXT")).getDialog();
		((MabFormattedEditText) text.findViewById(R.id.mfet_text_capture)).setText(Html.fromHtml("<b>Derby</b> day"));
		text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The assertions below expect the bold text as a plain title; settle waits for the pager
		// to be filled.
		JobsCListsTest.settle();
		// the page spans the module, and the pager takes the module's height below its toolbar
		article = JobsDTableTest.module(app);
		View page = article.pager.getChildAt(0);
		assertEquals(article.getView().getWidth(), page.getWidth());
		assertEquals(article.getView().getHeight(), article.pager.getBottom());
		assertEquals("Derby day", ((TextView) page.findViewById(R.id.tv_mab_module_pager_title)).getText().toString());
		shown.setLength(0);
		// The insert text is looked for in the page's formatted text view.
		collect(page.findViewById(R.id.ftv_mab_module_pager), shown);
		assertTrue(shown.toString(), shown.toString().contains("Match tonight"));

		// Menu, List actions, Details edits the page shown
		article.findView(R.id.btn_ma_mod_agg_floating_add).performClick();
		JobsCListsTest.enterText(app, "Cup final");
		article = JobsDTableTest.module(app);
		// Selects the second page, Cup final, so that Details edits it.
		article.pager.setCurrentItem(1);
		article.findView(R.id.btn_ma_mod_agg_menu).performClick();
		ShadowLooper.idleMainLooper();
		((ListActionsFragment) app.getSupportFragmentManager().findFragmentByTag("LIST_ACTIONS")).getDialog().findViewById(R.id.btn_mab_list_edit_details).performClick();
		ShadowLooper.idleMainLooper();
		text = (AlertDialog) ((FormattedTextDialog) app.getSupportFragmentManager().findFragmentByTag("ITEM_TEXT")).getDialog();
		// The details dialog is prefilled with the shown page's title.
		assertEquals("Cup final", ((MabFormattedEditText) text.findViewById(R.id.mfet_text_capture)).getText().toString().trim());
		JobsCListsTest.enterText(app, "Cup replay");
		// The edit lands on the second item, not the first.
		assertEquals("Cup replay", JobsDTableTest.<ModuleListFragment>module(app).items.get(1).getTitle());
	}

	/**
	 * Walks the tree in preorder, appending a view's own text and then its children's in order,
	 * each followed by '|'; EditTexts and Buttons are TextViews, so their text is included too.
	 */
	static void collect(View v, StringBuilder out) {
		if (v instanceof TextView) {
			out.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
