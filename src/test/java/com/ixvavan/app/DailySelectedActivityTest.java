/*
 * Tests the selected-goods screen. It is opened from the main menu, and its list must show the
 * stub server's unexpired goods with their source and prices. Tapping a row must open
 * OriUrlActivity with that goods page's URL. GoodsSearchInBd must return null, not hang, when a
 * deadline cannot be read as seconds.
 */
package com.ixvavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.GoodsSearchInBd;
import com.ixvavan.miscutils.SvrProfile;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DailySelectedActivityTest extends AppTestBase {

	/** 精选优惠 lists the geo table's goods that have not expired; a row opens its page. */
	@Test
	public void selectedGoodsListUnexpiredAndOpenPage() throws Exception {
		MainActivity main = openMain();
		ListView menu = (ListView) main.findViewById(R.id.mainListView);
		// Position 1 is the menu row that starts DailySelectedActivity.
		menu.performItemClick(null, 1, 1);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(DailySelectedActivity.class.getName(), it.getComponent().getClassName());

		DailySelectedActivity ds = Robolectric.buildActivity(DailySelectedActivity.class, it).setup().get();
		final ListView lv = (ListView) ds.findViewById(R.id.dsListView);
		// The fetch runs off the main thread, so the looper is pumped until the adapter holds four
		// rows.
		idleUntil(() -> lv.getAdapter().getCount() == 4);
		String[][] want = {{"东北有机大米 5kg", "来自京东", "¥ 39.9  ¥ 59"},
				{"电子血压计 上臂式", "来自京东", "¥ 129  ¥ 199"}, {"老年人防滑棉拖鞋", "来自聚划算", "¥ 29"}};
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < want.length; i++) {
			// want is compared from adapter position 1, so the row at position 0 is not checked.
			View row = ad.getView(i + 1, null, lv);
			assertEquals(want[i][0], ((TextView) row.findViewById(R.id.goodsText)).getText().toString());
			assertEquals(want[i][1], ((TextView) row.findViewById(R.id.originText)).getText().toString());
			assertEquals(want[i][2], ((TextView) row.findViewById(R.id.priceText)).getText().toString());
		}

		// Clicking position 3 opens the stub's page for goods 3.
		lv.performItemClick(null, 3, 3);
		it = shadowOf(ds).getNextStartedActivity();
		assertEquals(OriUrlActivity.class.getName(), it.getComponent().getClassName());
		// The page URL carries the stub server's port, because the app was pointed at that server.
		assertEquals("http://127.0.0.1:" + sServer.getPort() + "/goods/3.html", it.getStringExtra("url"));
	}

	/** Rule: a deadline that is no count of seconds gives no list, not a hang. */
	@Test
	public void goodsWithUnreadableDeadlineGiveNull() throws Exception {
		// Fetched first, so the search starts from a loaded server profile.
		SvrProfile.getInstance(mContext).getProfile(true);
		// The geo table URL is replaced, through this property, by the test's own server, whose
		// one entry has a date string as its deadline.
		System.setProperty("bmt.geotable.url", "http://" + serve("{\"status\":0,\"size\":1,\"pois\":[{\"title\":\"茶\","
				+ "\"curprice\":\"1\",\"oriprice\":\"2\",\"deadline\":\"2030-12-31\"}]}") + "/list?id=");
		final GoodsSearchInBd gs = new GoodsSearchInBd(mContext);
		// Run under within5s, so a hang fails the test after 5 s instead of stalling the suite.
		assertNull(within5s(() -> gs.getGoodsStructs()));
	}
}
