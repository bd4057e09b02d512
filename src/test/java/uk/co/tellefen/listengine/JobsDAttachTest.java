package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 16, 18 and 20: attach an image from the device; pick a video, PDF or folder from the library. */
@RunWith(RobolectricTestRunner.class)
public class JobsDAttachTest {

	/** The picker, started as AttachmentFragment starts it for an image, hands back the picked one. */
	@Test
	public void pickerReturnsThePickedImageForTheRow() {
		Intent start = new Intent().putExtra("ROWID", 5).putExtra("EXTRAATTACHTYPE", 1).putExtra("IMAGEURI", "");
		MabActivityAttachments picker = Robolectric.buildActivity(MabActivityAttachments.class, start).create().start().resume().get();
		ShadowActivity shadow = shadowOf(picker);
		Intent open = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
		assertEquals("image/*", open.getType());
		Uri photo = Uri.parse("content://media.example/images/7");
		shadow.receiveResult(open, Activity.RESULT_OK, new Intent().setData(photo));
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(photo, shadow.getResultIntent().getParcelableExtra("ATTACHEDIMAGEURI"));
		assertEquals(5, shadow.getResultIntent().getIntExtra("ROWID", -1));
	}

	/** The video (211), PDF (196) and folder (191) buttons open the library for what they pick. */
	@Test
	public void libraryButtonsOpenTheLibraryInTheirOwnModes() {
		MabActivity app = JobsBAddModuleTest.designWithModule("Club");
		android.view.View rows = JobsBAddModuleTest.moduleProperties(app).getView();
		int[][] buttons = {{com.catalistapp.mab.R.id.btn_video_picker, 211, 3}, {com.catalistapp.mab.R.id.btn_pdf_picker, 196, 2},
				{com.catalistapp.mab.R.id.btn_pdf_picker, 191, 4}};
		for (int[] button : buttons) {
			JobsBAddModuleTest.propertyView(rows, android.widget.Button.class, button[0], button[1]).performClick();
			Intent library = JobsBRunAppTest.nextOf(app, MabActivityImageLibrary.class);
			assertEquals(button[2], library.getIntExtra("EX_MT", -1));
			assertEquals(ListEngineConfig.MODE_FIRST, library.getIntExtra("EX_LT_THM_OVRIDE", -1));
		}
	}
}
