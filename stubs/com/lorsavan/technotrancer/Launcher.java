/*
 * Steps all the tests in whole frames of the render thread and idles the main looper while
 * polling, so work posted there runs.
 */
package com.lorsavan.technotrancer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs GameMain under Robolectric as a device would (create, start, resume), lets the
 * game run to its title, delivers the taps of -Dtaps ("x,y x,y ..." in the game's 320x480
 * points) through GameMain.onTouchEvent, prints the screen after each step, then pauses and
 * destroys the activity:
 *     mvn -q test -Dtest=Launcher -Dtaps="160,252 160,252"
 * Its static methods drive the game for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void run() {
		ActivityController<GameMain> controller = start();
		GameMain activity = controller.get();
		System.out.println("started: " + screen(activity));
		toTitle(activity);
		System.out.println("ran: " + screen(activity));
		String taps = System.getProperty("taps", "").trim();
		for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\s+")) {
			String[] xy = tap.split(",");
			tap(activity, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			frames(activity, 10);
			System.out.println("tap " + tap + ": " + screen(activity));
		}
		controller.pause().stop().destroy();
		System.out.println("paused and destroyed");
	}

	static ActivityController<GameMain> start() {
		return Robolectric.buildActivity(GameMain.class).setup();
	}

	/** Lets the game run until its title takes touches. */
	static void toTitle(GameMain activity) {
		waitFor(activity, () -> game(activity).nowstate == GameCore.GAME_TITLE);
		frames(activity, 30);
	}

	static GameCore game(GameMain activity) {
		return ReflectionHelpers.getField(activity, "gameCore");
	}

	static GLSurfaceViewStandIn surface(GameMain activity) {
		return Shadow.extract(activity.mGLView);
	}

	static String screen(GameMain activity) {
		int state = game(activity).nowstate;
		return state == GameCore.GAME_TITLE ? "title" : state == GameCore.GAME_INGAME ? "in game" : "logo";
	}

	/**
	 * Waits up to a minute for the condition, then for the frame that met it to end, so that all
	 * it wrote is seen.
	 */
	static void waitFor(GameMain activity, BooleanSupplier condition) {
		until(condition);
		frames(activity, 1);
	}

	static void frames(GameMain activity, int count) {
		long end = surface(activity).frames + count;
		until(() -> surface(activity).frames >= end);
	}

	/** Waits up to a minute for the condition, keeping the main looper running. */
	private static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	/** A touch at the game's point (x, y), mapped to the surface as GameCanvas maps it back. */
	static void touch(GameMain activity, int action, int x, int y) {
		GameCore game = game(activity);
		MotionEvent event = MotionEvent.obtain(0, 0, action,
				x / game.screenRatio + game.screen_offset_x + 0.5f, y / game.screenRatio + game.screen_offset_y + 0.5f, 0);
		activity.onTouchEvent(event);
		event.recycle();
	}

	static void tap(GameMain activity, int x, int y) {
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		frames(activity, 3);
		touch(activity, MotionEvent.ACTION_UP, x, y);
		frames(activity, 3);
	}
}
