/*
 * Robolectric tests that act as the wallpaper host: they bind the service, create its engine, feed
 * it surface and visibility callbacks, and advance the main looper in 10 ms steps. Which frames
 * were drawn is read back from the shadow canvas description. The engine, its holder and the seen
 * counter are shared across one test's steps. The checks cover manifest registration, frame order
 * with the crossfade, stopping on hide or surface loss, and how the speed preference sets
 * frameDelay.
 */
package com.cyverio.screenwashergirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The test plays the wallpaper manager: it binds the service and drives its engine. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceWonderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	private WallpaperService.Engine engine;
	private SurfaceHolder holder;
	/**
	 * Number of frame draws already returned by drawn(); the description is matched from its start
	 * on every call, so these earlier matches are skipped.
	 */
	private int seen;

	@Before
	public void bind() throws Exception {
		engine = Robolectric.setupService(WallpaperServiceWonder.class).onCreateEngine();
		holder = engine.getSurfaceHolder();
		// The host's part: the framework allows drawing once it has set up the surface.
		Field allowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		allowed.setAccessible(true);
		allowed.set(engine, true);
	}

	private void start() {
		// The callbacks run in the host's order: create, then size the surface, then show it.
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
	}

	private void idle(int steps) {
		for (int i = 0; i < steps; i++) {
			// Each step moves the main looper clock 10 ms and runs whatever callbacks fall due, so
			// idle(n) covers n × 10 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** The frame numbers drawn on the surface since the last call. */
	private List<Integer> drawn() {
		Canvas c = holder.lockCanvas();
		holder.unlockCanvasAndPost(c);
		Matcher m = Pattern.compile("drawable/wondergirls(\\d+) ").matcher(shadowOf(c).getDescription());
		List<Integer> frames = new ArrayList<>();
		// i counts every match; only indices at or past seen are new.
		for (int i = 0; m.find(); i++) {
			if (i >= seen) {
				frames.add(Integer.valueOf(m.group(1)));
			}
		}
		seen += frames.size();
		return frames;
	}

	private Object field(String name) throws Exception {
		Field f = engine.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(engine);
	}

	@Test
	public void wallpaperManagerFindsServiceBehindBindWallpaper() throws Exception {
		List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Exactly one service must answer the wallpaper service interface.
		assertEquals(1, found.size());
		assertEquals(WallpaperServiceWonder.class.getName(), found.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		// Throws unless the wallpaper description is there.
		assertEquals(WallpaperServiceWonder.class.getName(), new WallpaperInfo(context, found.get(0)).getServiceName());
	}

	@Test
	public void animatesFramesInOrderThenCrossfadesAndWrapsTo16() throws Exception {
		start();
		List<Integer> expected = new ArrayList<>();
		// One draw on start and one per step give frames 2 to 1147 in the first 1145 steps. Seven
		// crossfade steps then draw two bitmaps each, 1148 with 1 up to 1160 with 13. Two more
		// steps draw 16 and 17, so 1154 steps in total.
		for (int j = 2; j <= 1147; j++) {
			expected.add(j);
		}
		for (int j = 1148, k = 1; j <= 1160; j += 2, k += 2) {
			expected.add(j);
			expected.add(k);
		}
		expected.add(16);
		expected.add(17);
		idle(500);
		// The touch falls between steps, and the expected list has no gap or repeat around it, so
		// touching leaves the frame order unchanged.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		idle(654);
		assertEquals(expected, drawn());
		// The last crossfade faded the outgoing frame to 17 and the incoming one up to 204.
		assertEquals(17, ((Paint) field("paint2")).getAlpha());
		assertEquals(204, ((Paint) field("paint3")).getAlpha());
		assertEquals(12f, (Float) field("mScaleX"), 0f);
	}

	@Test
	public void hidingOrLosingTheSurfaceStopsDrawingAndDestroyUnregisters() throws Exception {
		start();
		idle(2);
		// Two steps give three frames because start() draws once straight away.
		assertEquals(List.of(2, 3, 4), drawn());
		engine.onVisibilityChanged(false);
		idle(5);
		assertTrue(drawn().isEmpty());
		engine.onVisibilityChanged(true);
		idle(1);
		// Showing the engine again draws the next frame at once, then one more per step.
		assertEquals(List.of(5, 6), drawn());
		engine.onSurfaceDestroyed(holder);
		idle(5);
		assertTrue(drawn().isEmpty());
		engine.onVisibilityChanged(true);
		engine.onDestroy();
		idle(5);
		// The visibility call after surface loss draws once, and onDestroy leaves nothing
		// scheduled for later steps.
		assertEquals(List.of(7), drawn());
		pref.edit().putString("wondergirlsfps", "2").commit();
		// The delay stays 10 rather than 5 for "2", so the preference listener is gone after
		// onDestroy.
		assertEquals(10, field("frameDelay"));
	}

	@Test
	public void speedPreferenceSetsDelayOnCreateAndOnChange() throws Exception {
		pref.edit().putString("wondergirlsfps", "2").commit();
		engine.onCreate(holder);
		// "2" gives 5, "1" gives 10 and "0" gives 20.
		assertEquals(5, field("frameDelay"));
		pref.edit().putString("wondergirlsfps", "0").commit();
		assertEquals(20, field("frameDelay"));
		pref.edit().putString("wondergirlsfps", "fast").commit();
		// An unparseable value leaves the delay at 20.
		assertEquals(20, field("frameDelay"));
		pref.edit().putString("wondergirlsfps", "1").commit();
		assertEquals(10, field("frameDelay"));
		// Removed, the change falls back to "0".
		pref.edit().remove("wondergirlsfps").commit();
		assertEquals(20, field("frameDelay"));
		// The chosen delay holds while frames are drawn: at "2" they come 5 ms apart.
		pref.edit().putString("wondergirlsfps", "2").commit();
		// onCreate has already run, so only sizing and showing are repeated here.
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		idle(1);
		// With a 5 ms delay, one 10 ms step fits two draws after the first.
		assertEquals(List.of(2, 3, 4), drawn());
	}
}
