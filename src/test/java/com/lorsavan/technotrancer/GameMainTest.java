package com.lorsavan.technotrancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Job 1, the start. */
@RunWith(RobolectricTestRunner.class)
public class GameMainTest {
	@Test
	public void startReachesTheTitleWithItsMusic() {
		ActivityController<GameMain> controller = Launcher.start();
		GameMain activity = controller.get();
		GameCore game = Launcher.game(activity);
		Launcher.waitFor(() -> game.nowstate == GameCore.GAME_TITLE && game.musicnum == R.raw.bgm1_c);
		MediaPlayer bgm = player(game);
		assertEquals(R.raw.bgm1_c, shadowOf(bgm).getSourceResId());
		assertTrue(bgm.isPlaying());
		assertTrue(game.musicloop);
		assertFalse(activity.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void withoutInternetPermissionItFinishes() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.lorsavan.technotrancer").requestedPermissions = new String[] {Manifest.permission.VIBRATE};
		ActivityController<GameMain> controller = Robolectric.buildActivity(GameMain.class).create();
		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}

	static MediaPlayer player(GameCore game) {
		return ((MediaPlayer[])ReflectionHelpers.getField(game, "player"))[0];
	}
}
