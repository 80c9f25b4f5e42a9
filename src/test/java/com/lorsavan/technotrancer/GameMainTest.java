/*
 * Starts GameMain through Launcher and checks what the start leaves behind: the title with its
 * first track playing, a GL id for every texture, saves read from the files or moved over from
 * SharedPreferences, and the rebuild after a pause. Each test goes through title(), which first
 * tears down any earlier activity and then waits on rendered frames until nowstate reaches
 * GAME_TITLE. hiscore and optiondata are static in GameCore, so what a test asserts on them is
 * what the latest start loaded. player, plays and textures reach GameCore's fields by reflection,
 * and MenuTest uses them too.
 */
package com.lorsavan.technotrancer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The start with its saves, and the app paused and resumed. */
@RunWith(RobolectricTestRunner.class)
public class GameMainTest {
	@Test
	public void startReachesTheTitleWithItsMusic() {
		GameCore game = title();
		Launcher.waitFor(controller.get(), () -> plays(game, R.raw.bgm1_c));
		// Both asserts follow the wait, so they see the state as of the frame in which bgm1_c was
		// found playing.
		assertTrue(game.musicloop);
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void withoutInternetPermissionItFinishes() {
		// Only VIBRATE is left among the package's requested permissions, so INTERNET is missing
		// and GameMain finishes during create; the controller is therefore only created, never
		// resumed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.lorsavan.technotrancer").requestedPermissions = new String[] {Manifest.permission.VIBRATE};
		ActivityController<GameMain> created = Robolectric.buildActivity(GameMain.class).create();
		assertTrue(created.get().isFinishing());
		created.destroy();
	}

	@Test
	public void everyTextureLoadsAfterTheLogo() throws Exception {
		GameCore game = title();
		List<GameCanvas.Texture> textures = textures(game);
		// 47 is the count of non-null textures that textures() finds in GameCore's fields, single
		// fields and array members together.
		assertEquals(47, textures.size());
		for (GameCanvas.Texture texture : textures) {
			// A positive id shows that the texture was generated through GL, whose ids start at 1
			// in GLSurfaceViewStandIn; twidth and theight are the allocated size and are never
			// below the image size.
			assertTrue(texture.filename, texture.tex > 0 && texture.width > 0 && texture.height > 0);
			assertTrue(texture.twidth >= texture.width && texture.theight >= texture.height);
		}
		assertEquals(856, game.optimg[2].width);
		assertEquals(932, game.optimg[2].height);
		// An image 932 high is held in a texture 1024 high, the next power of two above it.
		assertEquals(1024, game.optimg[2].theight);
		// The int that TexString returns is used as the index into fc_tex, which is read by
		// reflection.
		GameCanvas.Texture text = ((GameCanvas.Texture[])ReflectionHelpers.getField(game, "fc_tex"))[game.TexString("SCORE 1234", false, false)];
		// x & (x - 1) is 0 only for powers of two (and 0): 512 & 511 is 0, while 600 & 599 is 592.
		assertEquals(0, text.twidth & (text.twidth - 1));
		assertEquals(0, text.theight & (text.theight - 1));
		assertTrue(text.twidth >= text.width && text.theight >= text.height);
	}

	@Test
	public void pauseAndResumeRebuildTexturesAndRestartTheMusic() throws Exception {
		GameCore game = title();
		GameMain activity = controller.get();
		Launcher.waitFor(activity, () -> plays(game, R.raw.bgm1_c));
		List<GameCanvas.Texture> textures = textures(game);
		// The ids are copied now because the same Texture objects hold new tex values after the
		// resume.
		int[] ids = new int[textures.size()];
		for (int i = 0; i < ids.length; i++) ids[i] = textures.get(i).tex;
		// Pausing waits for the render thread's current frame and marks the surface to be made
		// again, so the resume runs onSurfaceCreated again.
		controller.pause();
		assertFalse(player(game).isPlaying());
		controller.resume();
		Launcher.waitFor(controller.get(), () -> game.lostresource == 0 && plays(game, R.raw.bgm1_c));
		for (int i = 0; i < ids.length; i++) {
			// GLSurfaceViewStandIn hands out ids from a counter that only grows, so a reloaded
			// texture never gets its old id back, and glIsTexture confirms that the new id is
			// live.
			assertNotEquals(ids[i], textures.get(i).tex);
			assertTrue(Launcher.surface(activity).gl.glIsTexture(textures.get(i).tex));
		}
	}

	@Test
	public void savedFilesWithAChangedByteAreRefused() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		GameCore saver = new GameCore(context);
		// SaveArray writes each array to an app file named by its key, here from a GameCore that
		// never starts, before any activity exists.
		saver.SaveArray("od", new int[] {100, 50, 25, 1, 0, 3});
		saver.SaveArray("qt", new int[] {0, 1, 0, 1, 1});
		File qt = context.getFileStreamPath("qt");
		byte[] bytes = Files.readAllBytes(qt.toPath());
		// Flipping the bit of value 4 in byte 9 of the qt file is enough for the load to refuse
		// that file.
		bytes[9] ^= 4;
		Files.write(qt.toPath(), bytes);
		GameCore game = title();
		// The untouched od file loads as saved, while quality falls back to all 1s instead of the
		// saved values.
		assertArrayEquals(new int[] {100, 50, 25, 1, 0, 3}, GameCore.optiondata);
		assertArrayEquals(new int[] {1, 1, 1, 1, 1}, game.quality);
	}

	@Test
	public void oldPerKeySavesMoveIntoTheFilesOnce() {
		Context context = RuntimeEnvironment.getApplication();
		// These per-key values in the pref preferences, with resetoption at 1, are what the start
		// moves into the hs, od and qt files.
		context.getSharedPreferences("pref", 0).edit().putInt("resetoption", 1).putInt("hiscore0", 500)
				.putInt("hiphase_s9", 12).putInt("option5", 2).putInt("quality1", 1).commit();
		GameCore game = title();
		assertEquals(500, GameCore.hiscore[0]);
		// hiphase_s9 lands at hiscore[79], and option keys that were never set read as 0.
		assertEquals(12, GameCore.hiscore[79]);
		assertArrayEquals(new int[] {0, 0, 0, 0, 0, 2}, GameCore.optiondata);
		assertArrayEquals(new int[] {1, 0, 1, 1, 1}, game.quality);
		assertArrayEquals(GameCore.hiscore, game.LoadArray("hs"));
		assertArrayEquals(GameCore.optiondata, game.LoadArray("od"));
		assertArrayEquals(game.quality, game.LoadArray("qt"));
		// resetoption is back at 0 once the move is done.
		assertEquals(0, game.LoadData("resetoption"));

		// The next start ignores a changed per-key score and keeps 500 from the hs file, so the
		// move happens only once.
		context.getSharedPreferences("pref", 0).edit().putInt("hiscore0", 900).commit();
		title();
		assertEquals(500, GameCore.hiscore[0]);
	}

	/** Starts GameMain and waits for its title, its saves loaded. */
	private GameCore title() {
		// An earlier activity is paused, stopped and destroyed first, so its render thread has
		// stopped drawing before a new GameMain starts.
		if (controller != null) controller.pause().stop().destroy();
		controller = Launcher.start();
		GameCore game = Launcher.game(controller.get());
		Launcher.waitFor(controller.get(), () -> game.nowstate == GameCore.GAME_TITLE);
		return game;
	}

	private ActivityController<GameMain> controller;

	@After
	public void end() {
		if (controller != null) controller.pause().stop().destroy();
	}

	static MediaPlayer player(GameCore game) {
		// Slot 0 of GameCore's player array is the music player that plays() checks.
		return ((MediaPlayer[])ReflectionHelpers.getField(game, "player"))[0];
	}

	/** Whether the music plays from that raw track. */
	static boolean plays(GameCore game, int track) {
		MediaPlayer bgm = player(game);
		// getSourceResId gives the raw resource id that the shadow MediaPlayer was created from.
		return bgm != null && bgm.isPlaying() && shadowOf(bgm).getSourceResId() == track;
	}

	/** Every texture GameCore holds. */
	static List<GameCanvas.Texture> textures(GameCore game) throws IllegalAccessException {
		List<GameCanvas.Texture> textures = new ArrayList<>();
		// Only fields declared in GameCore itself are read, and a texture array contributes its
		// non-null members.
		for (Field field : GameCore.class.getDeclaredFields()) {
			Object value = field.get(game);
			if (value instanceof GameCanvas.Texture) textures.add((GameCanvas.Texture)value);
			if (value instanceof GameCanvas.Texture[]) {
				for (GameCanvas.Texture texture : (GameCanvas.Texture[])value) {
					if (texture != null) textures.add(texture);
				}
			}
		}
		return textures;
	}
}
