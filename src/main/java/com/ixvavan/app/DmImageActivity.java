/*
 * Shows the JPEG pictures of one directory as a swipeable pager with pinch and double-tap zoom.
 * onCreate lists the directory given by the intent's "path" extra, keeps the files that decode,
 * and fills a ViewFlipper with up to three downscaled bitmaps. onFling moves through the pictures,
 * reusing those three child views as a ring and decoding a picture into the slot just left behind.
 * onTouchEvent tracks the finger count in mMode, turns pinches and double taps into imgScale calls
 * and one-finger drags on a zoomed picture into imgMove calls, then passes each event to the
 * GestureDetector, so onFling runs after that bookkeeping. Zooming never changes the stored
 * bitmaps: imgScale and imgMove crop and scale a region of the current slot's bitmap into a new
 * bitmap kept in mOldBm, which is recycled before the next one is made.
 */
package com.ixvavan.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.FloatMath;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.AgentApp;
import com.ixvavan.miscutils.CommonUtils;
import com.ixvavan.miscutils.GuiUtils;
import com.ixvavan.miscutils.ImageTextBtn;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class DmImageActivity extends ActionBarActivity implements GestureDetector.OnGestureListener {

    private final String TAG = "DmImageActivity";

	/**
	 * Zoom limit as a multiple of a slot's base scale in mIvScale; with a base of 1.0, pinch and
	 * double tap stop at 2.0.
	 */
	private final int MAX_SCALE = 2;
	
	private int mScreenWidth;
	private int mScreenHeight;
    private int mScreenStatusBarHeight;

	private Context mContext = null;
	/**
	 * Directory whose files are listed, read from the "path" extra in onCreate.
	 */
	private String mPath ="";
	/**
	 * Full paths of accepted pictures; sized to the raw listing, so only the first mPicNum entries
	 * are filled.
	 */
	private String[] mFlist;

	/**
	 * These arrays are indexed by ViewFlipper child position (0 to 2), not by picture number: they
	 * hold the decoded height, width, base scale and fitted bitmap of the picture that child shows
	 * right now.
	 */
	private int[] mIvH;
	private int[] mIvW;
	private float[] mIvScale;
	private float[] mIvMaxScale;
	private Bitmap[] mBms;
	private ViewFlipper mDmVP = null;
	private RelativeLayout.LayoutParams mDmlp;
	private GestureDetector mDetector = null;
	private ImageTextBtn mReturnBtn = null;

	/**
	 * Index in mFlist of the picture on screen; only onFling changes it.
	 */
	private int mCurPic = 0;
	private int mPicNum = 0;

	private int mTopbarHeight;

	/**
	 * Time of the last ACTION_UP that can start a double tap; 0 means none is pending.
	 */
	private long mSTime = 0;

	/**
	 * True while the shown picture is a zoomed crop rather than its fitted bitmap.
	 */
	private boolean mBScale = false;
	private float mCurScale = 1.0f;
	/**
	 * Touch state: 0 idle, 1 one finger, 2 two fingers (pinch), 3 after a double tap; any value
	 * above 1 blocks onFling.
	 */
	private int mMode = 0;


	/**
	 * Holds the ACTION_DOWN time, then on ACTION_UP becomes the press length in milliseconds,
	 * which onFling compares with 150.
	 */
	private long mFlingDiff =0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dm_image);
		AgentApp.getAgentApp().addActivity(this);
		
		mContext = this;
		mScreenWidth = CommonUtils.getWidth(mContext);
		mScreenHeight = CommonUtils.getHeight(mContext);
        mScreenStatusBarHeight = CommonUtils.getStatusBarHeight(mContext);

		mReturnBtn = (ImageTextBtn) findViewById(R.id.returnButton);
		TextView tv = (TextView) findViewById(R.id.fakeTextView);
		// Builds the top bar and returns its height, which is taken off the viewer area and off
		// touch Y coordinates.
		mTopbarHeight = GuiUtils.createTopBarWithReturnButton(mContext, mReturnBtn, tv);


		mPath = getIntent().getExtras().getString("path");
		Log.v(TAG, "pic path: " + mPath);

		mDetector = new GestureDetector(this);

		mDmVP = (ViewFlipper) findViewById(R.id.dmViewFlipper);
		// The viewer fills the width and the height left below the status bar and top bar, e.g.
		// 1920 - 60 - 120 = 1740 on a 1080x1920 screen; every picture is fitted into this box.
		mDmlp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight
							- mScreenStatusBarHeight 
                            - mTopbarHeight);
		mDmlp.leftMargin = 0;
		mDmlp.topMargin =  mTopbarHeight;
		mDmVP.setLayoutParams(mDmlp);
		mDmVP.setBackgroundColor(getResources().getColor(R.color.white));
		File f = new File(mPath);
		// Pages follow the order that File.list returns.
		String[] flist = f.list();

        mCurPic = 0;
		mPicNum = 0;
		mFlist = new String[flist.length];
		for(int i = 0; i < flist.length; i++) {
			// Names are matched by substring, so any name containing "jpg" or "JPG" passes unless
			// it also contains "thumbnail" or its bounds don't decode as a picture.
			if(flist[i].contains("thumbnail")) {
				continue;
			}
			if(!flist[i].contains("jpg") && !flist[i].contains("JPG")) {
				continue;
			}
			// Decodes only the header, so files that aren't pictures are dropped without
			// allocating pixels; outWidth stays non-positive when decoding fails.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mPath + "/" + flist[i], bounds);
			if(bounds.outWidth <= 0) {
				continue;
			}

			mFlist[mPicNum] = mPath + "/" + flist[i];
			Log.v(TAG, "file " + i + ": " + mFlist[i]);
			mPicNum++;
		}
		// Only indices below three are ever used, because the flipper never holds more than three
		// children.
		mBms = new Bitmap[mPicNum];
        mIvH = new int[mPicNum];
        mIvW = new int[mPicNum];
        mIvScale = new float[mPicNum];

		int totalPreLoad;
		if(mPicNum > 3) {
			totalPreLoad = 3;
		} else {
			totalPreLoad = mPicNum;
		}
		
		// Preload up to three pictures
        for(int i = 0; i < totalPreLoad; i++) {
            ImageView iv;
            iv = new ImageView(mContext);
            iv.setLayoutParams(mDmlp);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            Bitmap bm = BitmapFactory.decodeFile(mFlist[i], opts);
            mIvH[i] = opts.outHeight;
            mIvW[i] = opts.outWidth;
            Log.v(TAG, "Height " + mIvH[i] + " width " + mIvW[i]);
            // Full decode, then shrink to fit: a 2000x3000 picture in a 1080x1740 box gets
            // min(0.54, 0.58) = 0.54 and becomes 1080x1620.
            mIvScale[i] = CommonUtils.getFloatMin((float)mDmlp.width / (float)mIvW[i],
                    (float)mDmlp.height / (float)mIvH[i]);
            mBms[i] = Bitmap.createScaledBitmap(bm,
                    (int) (mIvW[i] * mIvScale[i]),
                    (int) (mIvH[i] * mIvScale[i]),
                    true);
            int isize = mBms[i].getByteCount();
            // The base scale becomes 1.0 because the stored bitmap is already fitted; zoom levels
            // are measured against this bitmap, not against the file.
            mIvScale[i] = 1.0f;
            Log.v(TAG, "Scale " + mIvScale[i]);
            Log.v(TAG, "Image Size " + isize);
            iv.setImageBitmap(mBms[i]);
            iv.setScaleType(ScaleType.FIT_CENTER);
            mDmVP.addView(iv);
        }

		// The page toast, showing the current page and the total, is built only when at least one
		// picture exists; otherwise mToast stays null, which onDestroy checks.
		if(mPicNum > 0) {
        	LayoutInflater inflater = getLayoutInflater(); 
			View toastRoot = inflater.inflate(R.layout.quit_toast, null); 
			mToastMsg = (TextView)toastRoot.findViewById(R.id.message); 

			mToastMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_QUIT_TOAST));
			mToastMsg.setTextColor(this.getResources().getColor(R.color.white));
			mToastMsg.setBackgroundColor(this.getResources().getColor(R.color.black));
	
			mToast = new Toast(this);
			mToast.setGravity(Gravity.CENTER, 0, mScreenHeight / 20); 
			mToast.setDuration(Toast.LENGTH_SHORT); 
			mToast.setView(toastRoot);
			mToastMsg.setText(" 第" + (mCurPic + 1) + "页 / " + "共" + mPicNum + "页 ");
			mToast.show();
		}

		mXStart = 0;
		mYStart = 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the activity clears the zoom flag and resets the current scale to the shown
		// slot's base; the length check covers an empty flipper, where mIvScale has length 0.
		int pos = mDmVP.getDisplayedChild();
		mBScale = false;
		if(pos < mIvScale.length) {
			mCurScale = mIvScale[pos];
		}
        MobclickAgent.onResume(mContext);
	}
	
    @Override
	protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		if(mToast != null) {
			mToast.cancel();
		}
		// Recycles each slot's fitted bitmap and drops the reference.
		for(int i = 0; i < mBms.length; i++) {
			if(mBms[i] != null ) {
				if(mBms[i].isRecycled() == false) {
					mBms[i].recycle();
					mBms[i] = null;
				}
			}
		}
		System.gc();
		super.onDestroy();
	}

	private float mOldDist = 0;
	private Bitmap mOldBm = null;

	private float mXStart = 0;
	private float mYStart = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int evt = event.getAction();
		boolean ret = false;
		int pos;
		ImageView iv;
		long eTime = 0;
	
		// Masks out the pointer index so that multi-touch actions compare equal to the ACTION_
		// constants.
		evt = evt & MotionEvent.ACTION_MASK;
		Log.d(TAG, "onTouchEvent " + evt + " mode " + mMode);
		switch(evt)
		{
			case MotionEvent.ACTION_DOWN:
				mFlingDiff = System.currentTimeMillis();
				// From here mMode counts fingers: ACTION_POINTER_DOWN adds one and
				// ACTION_POINTER_UP takes one away.
				mMode = 1;
				mOldX = event.getX();
				mOldY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Pinch baseline; ACTION_MOVE never updates it, so each move is measured against
				// the distance when the second finger landed.
				mOldDist = spacing(event);
				mMode++;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mMode -= 1;
				// A pan goes on from where the finger left down is now.
				mOldX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
				mOldY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
				break;
			case MotionEvent.ACTION_MOVE:
				if(mMode == 2 && mPicNum > 0) {
					float newDist = spacing(event);
					Log.v(TAG, "new " + newDist + " old " + mOldDist);
					if(newDist > mOldDist) {
						pos = mDmVP.getDisplayedChild();
						if(mCurScale < mIvScale[pos] * MAX_SCALE ) {
							Log.v(TAG, "Movement " + (newDist - mOldDist) * 10 / mScreenWidth);
							// Finger spread becomes a step toward the limit: on a 1080 px wide
							// screen a 54 px spread gives mov 0.5, and from 1.0 toward a limit of
							// 2.0 the new scale is 1.0 + 1.0 / 5 * 0.5 = 1.1. Because each step is
							// a fraction of the remaining gap, the scale approaches the limit from
							// below.
							float mov = (newDist - mOldDist) * 10 / mScreenWidth;
							Log.v(TAG, "Mov " + mov);
							float newScale = mCurScale + (mIvScale[pos] * MAX_SCALE - mCurScale) / 5 * mov;
							if(newScale <= mIvScale[pos] * MAX_SCALE) {
								imgScale(newScale, event.getX(), event.getY());
								mCurScale = newScale;
								mBScale = true;
							}
						}
					} else if(newDist < mOldDist) {
						pos = mDmVP.getDisplayedChild();
						if(mCurScale > mIvScale[pos] ) {
							Log.v(TAG, "Movement " + (newDist - mOldDist) * 10 / mScreenWidth);
							// Mirror of zooming in, moving a fraction of the way back toward the
							// base scale; once the result is no longer above the base, the fitted
							// bitmap is restored and zooming ends.
							float mov = (mOldDist - newDist) * 10 / mScreenWidth;
							float newScale = mCurScale - (mCurScale - mIvScale[pos]) / 5 * mov;
							Log.v(TAG, "Mov " + mov + " newscale " + newScale);
							if(newScale > mIvScale[pos]) {
								imgScale(newScale, event.getX(), event.getY());
								mCurScale = newScale;
								mBScale = true;
							} else {
								imgScale(newScale, -1, -1);
								mCurScale = mIvScale[pos];
								mBScale = false;
							}
						} else if(mCurScale > mIvScale[pos]) {
							mBScale = false;
						}
					}
				}

				// One finger on a zoomed picture pans it; mOldX and mOldY are updated on every
				// move, so each delta covers one event.
				if(mMode == 1 && mBScale) {
					float xdist = event.getX() - mOldX; 
					float ydist = event.getY() - mOldY; 
					
					// A move with no delta on either axis is skipped.
					if( xdist != 0 || ydist != 0) {
						Log.d(TAG, "longpress xdist ydist " + xdist + " " + ydist);
						imgMove(event.getX(), event.getY(), xdist, ydist);
					}

					mOldX = event.getX();
					mOldY = event.getY();
				}
		
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				break;
			case MotionEvent.ACTION_UP:
				eTime = System.currentTimeMillis();
				Log.v(TAG, "sTime " + mSTime + " eTime " + eTime);
				Log.d(TAG, "time diff " + (eTime - mSTime));
				// Turns mFlingDiff into the press length before the GestureDetector sees this
				// ACTION_UP at the end of the method, so onFling reads the finished value.
				mFlingDiff = eTime - mFlingDiff;
				Log.d(TAG, "fling time diff " + mFlingDiff);
				// A first tap, or one more than 500 ms after the previous ACTION_UP, only arms a
				// double tap by storing its time; a second ACTION_UP within 500 ms falls through
				// and toggles zoom.
				if(mSTime == 0 || (eTime - mSTime) > 500) {
					mSTime = eTime;
					mMode = 0;
					break;
				}
				// Touch is valid for Double Tap, when there is a picture to zoom
				if(mSTime != 0 && mPicNum > 0) {
					// Double Tap Occurs
					Log.v(TAG, "Double Tap");
					// Mode 3 makes onFling reject any fling the detector reports for this same
					// release.
					mMode = 3;
					iv = (ImageView) mDmVP.getCurrentView();
					pos = mDmVP.getDisplayedChild();
					BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
					bd.getBitmap();

					// Toggles zoom: an unzoomed picture goes to MAX_SCALE times its base with the
					// tapped point kept in place, and a zoomed one goes back to its fitted bitmap.
					if(!mBScale) {

						float x = event.getX();
						float y = event.getY();
						Log.v(TAG, "x y " + x + " " + y);
						imgScale(mIvScale[pos] * MAX_SCALE, (int)x, (int)y);
						mBScale = true;
						mCurScale = mIvScale[pos] * MAX_SCALE;

					} else if(mBScale){
						imgScale(mIvScale[pos], -1, -1);

						mBScale = false;
						mCurScale = mIvScale[pos];
					}

				} else {
					mSTime = eTime;
					mMode = 0;
				}

				break;
			default:
				break;
		}
		// The detector runs after the bookkeeping above, so onFling sees this event's mMode,
		// mFlingDiff and mSTime.
		ret = mDetector.onTouchEvent(event);
		return ret;
	}

	private Toast mToast = null;
	private TextView mToastMsg = null;

	@Override
	public boolean onDown(MotionEvent e) {
		Log.v(TAG, "onDown");
		return true;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A release the detector takes for a fling ends a swipe, not a tap, so it opens no double tap.
		mSTime = 0;
		// Do not fling when the user is scaling picture

		if(mMode > 1 || mFlingDiff > 150L) {
			return false;
		}
	
		Log.d(TAG, "onFling");

		Log.v(TAG, "picnum " + mPicNum + " curpic " + mCurPic);
		// Needs horizontal travel of more than one ninth of the screen width, e.g. 120 px on a
		// 1080 px screen; a leftward swipe moves forward.
		if(e1.getX() - e2.getX() > mScreenWidth / 9) { 
			// Fling Left 
			if(mCurPic + 1 > mPicNum - 1) {
				return false;
			}

			Bitmap oldBm = null;

			int pos = mDmVP.getDisplayedChild();
			

			// A zoomed picture goes back to its fitted bitmap before leaving, so the crop doesn't
			// stay on a child view that will be reused.
			if(mBScale) {
				imgScale(mIvScale[pos], -1, -1);
				mCurScale = mIvScale[pos];
			}

			mDmVP.setInAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            mDmVP.setOutAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			mDmVP.showNext();
			// Recycle Old Bitmap and then Load new Picture
			if(mCurPic >= 1 && mCurPic < mPicNum - 2) {
				int replace;
				if(pos > 0) {
					replace = pos - 1;
				} else {
					replace = pos + 2;
				}
				ImageView iv = (ImageView) mDmVP.getChildAt(replace);
				oldBm = mBms[replace];
				Log.v(TAG, "Going to replace at " + replace);
	
				// Replace the New Picture
				if(mCurPic + 2 < mPicNum) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					Bitmap bm = BitmapFactory.decodeFile(mFlist[mCurPic + 2], opts);
					mIvH[replace] = opts.outHeight;
					mIvW[replace] = opts.outWidth;
					// Same fitting as in onCreate, written into the reused slot.
					mIvScale[replace] = CommonUtils.getFloatMin((float)mDmlp.width / (float)mIvW[replace],
							(float)mDmlp.height / (float)mIvH[replace]);
					iv = (ImageView) mDmVP.getChildAt(replace);
					mBms[replace] = Bitmap.createScaledBitmap(bm,
							(int) (mIvW[replace] * mIvScale[replace]),
							(int) (mIvH[replace] * mIvScale[replace]),
							true);
					mIvScale[replace] = 1.0f;
					iv.setImageBitmap(mBms[replace]);

				}
			}

			// mCurPic isn't advanced yet, so mCurPic + 2 is the new page counted from 1.
			mToastMsg.setText(" 第" + (mCurPic+2) + "页 / " + "共" + mPicNum + "页 ");
			mToast.show();
			// The replaced bitmap is recycled only after the view shows its new one.
			if(oldBm != null) {
				if(oldBm.isRecycled() == false) {
					Log.v(TAG, "Recycle Old Bitmap");
					oldBm.recycle();
				} 
			}
			System.gc();

			mCurPic++;
			mBScale = false;
			// Crop offsets are reset because the new picture starts unzoomed.
			mYStart = 0;
			mXStart = 0;

			return true;
		} else if(e1.getX() - e2.getX() < -(mScreenWidth / 9)) {
			// Fling Right 
			if(mCurPic - 1 < 0) {
				return false;	
			}

			Bitmap oldBm = null;

			int pos = mDmVP.getDisplayedChild();

			if(mBScale) {
				imgScale(mIvScale[pos], -1, -1);
				mCurScale = mIvScale[pos];
			}

			mDmVP.setInAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            mDmVP.setOutAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			mDmVP.showPrevious();
			
			// Mirror of the left case: after showPrevious, the child after the old position (pos +
			// 1, or 0 when pos is 2) is farthest away and receives picture mCurPic - 2. With five
			// pictures, a fling back from picture 3 at child 0 reloads child 1 with picture 1.
			if(mCurPic > 1 && mCurPic <= mPicNum - 2) {
				int replace;
				if(pos > 1) {
					replace = pos - 2;
				} else {
					replace = pos + 1;
				}
				ImageView iv = (ImageView) mDmVP.getChildAt(replace);
				oldBm = mBms[replace];
				Log.v(TAG, "Going to replace at " + replace);

				if(mCurPic - 2 >= 0) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					Bitmap bm = BitmapFactory.decodeFile(mFlist[mCurPic - 2], opts);
					mIvH[replace] = opts.outHeight;
					mIvW[replace] = opts.outWidth;
					mIvScale[replace] = CommonUtils.getFloatMin((float)mDmlp.width / (float)mIvW[replace],
							(float)mDmlp.height / (float)mIvH[replace]);

					iv = (ImageView) mDmVP.getChildAt(replace);

					mBms[replace] = Bitmap.createScaledBitmap(bm,
							(int) (mIvW[replace] * mIvScale[replace]),
							(int) (mIvH[replace] * mIvScale[replace]),
							true);
					iv.setImageBitmap(mBms[replace]);
					mIvScale[replace] = 1.0f;
				}
			}

			// mCurPic isn't lowered yet, so it already equals the new picture's page counted from
			// 1.
			mToastMsg.setText(" 第" + (mCurPic) + "页 / " + "共" + mPicNum + "页 ");
			mToast.show();
			if(oldBm != null) {
				if(oldBm.isRecycled() == false) {
					Log.v(TAG, "Recycle Old Bitmap");
					oldBm.recycle();
				}
			}
			System.gc();

			mCurPic--;
			mBScale = false;
			mYStart = 0;
			mXStart = 0;

			return true;
		}
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		Log.v(TAG, "onShowPress");
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.v(TAG, "onSingleTapUp");
		return false;
	}

	/**
	 * Shows the current slot at the given scale with (x, y) kept in place; with x and y both -1,
	 * it puts back the fitted bitmap and clears the crop.
	 */
	private void imgScale(float scale, float x, float y) {
		int xp;
		int yp;
		ImageView iv;
		int pos;
		
		iv = (ImageView)mDmVP.getCurrentView();
		pos = mDmVP.getDisplayedChild();

		Log.v(TAG, "imgScale scale: " + scale);

		// Restore the unscaled bitmap when no focus point is given
		if( x == -1 && y == -1) {
			iv.setImageBitmap(mBms[pos]);
            
			if(mOldBm != null) {
				if(mOldBm.isRecycled() == false) {
					Log.v(TAG, "Recycle Old Bitmap");
					mOldBm.recycle();
					mOldBm = null;
					System.gc();
				} 
			}
		
			mYStart = 0;
			mXStart = 0;
		} else {
			float vs[] = new float[9];
			Matrix m = iv.getImageMatrix();
			m.getValues(vs);
			
		
			// Get Distance between link point with 2 edges of ImageView
			float sx, sy;
			float length , height ;
			// sx and sy are the touch point relative to the picture's top-left on screen, found
			// from the translation the view applied to centre it; length and height are the
			// picture's visible extent, assuming equal margins on both sides.
			sx = x - vs[Matrix.MTRANS_X];
			sy = y - mTopbarHeight - mScreenStatusBarHeight - vs[Matrix.MTRANS_Y];
			length = mScreenWidth - vs[Matrix.MTRANS_X] * 2;
			height = mScreenHeight - mTopbarHeight - mScreenStatusBarHeight - vs[Matrix.MTRANS_Y] * 2;


			// m now carries only the scale, which createBitmap applies to the cropped region.
			m.setScale(scale, scale);

			// The starting Point of BitMap (Relative to the Real Bitmap)
			// Not exceeding the (real - image size / scale)
			xp = (int)((1 - mIvScale[pos] / scale) * sx / mIvScale[pos]);
			yp = (int)((1 - mIvScale[pos] / scale) * sy / mIvScale[pos]);

			Log.v(TAG, "xOff xDist yOff yDist xLen yLen " 
					+ vs[Matrix.MTRANS_X] + " " + sx + " "
					+ vs[Matrix.MTRANS_Y] + " " + sy + " "
					+ length + " " + height);

			Log.v(TAG, "x width bitmap-width " + xp + " " + (int)(length / scale) + " " + mBms[pos].getWidth());
			Log.v(TAG, "y height bitmap-height " + yp + " " + (int)(height / scale) + " " + mBms[pos].getHeight());
			
			// Clamps so a crop of length/scale by height/scale fits inside the bitmap; the upper
			// bound is checked first, so a crop larger than the bitmap starts at 0.
			if(xp > mBms[pos].getWidth() - length/scale)
				xp = (int)(mBms[pos].getWidth() - length/scale);
			if(yp > mBms[pos].getHeight() - height/scale)
				yp = (int)(mBms[pos].getHeight() - height/scale);
			if(xp < 0)
				xp = 0;
			if(yp < 0)
				yp = 0;


			Log.v(TAG, "xp yp width height " 
					+ xp + " " + yp + " "
					+ (int)(length/scale) + " " + (int)(height/scale));

			// Recycle iv
			if(mOldBm != null) {
				if(mOldBm.isRecycled() == false) {
					Log.v(TAG, "Recycle Old Bitmap");
					mOldBm.recycle();
					mOldBm = null;
					System.gc();
				} 
			}
		
			// Cuts out about length/scale by height/scale pixels and scales them by m back to
			// roughly the visible extent; false turns off filtering.
			Bitmap rbm = Bitmap.createBitmap(mBms[pos],
					xp,
					yp,
					(int)(length/scale),
					(int)(height/scale),
					m,
					false);
		
			iv.setImageBitmap(rbm);
			mXStart = xp;
			mYStart = yp;
			// Kept so the next imgScale or imgMove can recycle it; the offsets let imgMove pan
			// from this crop.
			mOldBm = rbm;
		}

		// CENTER draws the crop unscaled, since it already has its on-screen size.
		iv.setScaleType(ScaleType.CENTER);
	}

	/**
	 * Pans the zoomed view by shifting the crop origin saved by the last imgScale or imgMove by
	 * the finger's delta, then rebuilds the crop at mCurScale.
	 */
	private void imgMove(float x, float y, float xmov, float ymov) {
		int xp;
		int yp;
		ImageView iv;
		int pos;
		
		iv = (ImageView)mDmVP.getCurrentView();
		pos = mDmVP.getDisplayedChild();


		Log.d(TAG, "start x y " + mXStart + " " + mYStart);

		float vs[] = new float[9];
		Matrix m = iv.getImageMatrix();
		m.getValues(vs);
		
	
		// Get Distance between link point with 2 edges of ImageView
		float mx, my;
		float length , height ;
		mx = x - vs[Matrix.MTRANS_X];
		my = y - mTopbarHeight - mScreenStatusBarHeight - vs[Matrix.MTRANS_Y];
		length = mScreenWidth - vs[Matrix.MTRANS_X] * 2;
		height = mScreenHeight - mTopbarHeight - mScreenStatusBarHeight - vs[Matrix.MTRANS_Y] * 2;


		// The starting Point of BitMap (Relative to the Real Bitmap)
		// Not exceeding the (real - image size / scale)
        // Above part of code is used for relative movement.
        // new part of code convert the relative into absolute movement
		xp = (int)((1 - mIvScale[pos] / mCurScale) * mx / mIvScale[pos]);
		yp = (int)((1 - mIvScale[pos] / mCurScale) * my / mIvScale[pos]);

		Log.d(TAG, "xOff xDist yOff yDist xLen yLen " 
				+ vs[Matrix.MTRANS_X] + " " + mx + " "
				+ vs[Matrix.MTRANS_Y] + " " + my + " "
				+ length + " " + height);

		Log.d(TAG, "x width bitmap-width " + xp + " "
                + (int)(length / mCurScale) + " " 
                + mBms[pos].getWidth());
		Log.d(TAG, "y height bitmap-height " + yp + " "
                + (int)(height / mCurScale) + " "
                + mBms[pos].getHeight());
        
        //Calculate Distance from the new Movement

		xp =  (int)(mXStart - mCurScale * xmov / 4);
		yp =  (int)(mYStart - mCurScale * ymov / 4);
		
		// The window is the bitmap size divided by mCurScale, and xp is kept between 0 and width
		// minus window; a 1080 px bitmap at 2.0 gives a 540 px window and xp from 0 to 540.
		if(xp > mBms[pos].getWidth()/mCurScale)
			xp = (int)(mBms[pos].getWidth()/mCurScale);
		if((int)(mBms[pos].getWidth()/mCurScale) + xp > mBms[pos].getWidth()) {
			xp = mBms[pos].getWidth() - (int)(mBms[pos].getWidth()/mCurScale);
		}
		if(xp < 0) {
			xp = 0;
		}
		if(yp > mBms[pos].getHeight()/mCurScale)
			yp = (int)(mBms[pos].getHeight()/mCurScale);
		if((int)(mBms[pos].getHeight()/mCurScale) + yp > mBms[pos].getHeight())
			yp = mBms[pos].getHeight() - (int)(mBms[pos].getHeight()/mCurScale);
		if(yp < 0 ) {
			yp = 0;
		}

		Log.d(TAG, "xp yp width height "
				+ xp + " " + yp + " "
				+ (int)(mBms[pos].getWidth()/mCurScale) + " "
				+ (int)(mBms[pos].getHeight()/mCurScale));

		m.setScale(mCurScale, mCurScale);

		if(mOldBm != null) {
			if(mOldBm.isRecycled() == false) {
				Log.v(TAG, "Recycle Old Bitmap");
				mOldBm.recycle();
				mOldBm = null;
				System.gc();
			}
		}

		// Unlike imgScale, the crop size here comes from the bitmap size, not from the visible
		// extent.
		Bitmap rbm = Bitmap.createBitmap(mBms[pos],
				xp,
				yp,
				(int)(mBms[pos].getWidth()/mCurScale),
				(int)(mBms[pos].getHeight()/mCurScale),
				m,
				false);
			
		iv.setImageBitmap(rbm);
        mOldBm = rbm;
		mXStart = xp;
		mYStart = yp;	
	}

	private float spacing(MotionEvent event) {
		// Straight-line distance between pointers 0 and 1 of the event, used as the pinch width.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private float mOldX;
	private float mOldY;

	/**
	 * Copies the nine values of the view's image matrix into a new array.
	 */
	private float[] getImagePos(ImageView iv) {
		Matrix m = iv.getImageMatrix();
		float[] values = new float[9];
		m.getValues(values);
		return values;
	}
}
