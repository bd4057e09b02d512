package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 18: watch a YouTube video in its module. */
@RunWith(RobolectricTestRunner.class)
public class JobsEVideoTest {

	@Test
	public void youtubeModuleOpensTheVideosEmbedPage() {
		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		db.openDatabaseWithForeignKeys(false);
		db.setModuleProperty(7, 133, "https://www.youtube.com/watch?v=abc123", 0);
		db.closeDatabase();
		YoutubeModule module = JobsEClocksTest.host(new YoutubeModule(), 0);
		WebView web = findWebView(module.getView());
		assertEquals("http://www.youtube.com/embed/abc123?autoplay=1&vq=hd720", shadowOf(web).getLastLoadedUrl());
	}

	static WebView findWebView(android.view.View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				WebView w = findWebView(g.getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	@Test
	public void videoModulePlaysItsVideoAndATapPausesIt() {
		String clip = "/sdcard/clip.mp4";
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(clip),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(30000, 0));
		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		db.openDatabaseWithForeignKeys(false);
		db.setModuleProperty(7, 211, "Clip" + AppUtils.VALUE_SEPARATOR + AppUtils.VALUE_SEPARATOR + clip, 0);
		db.setModuleProperty(7, 107, Boolean.TRUE, 2);
		db.closeDatabase();
		VideoPlayerFragment video = JobsEClocksTest.host(new VideoPlayerFragment(), 0);
		android.view.SurfaceView surface = video.findView(com.catalistapp.mab.R.id.sv_video);
		org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(video.isPlaying());
		long t = android.os.SystemClock.uptimeMillis();
		video.getView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertFalse(video.isPlaying());
	}
}
