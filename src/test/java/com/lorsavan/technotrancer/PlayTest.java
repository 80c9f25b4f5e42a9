/*
 * Plays runs from the mode list and checks play through GameCore's fields: ship movement by drag,
 * shots and kills, the bomb by a second finger or a shake, a hit, the time-attack clock, the
 * ranking at the end of a run with the continue after it, and pausing. play(row) starts a fresh
 * GameMain, opens the list, taps the row and waits until both nowstate and oldnowstate are
 * GAME_INGAME, so the frame that switched to play has also passed. Tests steer a run by writing
 * fields directly, such as Stage, zanki, etime and destroy_count2, then wait on frames for the
 * result. CheckCross is checked on a GameCore that never starts.
 */
package com.lorsavan.technotrancer;

import static com.lorsavan.technotrancer.Launcher.frames;
import static com.lorsavan.technotrancer.Launcher.game;
import static com.lorsavan.technotrancer.Launcher.tap;
import static com.lorsavan.technotrancer.Launcher.toTitle;
import static com.lorsavan.technotrancer.Launcher.touch;
import static com.lorsavan.technotrancer.Launcher.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Play, the end of a run and pausing in play. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	private ActivityController<GameMain> controller;
	private GameMain activity;
	private GameCore game;

	/** Starts GameMain and plays the mode of that row of the mode list. */
	private void play(int row) {
		controller = Launcher.start();
		activity = controller.get();
		game = game(activity);
		toTitle(activity);
		tap(activity, 160, 252);
		tap(activity, 160, 252 + row * 35);
		waitFor(activity, () -> game.nowstate == GameCore.GAME_INGAME && game.oldnowstate == GameCore.GAME_INGAME);
	}

	@After
	public void end() {
		if (controller != null) controller.pause().stop().destroy();
	}

	@Test
	public void dragMovesTheShipWithinItsBoundsAndItFires() {
		play(0);
		float x = game.shipx;
		touch(activity, MotionEvent.ACTION_DOWN, 160, 300);
		frames(activity, 3);
		touch(activity, MotionEvent.ACTION_MOVE, 170, 300);
		frames(activity, 3);
		// Dragging is relative: a 10-point move to the right shifts shipx by 10 times shipspeed,
		// within 1.5, while shipy stays at 400.
		assertEquals(x + 10 * game.shipspeed, game.shipx, 1.5f);
		assertEquals(400, game.shipy, 0);
		touch(activity, MotionEvent.ACTION_UP, 170, 300);
		// Six drags of 300 points to the right would carry the ship far past the edge, yet shipx
		// stops at 328, its right bound.
		for (int i = 0; i < 6; i++) {
			touch(activity, MotionEvent.ACTION_DOWN, 10, 300);
			frames(activity, 2);
			touch(activity, MotionEvent.ACTION_MOVE, 310, 300);
			frames(activity, 2);
			touch(activity, MotionEvent.ACTION_UP, 310, 300);
			frames(activity, 2);
		}
		assertEquals(328, game.shipx, 0);
		waitFor(activity, () -> game.shipin < 70 && any(game.shot_stat));
	}

	@Test
	public void shotsDestroyEnemiesForScoreAndKillsAdvanceTheStageAndItsMusic() {
		play(0);
		game.DebugMode = true;
		// Stage is static; setting it to 9 means the next advance goes to 10, which has bgm1_b as
		// its music.
		GameCore.Stage = 9;
		waitFor(activity, () -> any(game.enemy_stat) && any(game.tama_stat));
		waitFor(activity, () -> game.score > 0 && game.destroy_count > 0);
		// With destroy_count2 one above destroy_count, one more kill takes Stage from 9 to 10 and
		// moves the music to bgm1_b, track 1.
		game.destroy_count2 = game.destroy_count + 1;
		waitFor(activity, () -> GameCore.Stage == 10);
		waitFor(activity, () -> game.musicnum == R.raw.bgm1_b && game.nowtrack == 1);
	}

	@Test
	public void bombGoesOffByMultitouchOrShake() {
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The sensors are added before the activity starts, so GameMain finds an accelerometer and
		// a magnetic sensor.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		play(0);
		game.DebugMode = true;
		// Multitouch is tried with optiondata[3] at 1, and the shake with it at 0.
		GameCore.optiondata[3] = 1;
		// The test waits for at least three bullets with a nonzero velocity, so that a reversal
		// can be seen.
		waitFor(activity, () -> Arrays.stream(game.tama_ix).filter(v -> v != 0).count() >= 3);
		int[] before = game.tama_ix.clone();
		MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pointers[1].id = 1;
		MotionEvent.PointerCoords[] points = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		// ACTION_POINTER_DOWN with pointer index 1 shifted in means a second finger goes down
		// while the first stays; both points sit at (0,0).
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, pointers, points, 0, 0, 1f, 1f, 0, 0, 0, 0));
		waitFor(activity, () -> game.PowerBom);
		// The bomb spends gauge, so PowerGauge drops below 100, and it turns some bullet round.
		assertTrue(game.PowerGauge < 100);
		assertTrue(reversed(before, game.tama_ix));

		GameCore.optiondata[3] = 0;
		// The gauge has to refill to 100 before the shake can set off another bomb.
		waitFor(activity, () -> game.PowerGauge >= 100 && !game.PowerBom);
		before = game.tama_ix.clone();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 20}).build());
		waitFor(activity, () -> game.PowerBom);
		assertTrue(game.PowerGauge < 100);
		assertTrue(reversed(before, game.tama_ix));
	}

	/** Whether some bullet's velocity was turned round. */
	private static boolean reversed(int[] before, int[] after) {
		for (int i = 0; i < before.length; i++) {
			// A bullet counts only if it was moving before and its x velocity is now the exact
			// negative, for example 3 becoming -3.
			if (before[i] != 0 && after[i] == -before[i]) return true;
		}
		return false;
	}

	@Test
	public void aHitCostsALifeAndVibrates() {
		play(0);
		// No input is given, so the run goes on until a hit brings zanki down to 1.
		waitFor(activity, () -> game.zanki == 1);
		frames(activity, 1);
		assertTrue(game.muteki > 0);
		assertFalse(game.OverFlg);
		// The shadow vibrator records the duration requested: 5 * 33 = 165 ms.
		assertEquals(5 * 33, shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void timeAttackClockRunsDownToTimeUp() {
		play(1);
		game.DebugMode = true;
		// etime falls frame by frame, which is checked over five frames.
		int etime = game.etime;
		frames(activity, 5);
		assertTrue(game.etime < etime);
		waitFor(activity, () -> {
			// etime is capped at 1000 whenever it is above 2000, which shortens the wait for time
			// up without changing how the end is reached.
			if (game.etime > 2000) game.etime = 1000;
			return game.OverFlg;
		});
		// Time up leaves etime at 0, with overstat 1 and state 1.
		assertEquals(0, game.etime);
		assertEquals(1, game.overstat);
		assertEquals(1, game.state);
	}

	@Test
	public void theEndOfARunRanksItSavesTheTablesAndCanContinue() {
		// The seeded tables put a top score in hiscore[0] and the Stage table 9, 7, 7, 3 in
		// hiscore[10] to hiscore[13].
		int[] hiscore = new int[90];
		hiscore[0] = 99999999;
		hiscore[10] = 9;
		hiscore[11] = 7;
		hiscore[12] = 7;
		hiscore[13] = 3;
		new GameCore(RuntimeEnvironment.getApplication()).SaveArray("hs", hiscore);
		play(0);
		// Setting zanki to 0 with Stage at 7 ends the run at Stage 7.
		GameCore.Stage = 7;
		game.zanki = 0;
		waitFor(activity, () -> game.state == 3);
		// Stage 7 ties the two 7s and goes below them, at rank 4, so the table shifts to 9, 7, 7,
		// 7, 3, 0.
		assertEquals(4, game.resultrank[1]);
		assertArrayEquals(new int[] {9, 7, 7, 7, 3, 0}, Arrays.copyOfRange(GameCore.hiscore, 10, 16));
		// The score ranks below 99999999, so it comes second; a score of 0 gets rank 0.
		assertEquals(game.score > 0 ? 2 : 0, game.resultrank[0]);
		assertEquals(game.score, GameCore.hiscore[1]);
		// getpsnum goes into the table at hiscore[20], which starts empty, so any positive count
		// ranks first.
		assertEquals(game.getpsnum > 0 ? 1 : 0, game.resultrank[2]);
		assertEquals(game.getpsnum, GameCore.hiscore[20]);
		// The hs file matches the tables in memory, so the results were saved.
		assertArrayEquals(GameCore.hiscore, game.LoadArray("hs"));

		frames(activity, 2);
		// A tap at the centre leaves the result screen for the title, where a tap at 287 continues
		// the run.
		tap(activity, 160, 240);
		toTitle(activity);
		tap(activity, 160, 287);
		waitFor(activity, () -> game.nowstate == GameCore.GAME_INGAME);
		assertEquals(7, GameCore.Stage);
		// Continuing keeps Stage 7 and uses one of the 3 continues.
		assertEquals(2, GameCore.contnum);
		assertEquals(0, game.gamemode);
	}

	@Test
	public void menuKeyPausesATouchResumesAndACornerDoubleTapLeaves() {
		play(0);
		game.DebugMode = true;
		waitFor(activity, () -> any(game.enemy_stat));
		// KEYCODE_MENU pauses play.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		waitFor(activity, () -> game.pauseflg);
		// One frame passes before the snapshot so that the pause has taken hold; the ten frames
		// after it move no enemy and no bullet.
		frames(activity, 1);
		int[] enemies = game.enemy_y.clone();
		int[] bullets = game.tama_y.clone();
		frames(activity, 10);
		assertArrayEquals(enemies, game.enemy_y);
		assertArrayEquals(bullets, game.tama_y);
		tap(activity, 160, 240);
		assertFalse(game.pauseflg);

		frames(activity, 20);
		// One tap in the top-left corner does not leave the game; a second tap right after it
		// returns to the title.
		tap(activity, 5, 5);
		assertEquals(GameCore.GAME_INGAME, game.nowstate);
		tap(activity, 5, 5);
		waitFor(activity, () -> game.nowstate == GameCore.GAME_TITLE);
	}

	@Test
	public void aBulletHitsOnlyWithinThreePixelsOfThePath() {
		GameCore rules = new GameCore(RuntimeEnvironment.getApplication());
		// The arguments read as a path from (0,0) to (10,0), a point and 3: a point 2 off the path
		// hits and one 3 off misses, so a hit needs a distance below 3.
		assertTrue(rules.CheckCross(0, 0, 10, 0, 5, 2, 3));
		assertFalse(rules.CheckCross(0, 0, 10, 0, 5, 3, 3));
		// The same holds past the ends: x -2 and 12 hit, while -4 and 15 miss.
		assertTrue(rules.CheckCross(0, 0, 10, 0, -2, 0, 3));
		assertFalse(rules.CheckCross(0, 0, 10, 0, -4, 0, 3));
		assertTrue(rules.CheckCross(0, 0, 10, 0, 12, 0, 3));
		assertFalse(rules.CheckCross(0, 0, 10, 0, 15, 0, 3));
		// A path of zero length is a single point: (6,6) lies about 2.83 from (4,4), below 3.
		assertTrue(rules.CheckCross(4, 4, 4, 4, 6, 6, 3));
	}

	/**
	 * Any nonzero entry in a status or position array counts.
	 */
	private static boolean any(int[] values) {
		for (int value : values) {
			if (value != 0) return true;
		}
		return false;
	}
}
