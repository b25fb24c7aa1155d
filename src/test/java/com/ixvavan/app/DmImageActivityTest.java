/*
 * Drives the poster viewer DmImageActivity with synthetic touch events. It copies a stub poster
 * set into the app's data dir and adds a file named jpg that holds HTML. It then checks flinging
 * between pages with their page toasts, double-tap zoom and unzoom, zoom from taps and pinches in
 * the margins, and that a set with no pages takes gestures without failing. Bitmaps are compared
 * by identity and height to tell the fitted picture from a zoomed one. idleFor gaps advance the
 * clock between gesture groups.
 */
package com.ixvavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.LocalProfile;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's classes instrumented, so that the System.currentTimeMillis its tap and fling timing reads is the test's clock.
 * Native graphics, as the start hosts the app: the viewer decodes the set's files from disk.
 */
@Config(instrumentedPackages = "com.ixvavan.app")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DmImageActivityTest extends AppTestBase {
	/**
	 * The activity under test; swipe and touch send their events to whichever one was built last.
	 */
	private DmImageActivity mAct;

	/** A 50 ms gesture from (x0, y) to (x1, y), a tap when x0 == x1, delivered to the activity as touches. */
	private void swipe(float x0, float x1, float y) {
		// All times are offsets from the same start, so the gesture spans 50 ms of event time.
		long t = SystemClock.uptimeMillis();
		mAct.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 4; i++)
			mAct.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
		mAct.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y, 0));
	}

	/** One touch event of the pointers at xy (x0, y0, x1, y1, ...), delivered to the activity. */
	private void touch(int action, float... xy) {
		// Pointers are given as x,y pairs, so 4 numbers make 2 pointers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow their index, so the second finger is id 1 throughout.
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// All pointers share one event time. x and y precision are 1, and meta state, buttons,
		// device, edges, source and flags are all 0.
		mAct.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A pinch out by 16 px, the first finger at (x, y), the second 50 px left of it and moving on left. */
	private void pinch(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// The shifted 1 puts pointer index 1 into the action, marking the second finger as the one
		// going down.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x - 50, y);
		// Only the second finger moves, to 66 px from the first.
		touch(MotionEvent.ACTION_MOVE, x, y, x - 66, y);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x - 66, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private Bitmap shown(ViewFlipper vf) {
		// The flipper's current child must be an ImageView showing a BitmapDrawable, or the casts
		// fail.
		return ((BitmapDrawable) ((ImageView) vf.getCurrentView()).getDrawable()).getBitmap();
	}

	private String toast() {
		// Reads the text view with id message in the latest toast's view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	/**
	 * A downloaded set pages by fling with a page toast, two quick swipes page twice; a file
	 * named jpg that is no picture is no page; a double tap zooms in (half the fitted picture, scaled
	 * twice), another back; a double tap in the margin above the picture, or a pinch in the margin
	 * right of it, zooms too. A set with no picture takes a double tap and a pinch.
	 */
	@Test
	public void posterViewerPagesAndZooms() throws Exception {
		// Loaded first so that getDataDir gives the app's data folder.
		LocalProfile.getInstance(mContext).initLocalProf();
		// the folder and extra as DmDetailActivity gives them for a downloaded set
		String set = LocalProfile.getInstance(mContext).getDataDir() + "/dm/sh/carrefour/261201-301231/";
		new File(set).mkdirs();
		for (String f : new String[] {"1.jpg", "2.jpg", "3.jpg", "thumbnail.jpg"})
			Files.copy(new File("stubs/data/www/dm/sh/carrefour/261201-301231", f).toPath(), new File(set, f).toPath());
		new File(set, "done").createNewFile();
		// Not a decodable picture, so the page count stays at 3.
		Files.write(new File(set, "4.jpg").toPath(), "<html>404</html>".getBytes());
		Intent it = new Intent(mContext, DmImageActivity.class).putExtra("path", set);
		mAct = Robolectric.buildActivity(DmImageActivity.class, it).setup().get();
		ViewFlipper vf = (ViewFlipper) mAct.findViewById(R.id.dmViewFlipper);
		// The first page toast is shown as the viewer opens.
		assertEquals(" 第1页 / 共3页 ", toast());

		// A right-to-left fling moves forward one page.
		swipe(300, 20, 200);
		assertEquals(1, vf.getDisplayedChild());
		assertEquals(" 第2页 / 共3页 ", toast());
		swipe(300, 20, 200);
		assertEquals(" 第3页 / 共3页 ", toast());
		// Two quick flings back from page 3 reach page 1.
		swipe(20, 300, 200);
		swipe(20, 300, 200);
		assertEquals(0, vf.getDisplayedChild());
		assertEquals(" 第1页 / 共3页 ", toast());
		// Five toasts in all: one on opening and one for each of the four page turns.
		assertEquals(5, ShadowToast.shownToastCount());

		// Moves the clock past the flings before the taps that follow.
		idleFor(600);
		Bitmap fit = shown(vf);
		swipe(160, 160, 200);
		swipe(160, 160, 200);
		Bitmap zoomed = shown(vf);
		assertNotSame(fit, zoomed);
		// Half the height by integer division, doubled again: a fitted height of 481 gives 480.
		assertEquals(fit.getHeight() / 2 * 2, zoomed.getHeight());
		idleFor(600);
		swipe(160, 160, 200);
		swipe(160, 160, 200);
		// The same object, so unzooming shows the kept fitted bitmap rather than a new one.
		assertSame(fit, shown(vf));

		// 4 px below the flipper's top, above the picture as the viewer reckons it
		idleFor(600);
		swipe(160, 160, vf.getTop() + 4);
		swipe(160, 160, vf.getTop() + 4);
		assertEquals(fit.getHeight() / 2 * 2, shown(vf).getHeight());
		idleFor(600);
		swipe(160, 160, 200);
		swipe(160, 160, 200);
		idleFor(600);
		pinch(vf.getRight() - 2, 200);
		assertNotSame(fit, shown(vf));

		// A second set with only a thumbnail, so the viewer has no page to show.
		String none = LocalProfile.getInstance(mContext).getDataDir() + "/dm/sh/carrefour/250301-250315/";
		new File(none).mkdirs();
		Files.copy(new File(set, "thumbnail.jpg").toPath(), new File(none, "thumbnail.jpg").toPath());
		mAct = Robolectric.buildActivity(DmImageActivity.class, new Intent(mContext, DmImageActivity.class).putExtra("path", none)).setup().get();
		// No assertion follows: the test passes if these gestures throw nothing.
		swipe(160, 160, 200);
		swipe(160, 160, 200);
		pinch(160, 200);
	}
}
