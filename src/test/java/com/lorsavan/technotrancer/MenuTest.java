/*
 * Drives the title screen with taps at the game's 320x480 points through Launcher.tap and checks
 * the menu fields that GameCore keeps. mode picks the screen (0 title, 1 ranking, 2 options),
 * mode2 at 1 shows the mode list, and hpage and rpage are the ranking and option pages.
 * title(bestStage) can write a best NORMAL Stage into the hs file before the start; that Stage is
 * what unlocks the secret mode and the extra ranking pages. Each tap holds the touch down for
 * three frames and up for three frames, so every assert sees the frame that handled it.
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

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The title menu, the mode list, the ranking, the options and the back key. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private ActivityController<GameMain> controller;

	/** Starts GameMain (after saving the best NORMAL Stage, if above 0) and waits for its title. */
	private GameMain title(int bestStage) {
		if (controller != null) controller.pause().stop().destroy();
		if (bestStage > 0) {
			// The hs array holds 90 ints; everything but the Stage entry stays 0, so the ranking
			// holds no scores.
			int[] hiscore = new int[90];
			hiscore[10] = bestStage;
			new GameCore(RuntimeEnvironment.getApplication()).SaveArray("hs", hiscore);
		}
		controller = Launcher.start();
		toTitle(controller.get());
		return controller.get();
	}

	@After
	public void end() {
		// controller is always set here, because every test calls title() first.
		controller.pause().stop().destroy();
	}

	@Test
	public void titleMenuOpensEachScreen() {
		GameMain activity = title(0);
		GameCore game = game(activity);
		// With no run to continue, a tap at 287 on the title does nothing; after a finished run
		// the same tap continues the run (see PlayTest).
		tap(activity, 160, 287);
		frames(activity, 5);
		assertEquals(GameCore.GAME_TITLE, game.nowstate);
		assertEquals(0, game.mode);
		assertEquals(0, game.mode2);
		tap(activity, 160, 252);
		assertEquals(1, game.mode2);
		// With no Stage saved, the list row at 322 does not start the secret mode; it closes the
		// list instead.
		tap(activity, 160, 322);
		assertEquals(0, game.mode2);
		tap(activity, 160, 322);
		assertEquals(1, game.mode);
		tap(activity, 160, 428);
		assertEquals(0, game.mode);
		tap(activity, 160, 357);
		assertEquals(2, game.mode);
		tap(activity, 160, 428);
		assertEquals(0, game.mode);
		// 392 opens the web page through an ACTION_VIEW intent. The game returns to mode 0 by
		// itself, and the intent is sent only once.
		tap(activity, 160, 392);
		waitFor(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.gamestudio.example/android/", intent.getDataString());
		waitFor(activity, () -> game.mode == 0);
		frames(activity, 5);
		assertEquals(GameCore.GAME_TITLE, game.nowstate);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void modeListStartsEachModeAndSecretOnlyAfterStage50() {
		GameMain activity = title(49);
		tap(activity, 160, 252);
		// At best Stage 49 the secret row still closes the list; the second 252 tap then hits row
		// 0 of the reopened list and starts mode 0 with 3 continues.
		tap(activity, 160, 322);
		assertEquals(0, game(activity).mode2);
		tap(activity, 160, 252);
		tap(activity, 160, 252);
		assertPlay(activity, 0, 3);

		activity = title(0);
		tap(activity, 160, 252);
		// Row 1 at 287 starts mode 1 with 0 continues.
		tap(activity, 160, 287);
		assertPlay(activity, 1, 0);

		activity = title(50);
		tap(activity, 160, 252);
		// At Stage 50 the row at 357 also closes the list, while 322 now starts gamemode 2 with 3
		// continues.
		tap(activity, 160, 357);
		assertEquals(0, game(activity).mode2);
		tap(activity, 160, 252);
		tap(activity, 160, 322);
		assertPlay(activity, 2, 3);
	}

	private static void assertPlay(GameMain activity, int gamemode, int continues) {
		GameCore game = game(activity);
		// waitFor returns one frame after GAME_INGAME is reached, so the mode, continues and Stage
		// 1 set for the new run are all in place.
		waitFor(activity, () -> game.nowstate == GameCore.GAME_INGAME);
		assertEquals(gamemode, game.gamemode);
		assertEquals(continues, GameCore.contnum);
		assertEquals(1, GameCore.Stage);
	}

	@Test
	public void rankingArrowsWrapOverItsTables() {
		GameMain activity = title(0);
		GameCore game = game(activity);
		tap(activity, 160, 322);
		// The left arrow on page 0 wraps to the last page: page 5 with no Stage 50 saved, page 8
		// with it, so Stage 50 adds three tables.
		tap(activity, 20, 100);
		assertEquals(5, game.hpage);
		// The right arrow on the last page wraps to page 0.
		tap(activity, 300, 100);
		assertEquals(0, game.hpage);
		tap(activity, 300, 100);
		assertEquals(1, game.hpage);
		tap(activity, 160, 428);
		assertEquals(0, game.mode);

		activity = title(50);
		game = game(activity);
		tap(activity, 160, 322);
		tap(activity, 20, 100);
		assertEquals(8, game.hpage);
		tap(activity, 300, 100);
		assertEquals(0, game.hpage);
	}

	@Test
	public void optionsChangeSaveOnReleaseAndLoadAtTheNextStart() {
		GameMain activity = title(0);
		GameCore game = game(activity);
		tap(activity, 160, 357);
		// Option taps change GameCore.optiondata at once; 240,190 on page 0 sets entry 3 to 1.
		tap(activity, 240, 190);
		assertEquals(1, GameCore.optiondata[3]);
		// The slider on the 270 row follows the finger: pressing at x 160 gives 50, and a move to
		// 319 gives 100.
		touch(activity, MotionEvent.ACTION_DOWN, 160, 270);
		frames(activity, 3);
		assertEquals(50, GameCore.optiondata[0]);
		touch(activity, MotionEvent.ACTION_MOVE, 319, 270);
		frames(activity, 3);
		assertEquals(100, GameCore.optiondata[0]);
		// The od file still holds 0 while the finger is down; the option is written only on
		// ACTION_UP.
		assertEquals(0, game.LoadArray("od")[0]);
		touch(activity, MotionEvent.ACTION_UP, 319, 270);
		frames(activity, 3);
		assertEquals(100, game.LoadArray("od")[0]);
		tap(activity, 2, 350);
		assertEquals(0, GameCore.optiondata[4]);

		tap(activity, 300, 100);
		assertEquals(1, game.rpage);
		tap(activity, 185, 190);
		// On page 1, 185,190 sets entry 5 to 3 and switches the music to bgm4_c, which the next
		// line waits for.
		assertEquals(3, GameCore.optiondata[5]);
		waitFor(activity, () -> GameMainTest.plays(game, R.raw.bgm4_c));
		tap(activity, 160, 270);
		tap(activity, 93, 350);
		// Each tap is saved on its release, so after the last two taps od holds these six values.
		assertArrayEquals(new int[] {100, 50, 25, 1, 0, 3}, game.LoadArray("od"));

		tap(activity, 300, 100);
		assertEquals(2, game.rpage);
		// Four taps on page 2 set the quality entries, which are saved to qt as 0,1,0,1,1.
		tap(activity, 240, 190);
		tap(activity, 240, 350);
		tap(activity, 240, 270);
		tap(activity, 80, 270);
		assertArrayEquals(new int[] {0, 1, 0, 1, 1}, game.LoadArray("qt"));
		// The right arrow on page 2 wraps to page 0.
		tap(activity, 300, 100);
		assertEquals(0, game.rpage);
		tap(activity, 160, 428);
		assertEquals(0, game.mode);

		// optiondata is static and would survive the restart; clearing it shows that the next
		// start reads od again, and musicnum shows that entry 5 picks bgm4_c at start.
		GameCore.optiondata = new int[6];
		GameCore next = game(title(0));
		assertArrayEquals(new int[] {100, 50, 25, 1, 0, 3}, GameCore.optiondata);
		assertArrayEquals(new int[] {0, 1, 0, 1, 1}, next.quality);
		assertEquals(R.raw.bgm4_c, next.musicnum);
	}

	@Test
	public void backKeyAsksBeforeQuitting() {
		GameMain activity = title(0);
		GameCore game = game(activity);
		AlertDialog dialog = back(activity);
		assertTrue(game.quitdialog);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The main looper is idled after each click, so the dialog's work posted there runs before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(game.quitdialog);
		frames(activity, 5);
		// After the negative button, the game keeps running five frames later.
		assertFalse(activity.isFinishing());

		dialog = back(activity);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button finishes the activity.
		assertTrue(activity.isFinishing());
	}

	private static AlertDialog back(GameMain activity) {
		// Both halves of the key press are sent before the latest dialog is looked up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}
}
