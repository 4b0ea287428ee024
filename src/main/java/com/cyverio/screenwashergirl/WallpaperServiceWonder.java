/*
 * Runs an animated live wallpaper that shows a numbered sequence of drawable frames, one frame
 * each time the loop fires. When the wallpaper becomes visible, drawAnimation draws a frame and
 * posts wdRunnable back onto runHandler after frameDelay milliseconds, so the loop keeps itself
 * going while mVisible is true. Hiding the wallpaper, destroying its surface or destroying the
 * engine removes the pending runnable, which stops the loop. The frame rate comes from the
 * "wondergirlsfps" shared preference, read once at creation and again on each change. Near the end
 * of each lap, the frames crossfade into the start of the sequence.
 */
package com.cyverio.screenwashergirl;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class WallpaperServiceWonder extends WallpaperService {

	/**
	 * Holds only the engine from the latest onCreateEngine call, because each call replaces it.
	 */
	private WallpaperEngine wallpaperEngine;

	/**
	 * Created along with the service, so it is bound to the looper of the thread that constructs
	 * the service, and wdRunnable runs on that thread.
	 */
	private final Handler runHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public Engine onCreateEngine() {
		wallpaperEngine = new WallpaperEngine();
		return wallpaperEngine;
	}

	@Override
	public void onDestroy() {
		wallpaperEngine = null;
		super.onDestroy();
	}

	private class WallpaperEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener, GestureDetector.OnGestureListener {

		/**
		 * Each crossfade step moves alpha by 34, so seven steps take 255 down to 17 and 0 up to
		 * 204.
		 */
		private static final int ALPHA_STEP = 34; 
		private GestureDetector detector;
		public boolean mVisible;

		private Bitmap wonderBitmap;

		/**
		 * Delay in milliseconds between frames, not a rate: a higher fps setting gives a smaller
		 * delay.
		 */
		private int frameDelay;

		private Paint paint;
		private Random rand;
		private Bitmap icon;

		private BitmapFactory.Options mBitmapOptions;

		private float mScaleX;
		private float mScaleY;

		private int width;
		private int height;

		private SharedPreferences pref;

		private final Runnable wdRunnable = new Runnable() {
			public void run() {
				drawAnimation();
			}
		};

		private int currentFrameIndex = 0;
		/**
		 * nextFrame is the next resource index to show, and nextFadeInFrame is the next index
		 * faded in during the crossfade tail.
		 */
		int nextFrame = 2, nextFadeInFrame = 1;

		private Paint paint1 = new Paint();
		private Paint paint2 = new Paint();
		private Paint paint3 = new Paint();
		/**
		 * currentAlpha1 stays 255 in this code, so single frames are drawn fully opaque.
		 */
		private int currentAlpha1 = 255;
		private int currentAlpha2 = 255;
		private int currentAlpha3 = 0;

		@SuppressLint("NewApi")
		private void initializationBitmap(Resources res, int imageid) {

			mBitmapOptions = new BitmapFactory.Options();
			// Decodes only the size of the first frame, so no pixels are loaded on this first
			// pass.
			mBitmapOptions.inJustDecodeBounds = true;

			// make bitmap mutable
			mBitmapOptions.inMutable = true;

			// make bitmap based on dimensions of original photo, after decoding in first time
			BitmapFactory.decodeResource(res, imageid, mBitmapOptions);
			// An empty bitmap the size of the first frame, so onSurfaceChanged has dimensions to
			// scale against before any frame is loaded.
			wonderBitmap = Bitmap.createBitmap(
					mBitmapOptions.outWidth,
					mBitmapOptions.outHeight,
					Bitmap.Config.ARGB_8888);

			icon = wonderBitmap; 
			mBitmapOptions.inJustDecodeBounds = false;
			mBitmapOptions.inBitmap = wonderBitmap;
			mBitmapOptions.inSampleSize = 1; // original bitmap dimension

		}

		public WallpaperEngine() {

			initializationBitmap(getResources(), R.drawable.wondergirls1);

		}

		public void loadBitmap(int imageIndex) {

			currentFrameIndex = imageIndex;
			// Builds the resource name from the index, so index 5 looks up drawable
			// "wondergirls5". Each call decodes a new bitmap, which replaces wonderBitmap.
			wonderBitmap = BitmapFactory.decodeResource(
					getResources(),
					getResources()
					.getIdentifier("wondergirls"
							+ currentFrameIndex, "drawable",
							getPackageName()));

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			System.out.println("Engine: onCreate");

			paint = new Paint();
			paint.setAntiAlias(true);
			detector = new GestureDetector(this);
			rand = new Random();
			pref = PreferenceManager.getDefaultSharedPreferences(WallpaperServiceWonder.this);
			pref.registerOnSharedPreferenceChangeListener(this);
			// Uses "1" as the default, which gives a 10 ms delay.
			setFPS(pref.getString("wondergirlsfps","1"));
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			System.out.println("Engine: onDestroy");
			final SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(WallpaperServiceWonder.this);
			// Unregisters the listener so preference changes no longer reach this dead engine.
			// Removing the callback then stops any frame already queued.
			pref.unregisterOnSharedPreferenceChangeListener(this);

			// Unregister wdRunnable
			runHandler.removeCallbacks(wdRunnable);

		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.width = width;
			this.height = height;
			// Stretches the frame to fill the surface on each axis, so a 540-pixel-wide frame on a
			// 1080-pixel-wide surface gives mScaleX = 2.0. The two axes can differ, which distorts
			// the image.
			mScaleX = this.width / (wonderBitmap.getWidth() * 1.0f);
			mScaleY = this.height / (wonderBitmap.getHeight() * 1.0f);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			System.out.println("Engine: onSurfaceDestroyed");
			// Clearing mVisible keeps a drawAnimation call already in progress from posting
			// another frame.
			mVisible = false;
			runHandler.removeCallbacks(wdRunnable);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				// Draws right away instead of waiting a delay, and this call restarts the loop.
				drawAnimation();
			} else {
				runHandler.removeCallbacks(wdRunnable);
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			// Forwards touches to the detector. Its callbacks below consume nothing except onDown.
			detector.onTouchEvent(event);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the gesture, so the detector keeps reporting the later events
			// of the same touch.
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {

			if (key.equals("wondergirlsfps")) {
				// Falls back to "0", the slowest setting, if the key has been removed.
				setFPS(sharedPreferences.getString(key, "0"));
			}
		}

		/**
		 * frameDelay is the postDelayed delay in milliseconds; any other string leaves it unchanged.
		 */
		private void setFPS(String setfps) {
			if (setfps.equals("0")) {
				frameDelay = 20;
			} else if (setfps.equals("1")) {
				frameDelay = 10;
			} else if (setfps.equals("2")) {
				frameDelay = 5;
			}
		}

		void drawAnimation() {

			Canvas c = null;
			final SurfaceHolder holder = getSurfaceHolder();
			try {
				// lockCanvas can return null, for example when the surface is not ready. In that
				// case nothing is drawn and no next frame is posted, so the loop stops until
				// visibility changes again.
				c = holder.lockCanvas();
				if (c != null) {

					drawBitmap(c);

					// stop last animation before start a new one
					runHandler.removeCallbacks(wdRunnable);

					// start new animation with delay
					if (mVisible) {
						runHandler.postDelayed(wdRunnable, frameDelay);
					}
				}
			} finally {
				if (c != null) {
					// The canvas must always be posted back once it is locked, even if drawing
					// throws, or the surface stays locked.
					holder.unlockCanvasAndPost(c);
				}
			}
		}

		private void drawBitmap(Canvas c) {

			// Frame sequence wraps here: nextFrame runs 2..1147 once, then every later lap restarts
			// at 16, skipping frames 2 to 15.
			if (nextFrame >= 1162) {
				nextFrame = 16;
			}

			Matrix matrix = new Matrix();
			// The scale applies to this locked canvas, so the identity matrix below draws the
			// frame scaled to the surface.
			c.scale(mScaleX, mScaleY);
			// Single-frame path; it also resets the crossfade state so each lap's fade starts
			// again at alpha 255/0 and nextFadeInFrame = 1.
			if(nextFrame <= 1147) {

				// Loads the next frame synchronously from resources while the canvas is locked.
				loadBitmap(nextFrame);
				nextFrame = nextFrame + 1;

				paint1.setAlpha(currentAlpha1);
				c.drawBitmap(wonderBitmap, matrix, paint1);


				currentAlpha2 = 255;
				currentAlpha3 = 0;
				nextFadeInFrame = 1;

			}else{

				// Draws the outgoing frame first at reduced alpha. The incoming frame is then
				// drawn over it.
				loadBitmap(nextFrame);
				nextFrame = nextFrame + 2;
				// Crossfade tail, 7 calls with nextFrame = 1148, 1150, ... 1160: the outgoing frame
				// fades 221, 187, ... 17 while frames nextFadeInFrame = 1, 3, ... 13 fade in at 0,
				// 34, ... 204. Then nextFrame reaches 1162 and wraps.
				currentAlpha2 = currentAlpha2 - ALPHA_STEP;
				paint2.setAlpha(currentAlpha2);
				c.drawBitmap(wonderBitmap, matrix, paint2);

				// Loading replaces wonderBitmap, so the outgoing frame must already be drawn by
				// this point.
				loadBitmap(nextFadeInFrame);
				nextFadeInFrame = nextFadeInFrame + 2;
				paint3.setAlpha(currentAlpha3);
				currentAlpha3 = currentAlpha3 + ALPHA_STEP;
				c.drawBitmap(wonderBitmap, matrix, paint3);

			}

		}

	}

}
