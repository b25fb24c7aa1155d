/*
 * Checks how LocUtils fills a Location. getLocation gives -1 before any request. After
 * startRequestLocation it gives 0 and adds a "city" extra from the geocoder, or the empty string
 * when ShadowCityGeocoder.sCity is null. The main screen's food row then offers to relocate.
 */
package com.ixvavan.app;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.location.Location;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.LocUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LocUtilsTest extends AppTestBase {

	@Test
	public void cityOfTheFixOrNoneThenFoodAsksToRelocate() throws Exception {
		LocUtils lu = LocUtils.getInstance(mContext);
		Location loc = new Location("");
		// No request has been started yet, so -1 is returned.
		assertEquals(-1, lu.getLocation(loc));

		lu.startRequestLocation();
		assertEquals(0, lu.getLocation(loc));
		assertEquals("上海", loc.getExtras().getString("city"));
		assertEquals(31.2304, loc.getLatitude(), 1e-6);

		ShadowCityGeocoder.sCity = null;
		// With the geocoder giving null, the next fix is stored with an empty city rather than
		// keeping the old one.
		giveFix(10.0, -30.0);
		idleFor(0);
		assertEquals(0, lu.getLocation(loc));
		assertEquals("", loc.getExtras().getString("city"));

		MainActivity main = openMain();
		ListView lv = (ListView) main.findViewById(R.id.mainListView);
		// Row 0 is the food entry, which needs a city.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView msg = (TextView) dialog.findViewById(android.R.id.message);
		assertEquals("未能定位您所在城市，是否重新定位？", msg.getText().toString());
		// a city again, so that the main screen's weather thread stops waiting for one
		ShadowCityGeocoder.sCity = "上海";
		giveFix(31.2304, 121.4737);
		idleFor(0);
		lu.endRequestLocation();
	}
}
