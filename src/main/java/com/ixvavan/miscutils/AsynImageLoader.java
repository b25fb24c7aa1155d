/*
 * Loads bitmaps into ImageViews from a URL or local file off the calling thread, and can also save
 * network images to disk. Each public load method passes a fetch callback to a shared routine.
 * That routine checks a soft-reference cache first. On a miss it records the target view, starts a
 * worker thread, and posts the result back through a Handler, which sets the image on the view
 * registered for that URL.
 */
package com.ixvavan.miscutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsynImageLoader {

	// Written by the loading threads and read on the UI thread.
	private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	/**
	 * Only the last ImageView registered for a URL is kept. A later request for the same URL with
	 * a different view takes the place of the earlier view, and gets the image.
	 */
	private HashMap<String, ImageView> imageViews = new HashMap<String, ImageView>();

	private final String TAG = AsynImageLoader.class.getSimpleName();

	/**
	 * Lets the load methods share one caching and threading routine while choosing how the bitmap
	 * is fetched.
	 */
	private interface LoadCallBack {

		Bitmap load(String imageUrl);
	}

	public Bitmap loadDrawableFromNet(final ImageView imageView,
			final String imageUrl) {

		return loadDrawable(imageView, imageUrl, new LoadCallBack() {
			@Override
			public Bitmap load(String imageUrl) {
				return loadImageFromNet(imageUrl);
			}
		});
	}

	/**
	 * Once the fetched bitmap reaches the handler it is also written as PNG to localPath; a bitmap
	 * returned from the cache is not saved.
	 */
	public Bitmap loadDrawableFromNetAndSave(final ImageView imageView,
			final String imageUrl, final String localPath) {

		return loadDrawableAndSave(imageView, imageUrl, localPath,
				new LoadCallBack() {
					@Override
					public Bitmap load(String imageUrl) {
						return loadImageFromNet(imageUrl);
					}
				});
	}

	public Bitmap loadDrawableFromLocal(final ImageView imageView,
			final String imageUrl) {

		return loadDrawable(imageView, imageUrl, new LoadCallBack() {
			@Override
			public Bitmap load(String imageUrl) {
				return loadImageFromLocal(imageUrl);
			}
		});
	}

	/**
	 * Returns the cached bitmap when the soft reference still holds one; otherwise returns null
	 * and delivers the image later, so null here means pending, not failed.
	 */
	private Bitmap loadDrawable(final ImageView imageView,
			final String imageUrl, final LoadCallBack load) {
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}

		// Must precede the thread start so the view is present when the message is handled.
		imageViews.put(imageUrl, imageView);

		// Binds to the Looper of the thread calling this method, so that thread needs one
		// (normally the UI thread), and setImageBitmap then runs there as views require.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				imageViews.get(imageUrl).setImageBitmap((Bitmap) msg.obj);
			}
		};

		new Thread() {
			public void run() {
				Bitmap bitmap = load.load(imageUrl);
				imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				Message msg = handler.obtainMessage(0, bitmap);
				handler.sendMessage(msg);
			}
		}.start();

		return null;
	}

	private Bitmap loadDrawableAndSave(final ImageView imageView,
			final String imageUrl, final String localPath,
			final LoadCallBack load) {
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}

		imageViews.put(imageUrl, imageView);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				imageViews.get(imageUrl).setImageBitmap((Bitmap) msg.obj);
				// the loader returns null when the image could not be fetched
				if (msg.obj != null) {
					saveBitmap((Bitmap) msg.obj, localPath);
				}
			}
		};

		new Thread() {
			public void run() {
				Bitmap bitmap = load.load(imageUrl);
				imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				Message msg = handler.obtainMessage(0, bitmap);
				handler.sendMessage(msg);
			}
		}.start();

		return null;
	}

	/**
	 * Replaces any existing file, after creating the parent directories named by the text before
	 * the last slash of the absolute path, e.g. /x/y/a.png gives /x/y. PNG is lossless, so the
	 * quality 90 has no effect; write errors are only printed.
	 */
	public void saveBitmap(Bitmap bm, String path) {
		File f = new File(path);
		File d = null;

		if (true == f.exists()) {
			f.delete();
		}
		d = new File(f.getAbsolutePath().substring(0,
				f.getAbsolutePath().lastIndexOf("/")));
		d.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks while reading, which is why the load methods call it from a worker thread; returns
	 * null on a malformed URL, a failed read, undecodable data or running out of memory.
	 */
	public Bitmap loadImageFromNet(String url) {
		URL m;
		InputStream i = null;
		Bitmap b = null;
		try {
			m = new URL(url);
			i = (InputStream) m.getContent();
			b = BitmapFactory.decodeStream(i);
			i.close();
		} catch (MalformedURLException e1) {

			e1.printStackTrace();
		} catch (OutOfMemoryError e1) {
			e1.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return b;
	}

	/**
	 * RGB_565 uses 2 bytes per pixel and drops alpha, so a 100x100 image takes 20,000 bytes
	 * instead of 40,000 in ARGB_8888; returns null when the file can't be decoded.
	 */
	public Bitmap loadImageFromLocal(String file) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(file, opt);
	}

	/**
	 * Decodes synchronously on the calling thread and bypasses the cache.
	 */
	public void loadImageFromResource(ImageView iv, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = iv.getResources().openRawResource(resId);
		Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		iv.setImageBitmap(bm);
	}
	
}
