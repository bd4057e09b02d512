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

/** Job 16: attach an image from the device. */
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
}
