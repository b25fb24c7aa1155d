package com.ixvavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.CurStatus;
import com.ixvavan.miscutils.GoodsSearch;
import com.ixvavan.miscutils.GoodsStruct;
import com.ixvavan.miscutils.GuiUtils;
import com.ixvavan.miscutils.LocUtils;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.SvrProfile;
import com.ixvavan.miscutils.WeatherReport;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTestBase {

	private LocalProfile freshLocalProfile() {
		LocalProfile.instance = null;
		LocalProfile p = LocalProfile.getInstance(mContext);
		p.initLocalProf();
		return p;
	}

	@Test
	public void goodsFromOwnServerInOrder() {
		SvrProfile.getInstance(mContext).getProfile(true);
		List<GoodsStruct> goods = new GoodsSearch(mContext).getGoodsStructs();
		assertEquals(3, goods.size());
		assertEquals("东北有机大米 5kg", goods.get(0).title);
		assertEquals("特级初榨橄榄油 1L", goods.get(1).title);
		assertEquals("老年人防滑棉拖鞋", goods.get(2).title);
		assertEquals("29", goods.get(2).curprice);
	}

	@Test
	public void localProfileKeepsQuotesAndSurvivesAMissingKey() throws Exception {
		freshLocalProfile().setReceiver("老\"王\"", "139");
		assertEquals("老\"王\"", freshLocalProfile().getReceiverName());

		FileOutputStream out = mContext.openFileOutput("config.txt", Context.MODE_PRIVATE);
		out.write("{\"RName\":\"老王\",\"NOTIFVER\":\"5\",\"DmPath\":\"dm\"}".getBytes("UTF-8"));
		out.close();
		LocalProfile p = freshLocalProfile();
		assertEquals("老王", p.getReceiverName());
		assertEquals("", p.getReceiverNumber());
		assertEquals("5", p.getNotifierVersion());
		assertEquals("dm", p.getDmPath());
	}

	@Test
	public void svrProfileFailsOnErrorReplyOrMissingKey() throws Exception {
		String base = "http://127.0.0.1:" + sServer.getPort();
		Field instance = SvrProfile.class.getDeclaredField("instance");
		Field url = SvrProfile.class.getDeclaredField("mUrlIp");
		instance.setAccessible(true);
		url.setAccessible(true);
		// a 404, then a 200 whose JSON has none of the profile's keys
		for (String path : new String[] {"/no_such_profile.php", "/get_notifier.php?cv=0"}) {
			instance.set(null, null);
			SvrProfile p = SvrProfile.getInstance(mContext);
			url.set(p, base + path);
			assertNull(p.getProfile(true));
			assertEquals(SvrProfile.WEB_FAILED, p.getStatus());
		}
	}

	/** getProfile(false) only starts the fetch: it returns null at once while the server has not answered. */
	@Test
	public void svrProfileNonBlockingDoesNotWait() throws Exception {
		final SvrProfile p = SvrProfile.getInstance(mContext);
		Field url = SvrProfile.class.getDeclaredField("mUrlIp");
		url.setAccessible(true);
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			url.set(p, "http://127.0.0.1:" + silent.getLocalPort() + "/get_profile.php");
			assertNull(within5s(() -> p.getProfile(false)));
		}
		idleUntil(() -> p.getStatus() == SvrProfile.WEB_FAILED);
	}

	@Test
	public void noWeatherForACityTheServiceLacks() throws Exception {
		final WeatherReport wr = WeatherReport.getInstance(mContext);
		// a name with a space goes into the URL encoded
		for (String city : new String[] {"拉萨", "Hong Kong"}) {
			ShadowCityGeocoder.sCity = city;
			LocUtils.getInstance(mContext).startRequestLocation();
			within5s(() -> { wr.runWeatherReport(); return null; });
			assertNull(wr.getWeatherReport());
		}
	}

	/** A reply the worker can't read (a goods entry that is no object, a weather date with no "(") gives null, not a hang. */
	@Test
	public void unreadableRepliesGiveNull() throws Exception {
		SvrProfile.ProfileStruct prof = SvrProfile.getInstance(mContext).getProfile(true);
		Field ip = SvrProfile.ProfileStruct.class.getDeclaredField("mainIP");
		ip.setAccessible(true);
		ip.set(prof, serve("{\"status\":0,\"size\":1,\"pois\":[1]}"));
		final GoodsSearch gs = new GoodsSearch(mContext);
		assertNull(within5s(() -> gs.getGoodsStructs()));

		System.setProperty("bmt.weather.url", "http://" + serve("{\"error\":0,\"results\":[{\"weather_data\":"
				+ "[{\"weather\":\"晴\",\"date\":\"周二\"}]}]}") + "/weather?location=");
		LocUtils.getInstance(mContext).startRequestLocation();
		final WeatherReport wr = WeatherReport.getInstance(mContext);
		within5s(() -> { wr.runWeatherReport(); return null; });
		assertNull(wr.getWeatherReport());
	}

	@Test
	public void fontSizesFollowScreenWidth() {
		// {width, DEALDETAIL_PRICE, MAINMENU}: own tables for 1080, 720, 480; others scale only the prices
		int[][] want = {{1080, 72, 32}, {720, 48, 32}, {480, 32, 28}, {1440, 96, 32}};
		for (int[] w : want) {
			RuntimeEnvironment.setQualifiers("w" + w[0] + "dp-h2000dp-mdpi");
			GuiUtils g = new GuiUtils(mContext);
			assertEquals(w[1], g.getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_PRICE));
			assertEquals(w[2], g.getFontSize(GuiUtils.FONTSIZE_MAINMENU));
		}
	}

	@Test
	public void weatherIconsByLabel() {
		GuiUtils g = GuiUtils.getInstance(mContext);
		assertEquals(R.drawable.overcast, g.getWeatherResId("阴"));
		assertEquals(R.drawable.thunderstorm, g.getWeatherResId("雷雨"));
		assertEquals(R.drawable.thunderstorm, g.getWeatherResId("雷阵雨"));
		assertEquals(R.drawable.sunny, g.getWeatherResId("冰雹"));
	}

	@Test
	public void notifIdKeepsTheHighest() {
		CurStatus cs = CurStatus.getInstance(mContext);
		for (int id : new int[] {3, 7, 5})
			cs.addNotifId(id);
		assertEquals(7, cs.getMaxNotifId());
	}
}
