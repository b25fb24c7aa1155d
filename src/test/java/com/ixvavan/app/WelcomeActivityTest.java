package com.ixvavan.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.SvrProfile;

import java.io.FileOutputStream;

import org.junit.Test;

public class WelcomeActivityTest extends AppTestBase {

	@Test
	public void splashLoadsProfilesAndOpensMainScreenWithMenu() throws Exception {
		try (FileOutputStream out = mContext.openFileOutput("config.txt", Context.MODE_PRIVATE)) {
			out.write("{\"RName\":\"妈妈\",\"RNumber\":\"13800138000\"}".getBytes("UTF-8"));
		}
		MainActivity main = launchToMain();
		SvrProfile prof = SvrProfile.getInstance(mContext);
		assertEquals(SvrProfile.WEB_SUCCESS, prof.getStatus());
		assertEquals("上海", prof.getMCities()[0]);
		assertEquals("13800138000", LocalProfile.getInstance(mContext).getReceiverNumber());

		ListView lv = (ListView) main.findViewById(R.id.mainListView);
		String[] want = {"美食团购", "精选优惠", "超市海报"};
		for (int i = 0; i < want.length; i++) {
			TextView tv = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.CategoryTextView);
			assertEquals(want[i], tv.getText().toString());
		}
	}
}
