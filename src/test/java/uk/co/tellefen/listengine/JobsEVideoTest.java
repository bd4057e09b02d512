/*
 * Checks the video module from design to playback. A clip is registered with Robolectric's
 * ShadowMediaPlayer so the player can prepare it. The module gets the clip's address and a
 * switched-on option through its properties dialog, and then the app leaves design mode. Because
 * no real surface is created, the test calls the surface holder's callbacks itself before checking
 * that the video plays. A down/up touch pair then has to pause it. findWebView is a depth-first
 * search helper for a view tree.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import com.catalistapp.mab.R;

/** Job 18: watch a video file in its module (the YouTube module: JobsEMediaModulesTest). */
@RunWith(RobolectricTestRunner.class)
public class JobsEVideoTest {

	/**
	 * Searches the tree depth first, children in index order, and returns the first WebView it
	 * meets. It returns null when neither the view nor any descendant is one.
	 */
	static WebView findWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				WebView w = findWebView(g.getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	/** A video address typed into the module's properties is saved; the module plays it and a tap pauses it. */
	@Test
	public void videoModulePlaysItsTypedAddressAndATapPausesIt() {
		String clip = "https://media.example/clip.mp4";
		// Registering the source with a 30000 ms duration lets the shadow player prepare this
		// address as if it were a real 30-second clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(30000, 0));
		MabActivity app = JobsBAddModuleTest.designWithModule("Films");
		JobsBAddModuleTest.placeModuleOfType(app, R.id.ll_ma_position_1, 51);
		PropertiesDialog properties = JobsBAddModuleTest.moduleProperties(app);
		// Property field 211 of the module takes the clip's address.
		JobsBAddModuleTest.textField(properties.getView(), 211).setText(clip);
		// it keeps playing once it is ready
		JobsBAddModuleTest.propertyView(properties.getView(), CompoundButton.class, 0, 107).performClick();
		properties.getView().findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();

		JobsBRunAppTest.modulesShownOutsideDesignMode(app);
		VideoPlayerFragment video = (VideoPlayerFragment) JobsEMediaModulesTest.shown(app, VideoPlayerFragment.class);
		SurfaceView surface = video.findView(R.id.sv_video);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// A fake surface holder never creates a surface by itself, so each registered callback is
		// told about it here. That is what lets the fragment start the player.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(video.isPlaying());
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 100 ms apart, make one tap on the module's view.
		video.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		video.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
		assertFalse(video.isPlaying());
	}
}
