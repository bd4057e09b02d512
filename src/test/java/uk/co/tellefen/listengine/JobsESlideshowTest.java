package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 19: a timed slideshow of a list's images. */
@RunWith(RobolectricTestRunner.class)
public class JobsESlideshowTest {

	static ListItem slide(int id, String title, String image) {
		ListItem item = new ListItem(id, title);
		item.setCategory(image);
		return item;
	}

	@Test
	public void playAdvancesTheSlidesOnTheInterval() {
		List<ListItem> items = new ArrayList<ListItem>();
		items.add(slide(1, "Beach", "/sdcard/beach.jpg"));
		items.add(new ListItem(2, "Packing list"));
		items.add(slide(3, "Harbour", "/sdcard/harbour.jpg"));
		ListSession.getInstance().setDisplayItems(items);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideshowActivity.class).putExtra("LISTTITLE", "Holiday");
		SlideshowActivity show = Robolectric.buildActivity(SlideshowActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		TextView title = show.findViewById(R.id.tv_mm_image_title);
		assertEquals("Beach", title.getText().toString());

		shadowOf(show).clickMenuItem(R.id.menu_play_pause);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("Harbour", title.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Beach", title.getText().toString());
	}
}
