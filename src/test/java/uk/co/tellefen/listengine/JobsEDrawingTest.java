package uk.co.tellefen.listengine;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 35: draw a stroke and save the drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsEDrawingTest {

	@Test
	public void drawsAStrokeAndSavesIt() throws Exception {
		DrawingFragment drawing = JobsEClocksTest.host(new DrawingFragment(), 0);
		MabDrawingView view = drawing.findView(R.id.dv_drawing);
		int y = view.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int x = 10; x <= 100; x += 10) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y, 0));
		ShadowLooper.idleMainLooper();

		drawing.findView(R.id.ib_save_to_gallery).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		File saved = new File(drawing.getActivity().getFilesDir(), "mab_image.jpg");
		assertTrue(saved.exists());
		byte[] bytes = java.nio.file.Files.readAllBytes(saved.toPath());
		Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertNotEquals(image.getPixel(50, y), image.getPixel(50, image.getHeight() - 5));
	}
}
