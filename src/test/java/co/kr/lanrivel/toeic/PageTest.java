package co.kr.lanrivel.toeic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;

public class PageTest extends AppTest {

	@Test
	public void startLoadsIndexAndShowsPageAfterTransition() {
		start();
		assertEquals("file:///android_asset/html/index.html", loaded());
		String agent = page().getSettings().getUserAgentString();
		for (String key : new String[] {"sdk=", "app_ver=1.0", "network=", "model=", "uuid=", "hybrid=1", "ad=1", "w=", "h=", "upload_path="}) {
			assertTrue(key, agent.contains(key));
		}
		assertEquals(0f, page().getAlpha(), 0);

		send("native://performTransition?callback=shown&json=[{\"ad\":\"1\"}]");
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("javascript:shown();", loaded());
		assertEquals(1f, page().getAlpha(), 0);
		assertEquals(View.VISIBLE, page().getVisibility());
		LinearLayout layout = main.findViewById(R.id.main);
		assertTrue(layout.indexOfChild(main.adMain) >= 0);
		assertEquals(View.VISIBLE, main.adMain.getVisibility());
	}
}
