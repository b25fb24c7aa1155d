package com.ixvavan.app;

import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as its users do, in Robolectric, against the stand-in server. It
 * launches WelcomeActivity by the launcher intent, waits for the main screen's weather, prints
 * what the main screen shows and saves it as target/main-screen.png. Not part of the plain test
 * run: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = launchToMain();

		final TextView weather = (TextView) main.findViewById(R.id.weatherTextView);
		idleUntil(() -> !weather.getText().toString().equals("加载中"));
		ListView lv = (ListView) main.findViewById(R.id.mainListView);
		System.out.println("== main screen ==");
		System.out.println(((TextView) main.findViewById(R.id.timeTextView)).getText());
		System.out.println(weather.getText());
		System.out.println(((TextView) main.findViewById(R.id.tmprTextView)).getText());
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			System.out.println("[" + lv.getAdapter().getItem(i) + "]");

		View root = main.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		assertNotEquals("--", ((TextView) main.findViewById(R.id.tmprTextView)).getText().toString());
	}
}
