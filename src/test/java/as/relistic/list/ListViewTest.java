/*
 * Drives the pull-to-refresh ListView with synthetic touch events and checks its header and
 * footer. setUp attaches a two-item adapter, idles the main looper, and registers a listener that
 * counts refreshes. It then takes the header as the adapter's first view; the header's hidden
 * height shows as a negative top padding. The tests pull past and short of the threshold, remove
 * the listener, and cycle the load-more footer through loading, idle, exhausted and hidden states.
 */
package as.relistic.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListViewTest {
	private ListView list;
	private LinearLayout header;
	private int refreshed;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		list.setOnRefreshListener(new ListView.OnRefreshListener() {
			public void onRefresh() {
				refreshed++;
			}
		});
		// Position 0 of the adapter the list returns is a LinearLayout header, not item a, so the
		// list puts its header ahead of the given items.
		header = (LinearLayout) list.getAdapter().getView(0, null, list);
	}

	private void touch(int action, int y) {
		// Builds an event at x 0 and the given y, with no meta state, and calls onTouchEvent
		// directly, bypassing view dispatch.
		list.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, y, 0));
	}

	@Test
	public void pullFarEnoughRefreshesUntilComplete() {
		ImageView arrow = (ImageView) header.getChildAt(0);
		TextView tips = (TextView) header.getChildAt(1);
		TextView lastUpdated = (TextView) header.getChildAt(2);
		assertNotNull(arrow.getDrawable());
		// The header is hidden by a negative top padding equal to its height, so negating it gives
		// a positive height.
		int height = -header.getPaddingTop();
		assertTrue(height > 0);

		touch(MotionEvent.ACTION_DOWN, 0);
		touch(MotionEvent.ACTION_MOVE, 10);
		// Moving to three times the height plus 30 (e.g. 180 for a height of 50) switches the tip
		// to the release-to-refresh text.
		touch(MotionEvent.ACTION_MOVE, 3 * height + 30);
		assertEquals("松开刷新", tips.getText().toString());
		// Releasing at that distance calls the listener exactly once and enters the refreshing
		// state.
		touch(MotionEvent.ACTION_UP, 3 * height + 30);
		assertEquals(1, refreshed);
		assertEquals(ListView.REFRESH_REFRESHING, list.getRefreshStatus());
		assertEquals("正在刷新...", tips.getText().toString());

		// Clearing the timestamp first proves onRefreshComplete writes a fresh one.
		lastUpdated.setText("");
		list.onRefreshComplete();
		assertEquals(ListView.REFRESH_DONE, list.getRefreshStatus());
		assertTrue(lastUpdated.getText().toString().startsWith("最近更新:"));
	}

	@Test
	public void shortPullOrNoListenerDoesNotRefresh() {
		touch(MotionEvent.ACTION_DOWN, 0);
		touch(MotionEvent.ACTION_MOVE, 10);
		// A move to only 20 stays in the pull state, and releasing there returns to done without a
		// refresh.
		touch(MotionEvent.ACTION_MOVE, 20);
		assertEquals(ListView.REFRESH_To_PULL, list.getRefreshStatus());
		touch(MotionEvent.ACTION_UP, 20);
		assertEquals(ListView.REFRESH_DONE, list.getRefreshStatus());

		// With the listener removed, even a pull as far as the first test's leaves the state at
		// done and the counter at zero.
		list.destroyOnRefreshListener();
		int far = -3 * header.getPaddingTop() + 30;
		touch(MotionEvent.ACTION_DOWN, 0);
		touch(MotionEvent.ACTION_MOVE, 10);
		touch(MotionEvent.ACTION_MOVE, far);
		touch(MotionEvent.ACTION_UP, far);
		assertEquals(ListView.REFRESH_DONE, list.getRefreshStatus());
		assertEquals(0, refreshed);
	}

	@Test
	public void footerLoadsMore() {
		// The footer is the load-more button's parent; its second child is the loading spinner.
		LinearLayout footer = (LinearLayout) list.button_more.getParent();
		View spinner = footer.getChildAt(1);
		// The first colour is the idle background and the second the loading background, as the
		// red and green checks below show.
		list.setMore("#ff0000", "#00ff00");
		assertEquals(Color.RED, ((ColorDrawable) footer.getBackground()).getColor());

		list.startLoadMore();
		assertEquals(View.GONE, list.button_more.getVisibility());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(Color.GREEN, ((ColorDrawable) footer.getBackground()).getColor());

		// endLoadMore(false) restores the button, hides the spinner and resets text and colour;
		// true shows the no-more-data text, and the two-argument form takes custom text.
		list.endLoadMore(false);
		assertEquals(View.VISIBLE, list.button_more.getVisibility());
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals("加载更多", list.button_more.getText().toString());
		assertEquals(Color.RED, ((ColorDrawable) footer.getBackground()).getColor());
		list.endLoadMore(true);
		assertEquals("没有数据了", list.button_more.getText().toString());
		list.endLoadMore(true, "到底了");
		assertEquals("到底了", list.button_more.getText().toString());

		// hideMore hides the whole footer, not only the button.
		list.hideMore();
		assertEquals(View.GONE, footer.getVisibility());
	}
}
