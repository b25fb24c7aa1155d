package com.ixvavan.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.SvrProfile;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends AppTestBase {

	@Test
	public void splashOpensMainScreenWithMenu() throws Exception {
		Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		final SvrProfile prof = SvrProfile.getInstance(mContext);
		idleUntil(() -> prof.getStatus() == SvrProfile.WEB_SUCCESS);
		assertEquals("上海", prof.getMCities()[0]);

		idleFor(2500);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ListView lv = (ListView) main.findViewById(R.id.mainListView);
		String[] want = {"美食团购", "精选优惠", "超市海报"};
		for (int i = 0; i < want.length; i++) {
			TextView tv = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.CategoryTextView);
			assertEquals(want[i], tv.getText().toString());
		}
	}
}
