/*
 * Drives a vertical touch shooter on a 320 by 480 field one frame at a time: runexec dispatches on
 * nowstate to the logo, title or in-game routine, and runs that state's Init once on the frame
 * after nowstate changes. The logo phase ends by loading every texture, the sound effects and
 * three saved integer arrays (options under "od", high scores under "hs", quality switches under
 * "qt"), which the title menus edit and save back and which GameInit reads when a run starts. In
 * play, GameExec moves the ship by touch deltas, spawns enemies from the stage pattern, and steps
 * shots, bullets, pickups and sparks held in parallel fixed-size arrays. It also bends a
 * background line grid around moving objects and, at game over, ranks the result into the
 * high-score array. Scratch fields such as i, j, k, x, y and len are shared, and DrawBGLine,
 * Gravity, ResetGravity and CheckCross write some of them, so a caller cannot keep a value in them
 * across those calls.
 */
package com.lorsavan.technotrancer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import javax.microedition.khronos.opengles.GL11;

/**
 * Relies on GameCanvas for drawing, audio, storage, touch and accelerometer members. High scores,
 * options, stage, continues and tempo are static, so they survive the switch between title and
 * game; everything else is per instance.
 */
public final class GameCore extends GameCanvas {

	/**
	 * Values for nowstate. GAME_INIT has no Init routine and only forwards to GAME_LOGO on the
	 * first call.
	 */
	static final int GAME_INIT = 0;
	static final int GAME_LOGO = 1;
	static final int GAME_TITLE = 2;
	static final int GAME_INGAME = 3;

	/**
	 * When true, GameExec skips the bullet-against-ship test entirely, so the ship cannot be hit.
	 */
	boolean DebugMode = false;

	/**
	 * Nine blocks of ten, each sorted from best down: block = mode * 3 + column, where column 0 is
	 * score, 1 is stage and 2 is the getpsnum total, and entry = block * 10 + rank. Mode 0 uses
	 * blocks 0 to 2, mode 1 blocks 3 to 5, mode 2 blocks 6 to 8.
	 */
	static int[] hiscore = new int[90];
	/**
	 * Index 0 is the ship speed slider and 4 the screen size slider (both 0 to 100), 1 and 2 are
	 * music and effect volume, 3 picks the bomb trigger (0 shake, otherwise multitouch) and 5
	 * picks the music set row in bgmres, 0 to 5.
	 */
	static int[] optiondata = new int[6];
	static int allcleared = 0;

	/**
	 * Seven effect resources in PlaySound numbering; entries 0 to 3 name the same file, and
	 * BomSound cycles through those four numbers.
	 */
	int sename[] = {
		R.raw.se01,
		R.raw.se01,
		R.raw.se01,
		R.raw.se01,
		R.raw.se02,
		R.raw.se03,
		R.raw.se04
	};
	

	boolean seloop[] = new boolean[7];

	/**
	 * oldnowstate starts at -1, which matches no state, so the first runexec call always counts as
	 * a state change.
	 */
	int nowstate = GAME_INIT;
	int oldnowstate = -1;

	
	/**
	 * Track column for title music; PlayBGM maps any value of 3 or more to column 3.
	 */
	static int titlemusicnum = 2;

	/**
	 * Static so a return to the title keeps them: the title's continue row works only while
	 * contnum > 0 and Stage > 1, and resumes at the saved Stage.
	 */
	static int Stage = 1, contnum = 3;
	/**
	 * Overwritten by GetBPM whenever a track starts; dividing it by 4, 8, 16 or 32 gives the bpm
	 * period that turns GetPositionBGM into a beat phase.
	 */
	static int _MUSICBPM = 471013;

	/**
	 * Incremented once per TitleInit.
	 */
	static int PlayCount = 0;

	GameCanvas.Texture ttlimg;
	GameCanvas.Texture ttlimg2;
	GameCanvas.Texture heximg;
	GameCanvas.Texture cpyimg;

	GameCanvas.Texture img_def;

	/**
	 * Entries 0 to 9 are digit images indexed by digit value, which the DrawNum family relies on;
	 * 10 is drawn beside the score and 11 beside the stage number.
	 */
	GameCanvas.Texture[] imgdata = new GameCanvas.Texture[20];
	GameCanvas.Texture titleimg;
	GameCanvas.Texture bgimg;
	GameCanvas.Texture bgimg2;
	GameCanvas.Texture bgimg3;
	GameCanvas.Texture ligimg;

	GameCanvas.Texture shipimg;
	GameCanvas.Texture tamaimg;
	GameCanvas.Texture shotimg;
	GameCanvas.Texture expimg;
	GameCanvas.Texture goldimg;
	GameCanvas.Texture barimg;

	/**
	 * Indexed by enemy_pat % 5, so patterns 5 to 9 reuse the five images of patterns 0 to 4.
	 */
	GameCanvas.Texture[] enemyimg = new GameCanvas.Texture[5];
	GameCanvas.Texture[] bombimg = new GameCanvas.Texture[2];
	GameCanvas.Texture[] revimg = new GameCanvas.Texture[2];
	GameCanvas.Texture[] optimg = new GameCanvas.Texture[7];
	GameCanvas.Texture[] numimg = new GameCanvas.Texture[5];
	

	int[] defvolume = new int[] { 70, 70, 70, 80, 90, 100, 70, 80, 100, 0 };
	
	/**
	 * Index 0 chooses scrolled background images over a flat fill, 1 enables the line grid and
	 * Gravity, 2 enables explosion flashes, spark trails and the awakened afterimage. Defaults to
	 * all ones.
	 */
	int[] quality = new int[5];

	/**
	 * Per-frame copy of the touch point taken in GameExec, read together with _touch2 so pause and
	 * exit handling can cancel a touch for that frame.
	 */
	int _touchX2;
	int _touchY2;
	
	/**
	 * Rows follow optiondata[5], columns are track numbers 0 to 3.
	 */
	int[][] bgmres = new int[][] {
		new int[] {R.raw.bgm1_a, R.raw.bgm1_b, R.raw.bgm1_c, R.raw.bgm1_d},
		new int[] {R.raw.bgm2_a, R.raw.bgm2_b, R.raw.bgm2_c, R.raw.bgm2_d},
		new int[] {R.raw.bgm3_a, R.raw.bgm3_b, R.raw.bgm3_c, R.raw.bgm3_d},
		new int[] {R.raw.bgm4_a, R.raw.bgm4_b, R.raw.bgm4_c, R.raw.bgm4_d},
		new int[] {R.raw.bgm5_a, R.raw.bgm5_b, R.raw.bgm5_c, R.raw.bgm5_d},
		new int[] {R.raw.bgm6_a, R.raw.bgm6_b, R.raw.bgm6_c, R.raw.bgm6_d}};
	
	/**
	 * Vertical offset of the line grid, kept in 0 to 23 and added to every rest position by
	 * ResetGravity and Gravity.
	 */
	int scrl_line = 0;
	
	/**
	 * Grid points rest LINE_WIDTH apart, at x * 24 - 12 horizontally; the HALF value is also the
	 * farthest a point may be pulled from rest.
	 */
	final int LINE_WIDTH = 24;
	final int LINE_WIDTH_HALF = 12;
	final int LINE_WIDTH_X = 32;
	final int LINE_WIDTH_Y = 46;

	/**
	 * Current, possibly displaced, grid point positions indexed [column][row]; ResetGravity
	 * restores them to rest every frame.
	 */
	int[][] lpos_x = new int[LINE_WIDTH_X][LINE_WIDTH_Y];
	int[][] lpos_y = new int[LINE_WIDTH_X][LINE_WIDTH_Y];
	/**
	 * Brightness of each point, set to 100 when Gravity pulls it to the clamp and lowered by 8 per
	 * frame in DrawBGLine.
	 */
	int[][] lcolor = new int[LINE_WIDTH_X][LINE_WIDTH_Y];
	int[] lcolpos = new int[2];
	
	/**
	 * Fills from 0 toward 100 as pickups are collected; reaching 100 sets awakenflg, and while set
	 * GameExec drains it until it reaches 0 and clears the flag.
	 */
	float awakepow = 0;
	boolean awakenflg = false;
	
	// 4 vertices (3 floats each) and 4 colors (4 floats each) per grid cell
	float[] linebuf = new float[(LINE_WIDTH_X - 1) * (LINE_WIDTH_Y - 1) * 12];
	/**
	 * DrawBGLine writes only x and y of each vertex, so the z slot keeps its initial zero; each
	 * cell gives two consecutive vertex pairs, one to its right neighbour and one to the point
	 * below.
	 */
	float[] linecolbuf = new float[(LINE_WIDTH_X - 1) * (LINE_WIDTH_Y - 1) * 16];
	
	/**
	 * High-score page: hpage / 3 is the mode block and hpage % 3 the column. It wraps over 0 to 8
	 * once the secret mode is unlocked, otherwise 0 to 5.
	 */
	int hpage = 0;

	/**
	 * 0 normal, 1 timed (etime countdown, no continues), 2 the mode unlocked by
	 * SECRETMODE_RELEASE_PHASE; it selects high-score blocks, spawn timers and bullet behaviour.
	 */
	int gamemode = 0;
	
	/**
	 * The mode 2 menu row appears once hiscore[10], the best stage reached in mode 0, is at least
	 * this value.
	 */
	final int SECRETMODE_RELEASE_PHASE = 50;
	int count;
	/**
	 * Title intro animation state: s2 and s3 shrink by a factor 0.8 per frame, w1 eases toward
	 * 110, f1 to f3 are fade-in alphas, sz and sz2 size the two pulsing logos.
	 */
	float s2 = 320, s3 = 320, w1 = 820;
	int f1 = 0, f2 = 0, f3 = 0,
		rot1 = 0, sz = 1000, sz2 = 2000, bpm = _MUSICBPM / 16, fade = 255;
	/**
	 * The title logo is drawn at y = ty * 2, so 140.
	 */
	int ty = 70;
	/**
	 * One flag per button, set while a finger is over the button and acted on in the first frame
	 * after release, then cleared.
	 */
	int[] selmode = new int[5];

	int mode = 0;
	int mode2 = 0;

	/**
	 * Set whenever the screen changes; input is ignored until the finger lifts, so the press that
	 * opened a menu cannot also press a button in it.
	 */
	boolean touchcancel = true;
	/**
	 * 0 when no slider is held, otherwise 1 or 2 for the slider being dragged; a drag then stays
	 * on that slider even if the finger strays over the other.
	 */
	int lasttouch = 0;

	/**
	 * Background scroll offsets, kept in 0 to 479 so two copies of a 480-tall image drawn 480
	 * apart cover the screen.
	 */
	float bgrot = 0;
	float bgrot2 = 0;
	float bgrot3 = 0;

	boolean loop = true;
	int efx = 0;
	/**
	 * aranim cycles 0 to 9 to animate the page arrows; sanim is a page slide offset, set to plus
	 * or minus 100 on a page change and halved each drawn frame.
	 */
	int aranim = 0, sanim = 0;
	/**
	 * True only in frames where the screen size slider is being dragged, which draws the preview
	 * rectangle.
	 */
	boolean screenflag = false;

	/**
	 * Options page 0 to 2, wrapping in both directions.
	 */
	int rpage = 0;
	/**
	 * Beat phase in 0 to 1999, derived from the music position every frame.
	 */
	int pos = 0;

	/**
	 * While false, the two extra rows in the high-score screen never register a touch.
	 */
	boolean enableGameCenter = false;
	int gcenterstate = 0;

	/**
	 * fi is a shared float scratch, mostly a scale factor; l, m, n and o are shared integer
	 * scratch.
	 */
	float fi;
	int l, m, n, o;
	
	/**
	 * Called once per frame. When nowstate differs from the last call, the matching Init runs
	 * before the Exec, so an Exec always sees freshly initialised state.
	 */
	void runexec() {
		if(nowstate != oldnowstate) {
			oldnowstate = nowstate;
			
			switch(nowstate) {
			case GAME_LOGO:
				LogoInit();
				break;
			case GAME_TITLE:
				TitleInit();
				break;
			case GAME_INGAME:
				GameInit();
				break;
			}

			// Both fade fields are reset on the first frame of every state.
			fadeStyle = 0;
			fadeCount = 255;
		}

		switch(nowstate) {
		// Forwarding here makes the next call detect a change and run LogoInit.
		case GAME_INIT:
			nowstate = GAME_LOGO;
			break;
		case GAME_LOGO:
			LogoExec();
			break;
		case GAME_TITLE:
			TitleExec();
			break;
		case GAME_INGAME:
			GameExec();
			break;
		}

		// An Exec that switched nowstate gets fadeCount 300 on that frame; the next call resets it
		// to 255 when it runs the new Init.
		if (nowstate != oldnowstate) {
			fadeCount = 300;
		}
	}
	
	void DrawStart() {
	}
	
	void DrawEnd() {

	}
	
	/**
	 * Must run before any title or game drawing; LoadGameData calls it at the end of the logo
	 * phase.
	 */
	void LoadTex() {
		for (int i = 0; i <= 9; i++) {
			// The digit images must sit at the index equal to their value, because the number
			// routines index imgdata by num % 10.
			imgdata[i] = LoadRes("x2_num" + i);
		}

		imgdata[10] = LoadRes("x2_m_score");
		imgdata[11] = LoadRes("x2_m_phase");

		titleimg = LoadRes("x2_title");
		bgimg = LoadRes("x2_bg");
		bgimg2 = LoadRes("x2_bg4");
		bgimg3 = LoadRes("x2_bg5");
		ligimg = LoadRes("x2_light");

		cpyimg = LoadRes("x2_ttl_copyright");
		heximg = LoadRes("x2_ttl_hex");

		ttlimg = LoadRes("x2_ttl_title");
		ttlimg2 = LoadRes("x2_ttl_bg");

		shipimg = LoadRes("x2_player");
		tamaimg = LoadRes("x2_tama3");
		shotimg = LoadRes("x2_shot");
		expimg = LoadRes("x2_explode");

		enemyimg[0] = LoadRes("x2_enemy0");
		enemyimg[1] = LoadRes("x2_enemy1");
		enemyimg[2] = LoadRes("x2_enemy2");
		enemyimg[3] = LoadRes("x2_enemy3");
		enemyimg[4] = LoadRes("x2_enemy4");

		bombimg[0] = LoadRes("x2_bomb0");
		bombimg[1] = LoadRes("x2_bomb1");

		goldimg = LoadRes("x2_gold");
		barimg = LoadRes("x2_barrier");

		revimg[1] = LoadRes("x2_ttl_rev3");
		
		optimg[0] = LoadRes("x2_res_menu");
		optimg[1] = LoadRes("x2_res_back");
		optimg[2] = LoadRes("x2_res_opt");
		optimg[3] = LoadRes("x2_res_rnk");
		optimg[4] = LoadRes("x2_line");
		optimg[5] = LoadRes("x2_res_mode");
		optimg[6] = LoadRes("x2_res_gtext");
		
		numimg[0] = LoadRes("x2_num_dot");
		numimg[1] = LoadRes("x2_num_max");
		numimg[2] = LoadRes("x2_num_per");
		numimg[3] = LoadRes("x2_num_x");
		numimg[4] = LoadRes("x2_sec");
	}

	/**
	 * Runs once, from the last logo frame. Each saved array falls back to defaults when LoadArray
	 * returns null, then a one-time copy from older per-item keys may overwrite them.
	 */
	void LoadGameData() {
		LoadTex();
		LoadSeData();
		
		optiondata = LoadArray("od");
		// Defaults: slowest ship speed, music and effects at 80, shake as bomb trigger, screen
		// size slider at 70, music set 0.
		if(optiondata == null) {
			optiondata = new int[6];
			optiondata[0] = 0;
			optiondata[1] = 80;
			optiondata[2] = 80;
			optiondata[3] = 0;
			optiondata[4] = 70;
			optiondata[5] = 0;
		}
		
		// All zeros, so any positive result ranks first in an empty table.
		hiscore = LoadArray("hs");
		if (hiscore == null) {
			hiscore = new int[30 * 3];
		}
		
		quality = LoadArray("qt");
		if(quality == null) {
			quality = new int[5];
			for(int i = 0;i < 5;i++) {
				quality[i] = 1;
			}
		}

		// migrate values stored under the old per-item keys
		if (LoadData("resetoption") == 1) {
			// Runs only while the "resetoption" value is 1 and sets it to 0 at the end, so the
			// copy happens once; each of the nine blocks of ten reads its own key series.
			for(int i = 0;i < 10;i++) {
				hiscore[i +  0] = LoadData("hiscore" + i);
				hiscore[i + 10] = LoadData("hiphase" + i);
				hiscore[i + 20] = LoadData("hiebits" + i);
			}
			for(int i = 0;i < 10;i++) {
				hiscore[i + 30] = LoadData("hiscore_ta" + i);
				hiscore[i + 40] = LoadData("hiphase_ta" + i);
				hiscore[i + 50] = LoadData("hiebits_ta" + i);
			}
			for(int i = 0;i < 10;i++) {
				hiscore[i + 60] = LoadData("hiscore_s" + i);
				hiscore[i + 70] = LoadData("hiphase_s" + i);
				hiscore[i + 80] = LoadData("hiebits_s" + i);
			}
			SaveArray("hs", hiscore);
			
			for(int i = 0;i <= 5;i++) {
				optiondata[i] = LoadData("option" + i);
			}
			SaveArray("od", optiondata);
			
			for(int i = 0;i < 5;i++) {
				// The stored meaning is inverted: a nonzero stored value becomes 0 here and zero
				// becomes 1.
				quality[i] = LoadData("quality" + i) != 0 ? 0 : 1;
			}
			SaveArray("qt", quality);
			
			SaveData("resetoption", 0);
		}
		
		// Applied after loading so the title music started next uses the saved volumes.
		SetBGMVol(optiondata[1]);
		SetSeVol(optiondata[2]);
		
		// With Stage 1 the title's continue row starts disabled.
		Stage = 1;
		contnum = 3;
	}

	/**
	 * Clamps num to 3 and reads row optiondata[5]; all four columns of a row are equal, so only
	 * the music set changes the result. For example set 2 gives 445988 for any track.
	 * optiondata[5] must be 0 to 5.
	 */
	static void GetBPM(int num) {
		if (num > 2) {
			num = 3;
		}
		int[][] musicbpmdata = new int[][] {
			{ 583168, 583168, 583168, 583168 },
			{ 529216, 529216, 529216, 529216 },
			{ 445988, 445988, 445988, 445988 },
			{ 471013, 471013, 471013, 471013 },
			{ 498368, 498368, 498368, 498368 },
			{ 492288, 492288, 492288, 492288 }
		};

		_MUSICBPM = musicbpmdata[optiondata[5]][num];
	}
	
	/**
	 * Forwards the effect number to PlaySe.
	 */
	void PlaySound(int no, boolean lp) {
		PlaySe(no);
	}
	
	/**
	 * Runs GetBPM before starting playback so _MUSICBPM matches the started track. Track numbers
	 * of 3 or more play column 3, so the value 6 used for the last tier plays column 3.
	 */
	void PlayBGM(int type, int no) {
		if (no >= 3) {
			GetBPM(3);
			PlayBGM(bgmres[optiondata[5]][3], true);
		} else {
			GetBPM(no);
			PlayBGM(bgmres[optiondata[5]][no], true);
		}
	}
	
	/**
	 * count starts at 255 and drives both the zoom and the fade of LogoExec.
	 */
	void LogoInit() {
		SetDrawMode(DRAW_CENTER);
		img_def = LoadRes("x2_logo");
		count = 255;
	}

	/**
	 * count falls 20 per call: 255, 235 and so on to 15, then -5. While it is non-negative the
	 * logo zooms in over a brightening background; from -5 a static logo on white is drawn until
	 * the value passes -600 at -605, thirty calls later.
	 */
	void LogoExec() {
		int i = count;
		int j;
		int k;

		if (count >= 0) {

			DrawStart();


			// Zoom percentage: count 255 gives 65025 / 500 + 100 = 230, count 15 gives 100.
			j = i * i / 500 + 100;

			// Background brightness, reaching full white once count is 127 or less.
			k = (255 - i) * 2;
			if (k > 255) {
				k = 255;
			}
			SetColor(k, k, k);
			FillRect(0, 0, 320, 480);

			SetAlpha(255 - i);
			DrawImage(img_def, 160.0f, 240.0f, 260 * j / 100, 69 * j / 100);

			// Trail copies: count / 10 - 2 extra images, each wider by 3.83 and taller by 1 per
			// step and fainter as k grows; none once count drops below 30.
			for (k = 2; k < i / 10; k++) {
				SetAlpha((255 - i) / k);
				DrawImage(img_def, 160.0f, 240.0f, 260 * j / 100 + k * 3.83f, 69 * j / 100 + k);
			}

			SetAlpha(255);


			DrawEnd();
		}

		// The decrement happens after drawing, so the call that sees 15 draws the zoom and then,
		// at -5, the static frame too.
		count -= 20;

		if (count <= 0) {
			DrawStart();
			SetColor(255, 255, 255);
			FillRect(0, 0, 320, 480);
			DrawImage(img_def, 160.0f, 240.0f, 260.0f, 69.0f);
			DrawEnd();

			// Textures, sound, saved arrays and volumes all load here, in the frame that hands
			// over to the title.
			if (count < -600) {
				DisposeRes(img_def);
				img_def = null;

				LoadGameData();

				nowstate = GAME_TITLE;
			}
		}
	}

	/**
	 * scrl_line is set to 0 before ResetGravity, because the rest positions include it.
	 */
	void TitleInit() {
		s2 = 320;
		s3 = 320;
		w1 = 820;
		f1 = 0;
		f2 = 0;
		f3 = 0;
		rot1 = 0;
		sz = 1000;
		sz2 = 2000;

		// bpm is derived after PlayBGM, since PlayBGM updates _MUSICBPM through GetBPM.
		PlayBGM(0, titlemusicnum);
		bpm = _MUSICBPM / 16;

		PlayCount++;

		fade = 255;
		ty = 70;

		selmode = new int[5];
		for (i = 0; i < 5; i++) {
			selmode[i] = 0;
		}

		mode = 0;
		mode2 = 0;

		touchcancel = true;
		lasttouch = 0;

		bgrot = 0;
		bgrot2 = 0;
		bgrot3 = 0;

		scrl_line = 0;
		ResetGravity();
		ResetFlush();

		loop = true;
		efx = 0;
		aranim = 0;
		sanim = 0;
		screenflag = false;
		rpage = 0;
		pos = 0;
	}

	/**
	 * First handles input for the current menu mode, then draws the background, pulsing logos, the
	 * menu and the white fade in that order.
	 */
	void TitleExec() {
		ResetGravity();

		// Maps the position within one bpm period to 0 to 1999. With bpm = 471013 / 16 = 29438 and
		// position 0, 6000 * 2000 / 29438 gives 407.
		pos = (GetPositionBGM() + 6000) % bpm * 2000 / bpm;

		// Music set 5 is offset by three quarters of the cycle.
		if (optiondata[5] == 5) {
			pos += 1500;
			pos %= 2000;
		}

		// While touchcancel is set nothing else is handled, and it clears on the first frame with
		// no touch.
		if (touchcancel) {
			if (!_touch) {
				touchcancel = false;
			}
		} else {
			switch (mode) {
			case 0:
				// Main menu: five rows centred at y = 252 + 35 * i, hit when within 90
				// horizontally and 18 vertically of the row centre.
				if (mode2 == 0) {
					if (_touch) {
						for (i = 0; i < 5; i++) {
							// The continue row is tested only when a continue is available,
							// matching the dimmed drawing below.
							if (i != 1 || contnum > 0 && Stage > 1) {
								selmode[i] = 0;
								if (Absolute(_touchX - 160) < 90 && Absolute(_touchY - (i * 35 + 252)) < 18) {
									selmode[i] = 1;
								}
							}
						}
						// This break leaves the switch, so no button acts while the finger is
						// down; actions happen on the release frame.
						break;
					}

					// Row 0 opens the mode submenu without leaving mode 0.
					if (selmode[0] > 0) {
						PlaySound(5, false);
						mode2 = 1;
						fade = 128;
						for (i = 0; i < 5; i++) {
							selmode[i] = 0;
						}
						break;
					}

					// Continue keeps Stage and gamemode from the last run and spends one continue.
					if (selmode[1] > 0) {
						contnum--;
						nowstate = GAME_INGAME;
						break;
					}

					// Rows 2 to 4 become modes 1 to 3; mode is computed before the inner loop
					// reuses i, and after that loop i is 5, so the outer loop ends too.
					for (i = 2; i < 5; i++) {
						if (selmode[i] > 0) {
							PlaySound(5, false);
							mode = i - 1;
							for (i = 0; i < 5; i++) {
								selmode[i] = 0;
							}
							touchcancel = true;
							fade = 255;
							efx = 100;
							break;
						}
					}

					for (i = 0; i < 5; i++) {
						selmode[i] = 0;
					}
					break;
				}

				// Mode submenu: four rows when unlocked (normal, timed, secret, back), three
				// otherwise (normal, timed, back).
				if (_touch) {
					// hiscore[10] is the best mode 0 stage, compared against the unlock threshold.
					if (hiscore[10] >= SECRETMODE_RELEASE_PHASE) {
						for (i = 0; i < 4; i++) {
							selmode[i] = 0;
							if (Absolute(_touchX - 160) < 90 && Absolute(_touchY - (i * 35 + 252)) < 18) {
								selmode[i] = 1;
							}
						}
						break;
					}

					for (i = 0; i < 3; i++) {
						selmode[i] = 0;
						if (Absolute(_touchX - 160) < 90 && Absolute(_touchY - (i * 35 + 252)) < 18) {
							selmode[i] = 1;
						}
					}
					break;
				}

				// Starting a new run resets Stage and gives 3 continues; the timed mode gets none.
				if (selmode[0] > 0) {
					gamemode = 0;
					Stage = 1;
					contnum = 3;
					nowstate = GAME_INGAME;
					break;
				}

				if (selmode[1] > 0) {
					gamemode = 1;
					Stage = 1;
					contnum = 0;
					nowstate = GAME_INGAME;
					break;
				}

				// Without the unlock, row 2 is the back row rather than the secret mode.
				if (hiscore[10] >= SECRETMODE_RELEASE_PHASE) {
					if (selmode[2] > 0) {
						gamemode = 2;
						Stage = 1;
						contnum = 3;
						nowstate = GAME_INGAME;
						break;
					}

					if (selmode[3] > 0) {
						PlaySound(5, false);
						mode2 = 0;
						fade = 128;
					}
				} else if (selmode[2] > 0) {
					PlaySound(5, false);
					mode2 = 0;
					fade = 128;
				}

				for (i = 0; i < 5; i++) {
					selmode[i] = 0;
				}
				break;

			case 1:
				// High-score screen: back button at (160, 428), arrows at (20, 100) and (300, 100)
				// with 30 pixel boxes.
				if (_touch) {
					selmode[0] = 0;
					if (Absolute(_touchX - 160) < 72 && Absolute(_touchY - 428) < 19) {
						selmode[0] = 1;
					}

					selmode[1] = 0;
					// These two rows register only while enableGameCenter is true; pressing one
					// sets gcenterstate to 1 or 2.
					if (enableGameCenter && Absolute(_touchX - 160) < 126 && Absolute(_touchY - 348) < 18) {
						selmode[1] = 1;
					}

					selmode[4] = 0;
					if (enableGameCenter && Absolute(_touchX - 160) < 126 && Absolute(_touchY - 386) < 18) {
						selmode[4] = 1;
					}

					selmode[2] = 0;
					if (Absolute(_touchX - 20) < 30 && Absolute(_touchY - 100) < 30) {
						selmode[2] = 1;
					}

					selmode[3] = 0;
					if (Absolute(_touchX - 300) < 30 && Absolute(_touchY - 100) < 30) {
						selmode[3] = 1;
					}
					break;
				}

				// Back returns to the main menu and restarts the full white fade.
				if (selmode[0] > 0) {
					PlaySound(5, false);
					mode = 0;
					for (i = 0; i < 5; i++) {
						selmode[i] = 0;
					}
					touchcancel = true;
					fade = 255;
					break;
				}

				if (selmode[1] > 0) {
					PlaySound(5, false);
					for (i = 0; i < 5; i++) {
						selmode[i] = 0;
					}
					touchcancel = true;
					gcenterstate = 1;
				}

				if (selmode[4] > 0) {
					PlaySound(5, false);
					for (i = 0; i < 5; i++) {
						selmode[i] = 0;
					}
					touchcancel = true;
					gcenterstate = 2;
				}

				// Left arrow: the page count is 9 once the secret mode is unlocked, otherwise 6,
				// with wrap-around in both directions.
				if (selmode[2] > 0) {
					PlaySound(5, false);
					if (hiscore[10] >= SECRETMODE_RELEASE_PHASE) {
						hpage--;
						if (hpage < 0) {
							hpage = 8;
						}
					} else {
						hpage--;
						if (hpage < 0) {
							hpage = 5;
						}
					}
					sanim = -100;
					touchcancel = true;
					fade = 128;
				}

				if (selmode[3] > 0) {
					PlaySound(5, false);
					if (hiscore[10] >= SECRETMODE_RELEASE_PHASE) {
						hpage++;
						if (hpage > 8) {
							hpage = 0;
						}
					} else {
						hpage++;
						if (hpage > 5) {
							hpage = 0;
						}
					}
					sanim = 100;
					touchcancel = true;
					fade = 128;
				}

				for (i = 0; i < 5; i++) {
					selmode[i] = 0;
				}
				break;

			case 2:
				// Cleared every frame so the size preview shows only while its slider is held.
				screenflag = false;

				// Options page 0: bomb trigger choice at y 190, ship speed slider at y 270 and
				// screen size slider at y 350.
				if (rpage == 0) {
					if (_touch) {
						k = 0;

						// Buttons and toggles are tested only at the start of a touch, when no
						// slider is held.
						if (lasttouch == 0) {
							selmode[0] = 0;
							selmode[1] = 0;
							if (Absolute(_touchX - 160) < 72 && Absolute(_touchY - (k + 428)) < 19) {
								selmode[0] = 1;
							}

							selmode[2] = 0;
							if (Absolute(_touchX - 20) < 30 && Absolute(_touchY - 100) < 30) {
								selmode[2] = 1;
							}

							selmode[3] = 0;
							if (Absolute(_touchX - 300) < 30 && Absolute(_touchY - 100) < 30) {
								selmode[3] = 1;
							}

							// Left half picks trigger 0 (shake), right half trigger 1
							// (multitouch); a save happens only when the value changes.
							if (Absolute(_touchX - 80) < 80 && Absolute(_touchY - (k + 190)) < 17) {
								if (optiondata[3] != 0) {
									PlaySound(5, false);
									optiondata[3] = 0;
									SaveArray("od", optiondata);
								}
							} else if (Absolute(_touchX - 240) < 80 && Absolute(_touchY - (k + 190)) < 17
									&& optiondata[3] != 1) {
								PlaySound(5, false);
								optiondata[3] = 1;
								SaveArray("od", optiondata);
							}
						}

						// Slider rows sit at y = 270 + 80 * i; a row is followed only if it is
						// already held or no slider is held.
						for (i = 0; i < 2; i++) {
							if (Absolute(_touchY - (i * 80 + 270 + k)) < 20
									&& (lasttouch == i + 1 || lasttouch == 0)) {
								// Maps x from 24 to 296 onto 0 to 100, clamped; touching at x =
								// 160 gives 136 * 100 / 272 = 50.
								j = (_touchX - 24) * 100 / 272;
								if (j < 0) {
									j = 0;
								}
								if (j > 100) {
									j = 100;
								}

								if (i == 0) {
									optiondata[i] = j;
								} else {
									optiondata[4] = j;
									screenflag = true;
								}
								lasttouch = i + 1;
							}
						}
						break;
					}

					// Slider values are saved once, on release, rather than on every drag frame.
					if (lasttouch > 0) {
						if (lasttouch == 1) {
							i = lasttouch - 1;
							SaveArray("od", optiondata);
						} else {
							i = 4;
							SaveArray("od", optiondata);
						}
						lasttouch = 0;
					}

					if (selmode[0] > 0) {
						PlaySound(5, false);
						mode = 0;
						for (i = 0; i < 5; i++) {
							selmode[i] = 0;
						}
						touchcancel = true;
						fade = 255;
						break;
					}

					if (selmode[2] > 0) {
						PlaySound(5, false);
						rpage--;
						if (rpage < 0) {
							rpage = 2;
						}
						sanim = -100;
						touchcancel = true;
						fade = 128;
					}

					if (selmode[3] > 0) {
						PlaySound(5, false);
						rpage++;
						if (rpage > 2) {
							rpage = 0;
						}
						sanim = 100;
						touchcancel = true;
						fade = 128;
					}

					for (i = 0; i < 4; i++) {
						selmode[i] = 0;
					}
					break;
				}

				// Options page 1: six music set buttons at x = 35 + 50 * i, y 190, then music and
				// effect volume sliders.
				if (rpage == 1) {
					if (_touch) {
						k = 0;

						if (lasttouch == 0) {
							selmode[0] = 0;
							selmode[1] = 0;
							if (Absolute(_touchX - 160) < 72 && Absolute(_touchY - (k + 428)) < 19) {
								selmode[0] = 1;
							}

							selmode[2] = 0;
							if (Absolute(_touchX - 20) < 30 && Absolute(_touchY - 100) < 30) {
								selmode[2] = 1;
							}

							selmode[3] = 0;
							if (Absolute(_touchX - 300) < 30 && Absolute(_touchY - 100) < 30) {
								selmode[3] = 1;
							}

							// Choosing a new set saves it and restarts the title music so the
							// tempo and bpm follow the new set.
							for (i = 0; i < 6; i++) {
								if (Absolute(_touchX - (i * 50 + 35)) < 25
										&& Absolute(_touchY - (k + 190)) < 17 && optiondata[5] != i) {
									PlaySound(5, false);
									optiondata[5] = i;
									SaveArray("od", optiondata);
									PlayBGM(0, titlemusicnum);
									bpm = _MUSICBPM / 16;
									break;
								}
							}
						}

						// Volumes are applied live while dragging, and the value is saved on
						// release.
						for (i = 0; i < 2; i++) {
							if (Absolute(_touchY - (i * 80 + 270 + k)) < 20
									&& (lasttouch == i + 1 || lasttouch == 0)) {
								j = (_touchX - 24) * 100 / 272;
								if (j < 0) {
									j = 0;
								}
								if (j > 100) {
									j = 100;
								}

								if (i == 0) {
									optiondata[1] = j;
									SetBGMVol(optiondata[1]);
								} else if (i == 1) {
									optiondata[2] = j;
									SetSeVol(optiondata[2]);
								}
								lasttouch = i + 1;
							}
						}
						break;
					}

					// Releasing the effect slider plays a GetRandom(3, 5) effect so the new level
					// can be heard.
					if (lasttouch > 0) {
						i = lasttouch;
						SaveArray("od", optiondata);
						if (lasttouch == 2) {
							PlaySound(GetRandom(3, 5), false);
						}
						lasttouch = 0;
					}

					if (selmode[0] > 0) {
						PlaySound(5, false);
						mode = 0;
						for (i = 0; i < 5; i++) {
							selmode[i] = 0;
						}
						touchcancel = true;
						fade = 255;
						break;
					}

					if (selmode[2] > 0) {
						PlaySound(5, false);
						rpage--;
						if (rpage < 0) {
							rpage = 2;
						}
						sanim = -100;
						touchcancel = true;
						fade = 128;
					}

					if (selmode[3] > 0) {
						PlaySound(5, false);
						rpage++;
						if (rpage > 2) {
							rpage = 0;
						}
						sanim = 100;
						touchcancel = true;
						fade = 128;
					}

					for (i = 0; i < 4; i++) {
						selmode[i] = 0;
					}
					break;
				}

				// Options page 2: three quality toggles at y = 190 + 80 * i; k is 0 for the
				// buttons and is then reused as the row offset.
				if (_touch) {
					k = 0;

					if (lasttouch == 0) {
						selmode[0] = 0;
						selmode[1] = 0;
						if (Absolute(_touchX - 160) < 72 && Absolute(_touchY - (k + 428)) < 19) {
							selmode[0] = 1;
						}

						selmode[2] = 0;
						if (Absolute(_touchX - 20) < 30 && Absolute(_touchY - 100) < 30) {
							selmode[2] = 1;
						}

						selmode[3] = 0;
						if (Absolute(_touchX - 300) < 30 && Absolute(_touchY - 100) < 30) {
							selmode[3] = 1;
						}

						// The left half sets the switch to 1 and the right half to 0; the array is
						// saved only on change.
						for (i = 0; i < 3; i++) {
							k = i * 80;
							if (Absolute(_touchX - 80) < 80 && Absolute(_touchY - (k + 190)) < 17) {
								if (quality[i] == 0) {
									PlaySound(5, false);
									quality[i] = 1;
									SaveArray("qt", quality);
								}
							} else if (Absolute(_touchX - 240) < 80 && Absolute(_touchY - (k + 190)) < 17
									&& quality[i] != 0) {
								PlaySound(5, false);
								quality[i] = 0;
								SaveArray("qt", quality);
							}
						}
					}
					break;
				}

				if (selmode[0] > 0) {
					PlaySound(5, false);
					mode = 0;
					for (i = 0; i < 5; i++) {
						selmode[i] = 0;
					}
					touchcancel = true;
					fade = 255;
					break;
				}

				if (selmode[2] > 0) {
					PlaySound(5, false);
					rpage--;
					if (rpage < 0) {
						rpage = 2;
					}
					sanim = -100;
					touchcancel = true;
					fade = 128;
				}

				if (selmode[3] > 0) {
					PlaySound(5, false);
					rpage++;
					if (rpage > 2) {
						rpage = 0;
					}
					sanim = 100;
					touchcancel = true;
					fade = 128;
				}

				for (i = 0; i < 4; i++) {
					selmode[i] = 0;
				}
				break;

			// Opens a fixed web address through an ACTION_VIEW intent on main, then falls straight
			// back to the main menu.
			case 3:
				{
					touchcancel = true;

					Uri uri = Uri.parse("http://www.gamestudio.example/android/");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					main.startActivity(intent);

					mode = 0;
					for (i = 0; i < 5; i++) {
						selmode[i] = 0;
					}
					touchcancel = true;
					fade = 255;
					break;
				}
			}
		}

		DrawStart();

		SetColor(255, 255, 255);

		// With quality[0] set, background copies scroll at 1 and 1.5 pixels per frame; otherwise a
		// flat fill is drawn instead.
		if (quality[0] != 0) {
			SetBlendMode(BLENDMODE_NORMAL);

			bgrot += 1.0f;
			while (bgrot >= 480.0f) {
				bgrot -= 480.0f;
			}

			// titlemusicnum 6 adds a slower, 0.25 pixels per frame, layer of bgimg beneath.
			if (titlemusicnum == 6) {
				bgrot3 += 0.25f;
				while (bgrot3 >= 480.0f) {
					bgrot3 -= 480.0f;
				}

				DrawImage(bgimg, 160.0f, 240.0f + bgrot3);
				DrawImage(bgimg, 160.0f, -240.0f + bgrot3);

				SetBlendMode(BLENDMODE_ADD);
				DrawImage(bgimg2, 160.0f, 240.0f + bgrot);
				DrawImage(bgimg2, 160.0f, -240.0f + bgrot);
			} else {
				DrawImage(bgimg2, 160.0f, 240.0f + bgrot);
				DrawImage(bgimg2, 160.0f, -240.0f + bgrot);
			}

			SetBlendMode(BLENDMODE_ADD);

			bgrot2 += 1.5f;
			while (bgrot2 >= 480.0f) {
				bgrot2 -= 480.0f;
			}

			DrawImage(bgimg2, 160.0f, 240.0f + bgrot2);
			DrawImage(bgimg2, 160.0f, -240.0f + bgrot2);
		} else {
			SetBlendMode(BLENDMODE_ALPHA);

			// The title shares awakenflg and pauseflg with the game, so the fill is half
			// transparent when the last run ended while awakened and not paused.
			if (awakenflg && !pauseflg) {
				SetColor(0, 0, 0, 128);
			} else {
				SetColor(0, 0, 0);
			}
			FillRect(0, 0, 322, 482);

			SetColor(255, 255, 255);
			SetBlendMode(BLENDMODE_ADD);
		}

		// The grid scrolls 2 pixels per frame here; rest positions were computed with the previous
		// value by ResetGravity at the top.
		scrl_line += 2;
		while (scrl_line >= 24) {
			scrl_line -= 24;
		}

		DrawBGLine();

		SetColor(255, 255, 255);

		// Two logos offset by half a cycle: sz runs 1000 to 2999 with the beat, giving width sz *
		// 680 / 1000 (680 to 2039) and alpha from 255 down to about 122.
		sz = pos + 1000;
		while (sz >= 3000) {
			sz -= 2000;
		}
		SetRotate(rot1 / 2);
		SetAlpha(255 - (sz - 1000) / 15);
		DrawImage(titleimg, 160.0f, 240.0f, sz * 680 / 1000, sz * 680 / 1000);

		// The second copy is drawn with negative width and height at the other half of the cycle.
		sz2 = sz + 1000;
		while (sz2 >= 3000) {
			sz2 -= 2000;
		}
		SetRotate(rot1 / 2);
		SetAlpha(255 - (sz2 - 1000) / 15);
		DrawImage(titleimg, 160.0f, 240.0f, sz2 * -680 / 1000, sz2 * -680 / 1000);

		rot1 += 2;

		SetRotate(0.0f);
		SetAlpha(255);

		switch (mode) {
		case 0:
			{
				// Row 1 is dimmed when no continue is possible; the touched row is drawn 1.5 times
				// larger over a highlight bar, and the others are dimmed while a finger is down.
				if (mode2 == 0) {
					for (i = 0; i < 5; i++) {
						if (i == 1 && (contnum <= 0 || Stage == 1)) {
							SetAlpha(128);
						} else {
							SetAlpha(255);
						}

						if (selmode[i] > 0) {
							fi = 1.5f;
							DrawImage(optimg[4], 160.0f, i * 35 + 252, 320.0f, 60.0f, 0, 0, 5, 20);
						} else {
							fi = 1.0f;
							if (_touch) {
								SetAlpha(128);
							}
						}

						if (i == 4) {
							DrawImage(optimg[0], 160.0f, i * 35 + 252, fi * 232.0f, fi * 24.0f, 1, 126, 232, 24);
						} else {
							DrawImage(optimg[0], 160.0f, i * 35 + 252, fi * 232.0f, fi * 24.0f, 1, i * 25 + 1, 232, 24);
						}
					}
				} else if (hiscore[10] >= SECRETMODE_RELEASE_PHASE) {
					for (i = 0; i < 4; i++) {
						SetAlpha(255);

						if (selmode[i] > 0) {
							fi = 1.5f;
							DrawImage(optimg[4], 160.0f, i * 35 + 252, 320.0f, 60.0f, 0, 0, 5, 20);
						} else {
							fi = 1.0f;
							if (_touch) {
								SetAlpha(128);
							}
						}

						// The back row takes the fourth strip of optimg[5] when four rows are
						// shown and the same strip when three are shown.
						if (i == 3) {
							DrawImage(optimg[5], 160.0f, i * 35 + 252, fi * 232.0f, fi * 24.0f, 1, 76, 232, 24);
						} else {
							DrawImage(optimg[5], 160.0f, i * 35 + 252, fi * 232.0f, fi * 24.0f, 1, i * 25 + 1, 232, 24);
						}
					}
				} else {
					for (i = 0; i < 3; i++) {
						SetAlpha(255);

						if (selmode[i] > 0) {
							fi = 1.5f;
							DrawImage(optimg[4], 160.0f, i * 35 + 252, 320.0f, 60.0f, 0, 0, 5, 20);
						} else {
							fi = 1.0f;
							if (_touch) {
								SetAlpha(128);
							}
						}

						if (i == 2) {
							DrawImage(optimg[5], 160.0f, i * 35 + 252, fi * 232.0f, fi * 24.0f, 1, 76, 232, 24);
						} else {
							DrawImage(optimg[5], 160.0f, i * 35 + 252, fi * 232.0f, fi * 24.0f, 1, i * 25 + 1, 232, 24);
						}
					}
				}

				SetAlpha(255);

				// Eases w1 one seventh of the way toward 110 per frame: 820, then about 718.6, and
				// so on.
				w1 -= (w1 - 110.0f) / 7.0f;

				// f1 reaches 255 after 16 frames; f2 and f3 start only once the previous value
				// passes 100.
				f1 += 16;
				if (f1 > 255) {
					f1 = 255;
				}

				SetAlpha(f1);
				DrawImage(ttlimg2, 160.0f, 140.0f);
				DrawImage(ttlimg2, 160.0f, 140.0f);
				DrawImage(ttlimg2, 160.0f, 140.0f);

				SetBlendMode(BLENDMODE_ALPHA);

				// hexagon pulses with the beat position
				int pulse = (1000 - pos % 1000) * 40 / 1000;
				SetRotate(rot1 / 2);
				// pulse runs from 40 when pos is a multiple of 1000 down to 0 just before the next
				// one, so the hexagon jumps twice per bpm period.
				DrawImage(heximg, 160.0f, ty * 2, 2.0f * (w1 + pulse), 2.0f * (w1 + pulse));
				SetRotate(0.0f);

				if (f1 > 100) {
					f2 += 8;
					if (f2 > 255) {
						f2 = 255;
					}

					// s2 drops by 20 percent per frame after f1 passes 100, reaching 0 after about
					// 23 frames from 320.
					s2 = (float)(s2 * 0.8);
					if (s2 < 2.0) {
						s2 = 0.0f;
					}
				}

				SetBlendMode(BLENDMODE_ALPHA);
				SetAlpha(f2);
				// The solid title fades in with f2 while two additive copies, spread horizontally
				// by s2 and scaled up by 1 + s2 / 100, fade out.
				DrawImage(ttlimg, 160.0f, ty * 2, s2 * 2.0f + 352.0f, 86.0f - s2 / 10.0f);

				SetBlendMode(BLENDMODE_ADD);
				SetAlpha(255 - f2);
				fi = 1.0f + s2 / 100.0f;
				DrawImage(ttlimg, 160.0f - s2, ty * 2, fi * 704.0f, fi * 172.0f);
				DrawImage(ttlimg, s2 + 160.0f, ty * 2, fi * 704.0f, fi * 172.0f);

				// f3 controls the alpha of the revimg[1] strip drawn beside the title.
				if (f2 > 100) {
					f3 += 8;
					if (f3 > 255) {
						f3 = 255;
					}

					s3 = (float)(s3 * 0.8);
					if (s3 < 2.0) {
						s3 = 0.0f;
					}
				}

				SetAlpha(255);
				s3 = 0.0f;
				DrawImage(cpyimg, 160.0f, 440.0f, s3 * 2.0f + 142.0f, 20.0f - s3 / 10.0f);
				SetAlpha(255);

				SetBlendMode(BLENDMODE_ALPHA);
				SetAlpha(f3);
				DrawImage(revimg[1], 250.0f, ty * 2 + 5 + 17, 148.0f, 34.0f);
				SetAlpha(255);
				SetBlendMode(BLENDMODE_ADD);
				break;
			}

		case 1:
			{
				// High-score screen drawing: header, mode label from hpage / 3, column label from
				// hpage % 3, then ten ranked rows.
				k = 0;
				DrawImage(optimg[4], 160.0f, k + 50, 320.0f, 30.0f, 0, 0, 5, 20);
				DrawImage(optimg[0], 160.0f, k + 50, 1, 51, 232, 24);

				m = 91;
				// This local i hides the shared field i for the rest of the block.
				int i = hpage / 3;
				DrawImage(optimg[5], 160.0f, m, 1, i * 25 + 1, 232, 24);

				// Columns 0, 1 and 2 draw different label strips.
				if (hpage % 3 == 0) {
					DrawImage(optimg[3], 160.0f, m + 18, 1, 43, 106, 23);
				} else if (hpage % 3 == 1) {
					DrawImage(optimg[3], 160.0f, m + 18, 1, 67, 106, 23);
				} else {
					DrawImage(optimg[3], 160.0f, m + 18, 1, 287, 186, 23);
				}
				DrawImage(optimg[4], 160.0f, m + 9, 320.0f, 60.0f, 0, 0, 5, 20);

				// Halving each frame slides the new page in: 100, 50, 25 and so on to 0.
				sanim /= 2;

				n = 160;
				m = 20;

				// Rows at y = 160 + 20 * i; an entry of 0 is dimmed. hiscore[hpage * 10 + i] is
				// the same entry as the one drawn below, because hpage equals k + hpage % 3.
				for (i = 0; i < 10; i++) {
					if (hiscore[hpage * 10 + i] > 0) {
						SetAlpha(255);
					} else {
						SetAlpha(128);
					}

					if (i + 1 < 10) {
						DrawNum(i + 1, sanim * 2 + 60, n + m * i, 1);
					} else {
						DrawNum(i + 1, sanim * 2 + 60, n + m * i, 2);
					}

					// Ranks 4 to 10 share one suffix image.
					j = i;
					if (j > 3) {
						j = 3;
					}
					DrawImage(optimg[3], sanim * 2 + 84, n + m * i, j * 38 + 16, 118, 37, 20);

					// k is the first block of the mode: 0, 3 or 6.
					k = 0;
					if (hpage >= 3) {
						k = 3;
					}
					if (hpage >= 6) {
						k = 6;
					}

					// Scores use 8 fixed digits, stages use 1 to 3 digits by magnitude, and the
					// third column draws only as many digits as the value has.
					if (hpage % 3 == 0) {
						DrawNum(hiscore[(k + 0) * 10 + i], sanim * 2 + 258, n + m * i, 8);
					} else if (hpage % 3 == 1) {
						if (hiscore[(k + 1) * 10 + i] < 10) {
							DrawNum(hiscore[(k + 1) * 10 + i], sanim * 2 + 258, n + m * i, 1);
						} else if (hiscore[(k + 1) * 10 + i] < 100) {
							DrawNum(hiscore[(k + 1) * 10 + i], sanim * 2 + 258, n + m * i, 2);
						} else {
							DrawNum(hiscore[(k + 1) * 10 + i], sanim * 2 + 258, n + m * i, 3);
						}
					} else {
						DrawNum3(hiscore[(k + 2) * 10 + i], sanim * 2 + 258, n + m * i);
					}
				}

				SetAlpha(255);

				// The back button is drawn twice when pressed, with the pressed strip selected by
				// selmode[0].
				if (selmode[0] == 1) {
					DrawImage(optimg[1], 160.0f, 428.0f, 1, 38, 142, 36);
				}
				DrawImage(optimg[1], 160.0f, 428.0f, 1, (1 - selmode[0]) * 37 + 1, 142, 36);

				aranim++;
				if (aranim >= 10) {
					aranim -= 10;
				}

				// Arrow alpha ramps 0 to 114 over the 10-frame cycle, doubled while the arrow is
				// held, and the arrows drift outward by aranim pixels.
				i = aranim * 127 / 10;
				SetAlpha(i * 2);
				if (selmode[2] == 0) {
					SetAlpha(i);
				}
				DrawImage(optimg[3], 20 - aranim, 100.0f, 26.0f, 48.0f, 108, 43, 26, 24);

				SetAlpha(i * 2);
				if (selmode[3] == 0) {
					SetAlpha(i);
				}
				DrawImage(optimg[3], aranim + 300, 100.0f, 26.0f, 48.0f, 135, 43, 26, 24);
				SetAlpha(255);
				break;
			}

		case 2:
			if (rpage == 0) {
				// Preview: the screen size option maps 0 to 100 onto 50 to 100 percent; option 70
				// gives 85 percent, so a 272 by 408 box centred horizontally.
				if (screenflag) {
					// preview of the selected screen size
					SetColor(64, 64, 64);
					int i = optiondata[4] * 50 / 100 + 50;
					j = i * 320 / 100;
					k = i * 480 / 100;
					FillRect(160 - j / 2, 0, j, k);
					SetColor(255, 255, 255);
				}

				k = 0;
				DrawImage(optimg[4], 160.0f, k + 50, 320.0f, 30.0f, 0, 0, 5, 20);
				DrawImage(optimg[0], 160.0f, k + 50, 1, 76, 232, 24);

				int m = 100;
				DrawImage(optimg[2], 160.0f, k + m, 1, 285, 130, 22);
				DrawImage(optimg[4], 160.0f, k + m, 320.0f, 60.0f, 0, 0, 5, 20);

				aranim++;
				if (aranim >= 10) {
					aranim -= 10;
				}

				int i = aranim * 127 / 10;
				SetAlpha(i * 2);
				if (selmode[2] == 0) {
					SetAlpha(i);
				}
				DrawImage(optimg[3], 20 - aranim, k + m, 26.0f, 48.0f, 108, 43, 26, 24);

				SetAlpha(i * 2);
				if (selmode[3] == 0) {
					SetAlpha(i);
				}
				DrawImage(optimg[3], aranim + 300, k + m, 26.0f, 48.0f, 135, 43, 26, 24);
				SetAlpha(255);

				// Page content slides by twice sanim.
				sanim /= 2;

				m = 160;
				DrawImage(optimg[2], sanim * 2 + 160, k + m, 1, 186, 214, 22);

				if (optiondata[3] == 0) {
					DrawImage(optimg[2], sanim * 2 + 85, k + 190, 162, 331, 160, 32);
					DrawImage(optimg[2], sanim * 2 + 85, k + 190, 1, 331, 160, 32);
					DrawImage(optimg[2], sanim * 2 + 235, k + 190, 162, 364, 160, 32);
				} else {
					DrawImage(optimg[2], sanim * 2 + 85, k + 190, 162, 331, 160, 32);
					DrawImage(optimg[2], sanim * 2 + 235, k + 190, 162, 364, 160, 32);
					DrawImage(optimg[2], sanim * 2 + 235, k + 190, 1, 364, 160, 32);
				}

				m = 240;
				DrawImage(optimg[2], sanim * 2 + 160, k + m, 1, 1, 260, 22);
				DrawImage(optimg[2], sanim * 2 + 160, k + 270, 1, 157, 272, 28);

				// Speed readout 10 to 30 shown as one digit, a dot and one digit: option 50 gives
				// 20, drawn as 2 then 0.
				j = optiondata[0] * 20 / 100 + 10;
				DrawImage(numimg[3], sanim * 2 + 238, k + 294);
				DrawNum3(j / 10, sanim * 2 + 258, k + 294);
				DrawImage(numimg[0], sanim * 2 + 272, k + 294);
				DrawNum3(j % 10, sanim * 2 + 286, k + 294);

				for (i = 0; i < 1; i++) {
					// Bar width is the value scaled onto 272 pixels and rounded down to even,
					// centred at 24 + width / 2 so its left edge stays at 24.
					j = optiondata[i] * 272 / 100;
					j -= j % 2;
					if (j > 0) {
						DrawImage(optimg[2], j / 2 + 24 + sanim * 2, k + 270, 1, 128, j, 28);
					}
				}

				m = 320;
				DrawImage(optimg[2], sanim * 2 + 160, k + m, 1, 70, 208, 22);
				DrawImage(optimg[2], sanim * 2 + 160, k + 350, 1, 157, 272, 28);
				// Shown percentage uses the same 50 to 100 mapping as scmag in GameInit.
				DrawNum3(optiondata[4] * 50 / 100 + 50, sanim * 2 + 266, k + 374);
				DrawImage(numimg[2], sanim * 2 + 286, k + 374);

				j = optiondata[4] * 272 / 100;
				j -= j % 2;
				if (j > 0) {
					DrawImage(optimg[2], j / 2 + 24 + sanim * 2, k + 350, 1, 128, j, 28);
				}
			} else if (rpage == 1) {
				k = 0;
				DrawImage(optimg[4], 160.0f, k + 50, 320.0f, 30.0f, 0, 0, 5, 20);
				DrawImage(optimg[0], 160.0f, k + 50, 1, 76, 232, 24);

				int m = 100;
				DrawImage(optimg[2], 160.0f, k + m, 1, 308, 130, 22);
				DrawImage(optimg[4], 160.0f, k + m, 320.0f, 60.0f, 0, 0, 5, 20);

				aranim++;
				if (aranim >= 10) {
					aranim -= 10;
				}

				int i = aranim * 127 / 10;
				SetAlpha(i * 2);
				if (selmode[2] == 0) {
					SetAlpha(i);
				}
				DrawImage(optimg[3], 20 - aranim, k + m, 26.0f, 48.0f, 108, 43, 26, 24);

				SetAlpha(i * 2);
				if (selmode[3] == 0) {
					SetAlpha(i);
				}
				DrawImage(optimg[3], aranim + 300, k + m, 26.0f, 48.0f, 135, 43, 26, 24);
				SetAlpha(255);

				sanim /= 2;

				m = 160;
				DrawImage(optimg[2], sanim * 2 + 160, k + m, 132, 285, 158, 22);

				// The selected music set is drawn from the other column of the sheet.
				for (i = 0; i < 6; i++) {
					if (optiondata[5] == i) {
						DrawImage(optimg[2], i * 50 + 35 + sanim * 2, k + 190, 274, i * 37 + 1, 76, 36);
					} else {
						DrawImage(optimg[2], i * 50 + 35 + sanim * 2, k + 190, 351, i * 37 + 1, 76, 36);
					}
				}

				m = 240;
				DrawImage(optimg[2], sanim * 2 + 160, k + m, 1, 24, 146, 22);
				DrawImage(optimg[2], sanim * 2 + 160, k + 270, 1, 157, 272, 28);
				DrawNum3(optiondata[1], sanim * 2 + 266, k + 294);
				DrawImage(numimg[2], sanim * 2 + 286, k + 294);

				m = 320;
				DrawImage(optimg[2], sanim * 2 + 160, k + m, 1, 47, 146, 22);
				DrawImage(optimg[2], sanim * 2 + 160, k + 350, 1, 157, 272, 28);
				DrawNum3(optiondata[2], sanim * 2 + 266, k + 374);
				DrawImage(numimg[2], sanim * 2 + 286, k + 374);

				// Draws the bars for optiondata[1] and [2] at y 270 and 350.
				for (i = 1; i < 3; i++) {
					j = optiondata[i] * 272 / 100;
					j -= j % 2;
					if (j > 0) {
						DrawImage(optimg[2], j / 2 + 24 + sanim * 2, i * 80 + 190 + k, 1, 128, j, 28);
					}
				}
			} else {
				k = 0;
				DrawImage(optimg[4], 160.0f, k + 50, 320.0f, 30.0f, 0, 0, 5, 20);
				DrawImage(optimg[0], 160.0f, k + 50, 1, 76, 232, 24);

				int m = 100;
				DrawImage(optimg[2], 160.0f, k + m, 132, 308, 136, 22);
				DrawImage(optimg[4], 160.0f, k + m, 320.0f, 60.0f, 0, 0, 5, 20);

				aranim++;
				if (aranim >= 10) {
					aranim -= 10;
				}

				int i = aranim * 127 / 10;
				SetAlpha(i * 2);
				if (selmode[2] == 0) {
					SetAlpha(i);
				}
				DrawImage(optimg[3], 20 - aranim, k + m, 26.0f, 48.0f, 108, 43, 26, 24);

				SetAlpha(i * 2);
				if (selmode[3] == 0) {
					SetAlpha(i);
				}
				DrawImage(optimg[3], aranim + 300, k + m, 26.0f, 48.0f, 135, 43, 26, 24);
				SetAlpha(255);

				sanim /= 2;

				// Three quality rows at y = 160 + 80 * i, with the chosen half drawn with an extra
				// overlay.
				for (i = 0; i < 3; i++) {
					m = i * 80 + 160;
					DrawImage(optimg[2], sanim * 2 + 160, k + m, 1, i * 23 + 397, 258, 22);

					if (quality[i] != 0) {
						DrawImage(optimg[2], sanim * 2 + 85, m + 30 + k, 137, 209, 134, 32);
						DrawImage(optimg[2], sanim * 2 + 85 - 1, m + 30 + k, 1, 209, 134, 32);
						DrawImage(optimg[2], sanim * 2 + 235, m + 30 + k, 137, 242, 134, 32);
					} else {
						DrawImage(optimg[2], sanim * 2 + 85, m + 30 + k, 137, 209, 134, 32);
						DrawImage(optimg[2], sanim * 2 + 235, m + 30 + k, 137, 242, 134, 32);
						DrawImage(optimg[2], sanim * 2 + 235 - 1, m + 30 + k, 1, 242, 134, 32);
					}
				}
			}

			if (selmode[0] == 1) {
				DrawImage(optimg[1], 160.0f, 428.0f, 1, 38, 142, 36);
			}
			DrawImage(optimg[1], 160.0f, 428.0f, 1, (1 - selmode[0]) * 37 + 1, 142, 36);
			break;

		case 3:
			DrawImage(optimg[0], 160.0f, 50.0f, 1, 76, 232, 24);
			DrawImage(optimg[1], 160.0f, 428.0f, 1, (1 - selmode[0]) * 37 + 1, 142, 36);
			break;
		}

		// White overlay fading 15 per frame: 255 lasts 17 frames and 128 lasts 9.
		if (fade > 0) {
			fade -= 15;
			if (fade < 0) {
				fade = 0;
			}

			SetColor(255, 255, 255);
			SetAlpha(fade);
			FillRect(0, 0, 320, 480);
			SetAlpha(255);
		}

		DrawEnd();
	}
	
	/**
	 * Stores the context in main and this instance in game; no assets load here, that happens in
	 * the logo phase.
	 */
	public GameCore(Context context) {
		
		main = context;
		game = this;

	}

	/**
	 * Returns the index of the first entry equal to 0 among the first 50, or -1 when all are
	 * taken; callers then skip the spawn.
	 */
	static int get_eno(int[] enemy) {
		int i;

		for (i = 0; i < 50; i++) {
			if (enemy[i] == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws exactly keta digits right to left from x, 18 pixels apart, including leading zeros: 42
	 * with keta 3 draws 2, 4 and 0. num must be non-negative, since it indexes imgdata by its last
	 * digit.
	 */
	void DrawNum(int num, int x, int y, int keta) {
		int i;
		int j;

		for (i = 0; i < keta; i++) {
			j = num % 10;
			DrawImage(imgdata[j], x, y);
			num /= 10;
			x -= 18;
		}
	}

	/**
	 * Same as DrawNum with 50 by 40 digits spaced 36 apart.
	 */
	void DrawNumx(int num, int x, int y, int keta) {
		int i;
		int j;

		for (i = 0; i < keta; i++) {
			j = num % 10;
			DrawImage(imgdata[j], x, y, 50.0f, 40.0f);
			num /= 10;
			x -= 36;
		}
	}

	/**
	 * Draws only the digits num has, at least one, with the last digit at x.
	 */
	void DrawNum2(int num, int x, int y) {
		int j;

		for (;;) {
			j = num % 10;
			DrawImage(imgdata[j], x, y);
			if (num < 10) {
				break;
			}
			num /= 10;
			x -= 18;
		}
	}

	/**
	 * Draws nothing below 1. Shifts x right 8 per extra digit, draws the rank suffix at x + 12,
	 * then digits ending at x - 12. For 123 that puts the suffix at x + 28 and digits at x + 4, x
	 * - 14 and x - 32.
	 */
	void DrawNum2C(int num, int x, int y) {
		int j;

		if (num >= 1) {
			j = num;
			while (j >= 10) {
				j /= 10;
				x += 8;
			}

			x += 12;
			j = num - 1;
			if (j > 3) {
				j = 3;
			}
			DrawImage(optimg[3], x, y, 16 + j * 38, 118, 37, 20);
			x -= 24;

			for (;;) {
				j = num % 10;
				DrawImage(imgdata[j], x, y);
				if (num < 10) {
					break;
				}
				num /= 10;
				x -= 18;
			}
		}
	}

	/**
	 * 0 draws one zero; the num < 10 break ends the loop on the leading digit.
	 */
	void DrawNum3(int num, int x, int y) {
		int j;

		do {
			j = num % 10;
			DrawImage(imgdata[j], x, y);
			if (num < 10) {
				break;
			}
			num /= 10;
			x -= 18;
		} while (num > 0);
	}

	/**
	 * Scaled version of DrawNum3 with 36 pixel steps.
	 */
	void DrawNum3x(int num, int x, int y) {
		int j;

		do {
			j = num % 10;
			DrawImage(imgdata[j], x, y, 50.0f, 40.0f);
			if (num < 10) {
				break;
			}
			num /= 10;
			x -= 36;
		} while (num > 0);
	}

	/**
	 * Like DrawNum3, then draws numimg[3] one step left of the leading digit: 25 at x places the
	 * mark at x - 36.
	 */
	void DrawNum3_(int num, int x, int y) {
		int j;

		do {
			j = num % 10;
			DrawImage(imgdata[j], x, y);
			if (num < 10) {
				break;
			}
			num /= 10;
			x -= 18;
		} while (num > 0);

		DrawImage(numimg[3], x - 18, y);
	}

	/**
	 * Moves x right 9 per extra digit; with 18 pixel steps this centres the number on the given x.
	 * 123 draws at x + 18, x and x - 18.
	 */
	void DrawNumC(int num, int x, int y) {
		int j;

		j = num;
		while (j >= 10) {
			j /= 10;
			x += 9;
		}

		for (;;) {
			j = num % 10;
			DrawImage(imgdata[j], x, y);
			if (num < 10) {
				break;
			}
			num /= 10;
			x -= 18;
		}
	}

	/**
	 * Draws nothing for 0, which means unranked. Otherwise a label at x - 40, the suffix at x + 62
	 * and digits right-aligned at x + 38.
	 */
	void DrawRank(int num, int x, int y) {
		int j;

		if (num >= 1) {
			DrawImage(optimg[3], x - 40, y, 108, 91, 92, 23);

			x += 50 + 12;
			j = num - 1;
			if (j > 3) {
				j = 3;
			}
			DrawImage(optimg[3], x, y, 16 + j * 38, 118, 37, 20);
			x -= 24;

			for (;;) {
				j = num % 10;
				DrawImage(imgdata[j], x, y);
				if (num < 10) {
					break;
				}
				num /= 10;
				x -= 18;
			}
		}
	}

	/**
	 * Shared loop indexes, written by ResetFlush, ResetGravity and Gravity.
	 */
	int x = 0, y = 0;

	/**
	 * Clears every brightness and picks a random column for lcolpos[0].
	 */
	void ResetFlush() {
		for (y = 0; y < LINE_WIDTH_Y; y++) {
			for (x = 0; x < LINE_WIDTH_X; x++) {
				lcolor[x][y] = 0;
			}
		}

		lcolpos[0] = GetRandom(0, LINE_WIDTH_X - 1);
		lcolpos[1] = 0;
	}
	
	/**
	 * Called every frame before any Gravity call, so displacements last a single frame and only
	 * reflect objects of that frame.
	 */
	void ResetGravity() {
		for (y = 0; y < LINE_WIDTH_Y; y++) {
			for (x = 0; x < LINE_WIDTH_X; x++) {
				lpos_x[x][y] = x * LINE_WIDTH - LINE_WIDTH_HALF;
				lpos_y[x][y] = y * LINE_WIDTH - LINE_WIDTH_HALF + scrl_line - 10;
			}
		}
	}

	/**
	 * Scratch for Gravity; len is also written by CheckCross and GameExec.
	 */
	int x2, y2;
	float len, len2;
	
	/**
	 * Does nothing unless quality[1] is set. Each point within 128 of (posx - 20, posy) moves
	 * toward it by a quarter of 128 minus the distance, then is clamped to 12 from rest. A point
	 * 64 away moves 16 toward the source.
	 */
	void Gravity(int posx, int posy) {
		if (quality[1] != 0) {
			for (y = 0; y < LINE_WIDTH_Y; y++) {
				for (x = 0; x < LINE_WIDTH_X; x++) {
					// The -20 matches the hPos shift applied to sprites when drawn, so the bend
					// lines up with the drawn object.
					x2 = lpos_x[x][y] - (posx - 20);
					y2 = lpos_y[x][y] - (posy + 0);
					len = (float)Math.sqrt(x2 * x2 + y2 * y2);
	
					// A point exactly on the source has no direction and is left alone.
					if (len > 0) {
						len2 = 128.0f - len;
	
						if (len2 > 0 && len2 < 128.0f) {
							len2 /= 4.0f;
							// The compound assignment casts the float result back to int,
							// truncating toward zero.
							lpos_x[x][y] -= x2 * len2 / len;
							lpos_y[x][y] -= y2 * len2 / len;
	
							x2 = lpos_x[x][y] - (x * LINE_WIDTH - LINE_WIDTH_HALF);
							y2 = lpos_y[x][y] - (y * LINE_WIDTH - LINE_WIDTH_HALF + scrl_line - 10);
							len = (float)Math.sqrt(x2 * x2 + y2 * y2);
	
							// Only a point pulled past the clamp is lit, so only strong pulls
							// flash the grid.
							if (len > LINE_WIDTH_HALF) {
								lpos_x[x][y] =
									(int)(x * LINE_WIDTH - LINE_WIDTH_HALF + x2 * LINE_WIDTH_HALF / len);
								lpos_y[x][y] =
									(int)(y * LINE_WIDTH - LINE_WIDTH_HALF + scrl_line - 10 + y2 * LINE_WIDTH_HALF / len);
								lcolor[x][y] = 100;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shared scratch also used as loop counters in TitleExec and GameExec; DrawBGLine sets i, j
	 * and k.
	 */
	int i, j, k;
	float r, g, b, a;
	
	/**
	 * Does nothing unless quality[1] is set. Fills linebuf and linecolbuf for the 31 by 45 cells,
	 * then hands both to DrawLineBuffer in a single call.
	 */
	void DrawBGLine() {
		if (quality[1] != 0) {
			i = 0;
			j = 0;
			k = 0;
	
			for (int y = 0; y < LINE_WIDTH_Y - 1; y++) {
				for (int x = 0; x < LINE_WIDTH_X - 1; x++) {
					// Fading happens here, 8 per frame, so a point lit at 100 fades to 0 in 13
					// frames.
					lcolor[x][y] -= 8;
	
					if (lcolor[x][y] < 0) {
						lcolor[x][y] = 0;
					}
					
					// Cell brightness is the sum of this point and its right neighbour, 0 to 200.
					i = lcolor[x][y] + lcolor[x + 1][y];
					
					linebuf[j + 0] = lpos_x[x][y];
					// y is negated when written into the vertex buffer.
					linebuf[j + 1] = -lpos_y[x][y];
					j += 3;
					
					linebuf[j + 0] = lpos_x[x + 1][y];
					linebuf[j + 1] = -lpos_y[x + 1][y];
					j += 3;
					
					linebuf[j + 0] = lpos_x[x][y];
					linebuf[j + 1] = -lpos_y[x][y];
					j += 3;
					
					linebuf[j + 0] = lpos_x[x][y + 1];
					linebuf[j + 1] = -lpos_y[x][y + 1];
					j += 3;
					
					// Integer math runs before the division by 255: brightness 0 gives colour (0,
					// 37, 74) out of 255 and 200 gives (32, 137, 134).
					r = i * 32 / 200 / 255.0f;
					g = (37 + i * 100 / 200) / 255.0f;
					b = (74 + i * 60 / 200) / 255.0f;
					a = 1.0f;
					
					linecolbuf[k + 0] = r;
					linecolbuf[k + 1] = g;
					linecolbuf[k + 2] = b;
					linecolbuf[k + 3] = a;
					k += 4;
					
					linecolbuf[k + 0] = r;
					linecolbuf[k + 1] = g;
					linecolbuf[k + 2] = b;
					linecolbuf[k + 3] = a;
					k += 4;
					
					linecolbuf[k + 0] = r;
					linecolbuf[k + 1] = g;
					linecolbuf[k + 2] = b;
					linecolbuf[k + 3] = a;
					k += 4;
					
					linecolbuf[k + 0] = r;
					linecolbuf[k + 1] = g;
					linecolbuf[k + 2] = b;
					linecolbuf[k + 3] = a;
					k += 4;
				}
			}
	
			DrawLineBuffer(linebuf, linecolbuf);
		}
	}

	/**
	 * Scratch for CheckCross.
	 */
	float vx, vy, vcx, vcy;
	float n1, n2, n3;
	float dis;
	
	/**
	 * Tests whether point (cx, cy) lies within cr of the segment from (x1, y1) to (x2, y2) by
	 * finding the nearest point of the segment. For the segment (0,0) to (10,0) and point (5,2)
	 * with cr 3: n1 is 50, n2 100, n3 29, and 29 - 25 = 4 < 9, so it returns true.
	 */
	boolean CheckCross(int x1, int y1, int x2, int y2, int cx, int cy, int cr) {
		boolean flg = true;

		// A zero-length segment reduces to a point distance test, inclusive of cr.
		if (x1 == x2 && y1 == y2) {
			dis = (x1 - cx) * (x1 - cx) + (y1 - cy) * (y1 - cy);

			if (!(dis <= cr * cr)) {
				flg = false;
			}
		} else {
			vx = x2 - x1;
			vy = y2 - y1;
			vcx = cx - x1;
			vcy = cy - y1;

			n1 = vx * vcx + vy * vcy;

			// A negative projection means the start point is nearest.
			if (n1 < 0) {
				if (!(Math.sqrt((cx - x1)*(cx - x1)+(cy - y1)*(cy - y1)) < cr)) {
					flg = false;
				}
			} else {
				n2 = vx * vx + vy * vy;
				// A projection beyond the squared length means the end point is nearest.
				if (n1 > n2) {
					len = (float)Math.sqrt((cx-x2)*(cx-x2)+(cy-y2)*(cy-y2));

					if (!(len < cr)) {
						flg = false;
					}
				} else {
					// Squared perpendicular distance is |vc|² - n1² / n2.
					n3 = vcx * vcx + vcy * vcy;

					if (!(n3 - n1/n2 * n1 < (cr * cr))) {
						flg = false;
					}
				}
			}
		}

		return flg;
	}


	/**
	 * bomsoundflg limits explosions to one effect per frame; GameExec clears it at the start of
	 * each frame.
	 */
	static boolean bomsoundflg = false;
	static int bomsoundct = 0;

	/**
	 * The counter is incremented before playing, so effects go 1, 2, 3, 0, 1 and so on.
	 */
	void BomSound() {
		if (!bomsoundflg) {
			bomsoundct++;
			if (bomsoundct > 3) {
				bomsoundct = 0;
			}

			PlaySound(0 + bomsoundct, false);
			bomsoundflg = true;
		}
	}

	int cscount;
	/**
	 * Stores the first free index in cscount and returns true; returns false when all num entries
	 * are in use, and callers then skip the spawn.
	 */
	boolean CheckState(int[] data, int num) {
		int i;

		for (i = 0; i < num; i++) {
			if (data[i] == 0) {
				cscount = i;
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets an orthographic projection that shows 1 / mag times the field. For the grid, whose y is
	 * negated, mag 0.825 spans x from about -34 to 354 and y from 0 to about 582, so the field
	 * shrinks with x centred and the top edge fixed.
	 */
	void SetMagMode(float mag) {
		gl.glMatrixMode(GL11.GL_PROJECTION);
		gl.glLoadIdentity();

		int width = 320;
		int height = 480;

		// -width / 2 is integer division to -160 before the float division by mag.
		if (mag != 1.0f) {
			gl.glOrthof(-width / 2 / mag, 160 / mag, -height / 2 / mag, 240 / mag, -100.0f, 100.0f);
			gl.glTranslatef(-width / 2, 240 / mag, 0.0f);
		} else {
			gl.glOrthof(-width / 2, 160, -height / 2, 240, -100.0f, 100.0f);
			gl.glTranslatef(-width / 2, 240, 0.0f);
		}

		gl.glMatrixMode(GL11.GL_MODELVIEW);
	}


	/**
	 * The score never exceeds this cap.
	 */
	final int COUNTER_STOP = 99999999;
	int eno = -1, emyct = 0, shotwidth = 16;

	int sx = 180, sy = 400, lastX, lastY;
	int hPos = -20;

	float shipx = sx, shipy = sy, fx, fy;

	int fadecl = 0;


	/**
	 * Ring of 10 shots written at shot_count; a slot is reused 20 frames after firing, by which
	 * time a shot moving 40 per frame has left the screen.
	 */
	int[] shot_stat = new int[10];
	int[] shot_x = new int[10];
	int[] shot_y = new int[10];
	int shot_count = 0, shot_wait = 0;

	final int BM_MAX = 50;
	final int TAMA_MAX = 300;
	final int PS_MAX = 300;

	/**
	 * Bullet state: position and speed are fixed point with 13 fraction bits, tama_ix and tama_iy
	 * a direction scaled to 8192, tama_type 1 accelerates from rest, tama_in is 1 while slowed
	 * near the ship.
	 */
	int tama_stat[] = new int[TAMA_MAX];
	int tama_x[] = new int[TAMA_MAX];
	int tama_y[] = new int[TAMA_MAX];
	int tama_ix[] = new int[TAMA_MAX];
	int tama_iy[] = new int[TAMA_MAX];
	int tama_sp[] = new int[TAMA_MAX];
	int tama_type[] = new int[TAMA_MAX];
	int tama_count = 0;
	int tama_rot[] = new int[TAMA_MAX];
	int tama_in[] = new int[TAMA_MAX];

	int enemy_pat[] = new int[50];
	/**
	 * enemy_stat is remaining hits (1 to 3, 0 means free); enemy_tc counts down to enemy_tc_max
	 * and the enemy fires while it is below enemy_tc_h.
	 */
	int enemy_stat[] = new int[50];
	int enemy_x[] = new int[50];
	int enemy_y[] = new int[50];
	int enemy_ix[] = new int[50];
	int enemy_iy[] = new int[50];
	int enemy_iz[] = new int[50];
	int enemy_tc[] = new int[50];
	int enemy_tc_max[] = new int[50];
	int enemy_tc_h[] = new int[50];
	int enemy_count = 0;
	int enemy_count2 = 0;
	int enemy_rot[] = new int[50];

	/**
	 * Spark state: 1 is a moving spark whose previous position is kept in bm_ix and bm_iy for its
	 * trail, 2 is an expanding flash whose size is bm_r. Writes wrap at BM_MAX and overwrite the
	 * oldest entries.
	 */
	int[] bm_stat = new int[BM_MAX];
	int[] bm_x = new int[BM_MAX];
	int[] bm_y = new int[BM_MAX];
	int[] bm_ix = new int[BM_MAX];
	int[] bm_iy = new int[BM_MAX];
	int[] bm_r = new int[BM_MAX];
	int[] bm_sp = new int[BM_MAX];
	int bm_count = 0;

	/**
	 * Pickup state: 1 scatters and slows, 2 falls, any larger value homes on the ship with that
	 * value as its speed.
	 */
	int ps_stat[] = new int[PS_MAX];
	int ps_x[] = new int[PS_MAX];
	int ps_y[] = new int[PS_MAX];
	int ps_ix[] = new int[PS_MAX];
	int ps_iy[] = new int[PS_MAX];
	int ps_count = 0;
	/**
	 * Pop-up number shown where an enemy died; ds_stat counts down 25 frames.
	 */
	int ds_stat = 0, ds_num = 0, ds_x = 0, ds_y = 0;

	/**
	 * bar_stat counts bullets slowed near the ship this frame; bar_col is the drawn size of the
	 * ring around the ship.
	 */
	int bar_stat = 0, bar_col = 0, maxbar_stat = 0;
	/**
	 * Enemies destroyed toward the next stage and the number needed; mode 1 lowers the need by one
	 * per stage down to 5.
	 */
	int destroy_count = 0, destroy_count2 = 10;

	/**
	 * Speed is added to every bullet's speed in 8192 units and limits spawn delays; Speed2 is
	 * subtracted from it when recomputed.
	 */
	int Speed = 0, Speed2 = 0;
	/**
	 * PowerGauge refills 2 per frame to 100; a bomb needs it full, and PowerBomCt times the ring
	 * effect at Pbx, Pby.
	 */
	int PowerGauge = 100, PowerGaugeAnim = 0, PowerBomCt = 0;
	boolean PowerBom = false;
	int Pbx = 0, Pby = 0;
	int score = 0, getpsnum = 0;

	/**
	 * OverFlg marks the run as lost; over_count at 120 or more ends GameExec and returns to the
	 * title.
	 */
	boolean OverFlg = false;
	int over_count = 0;
	int stgct = 0, stgpat = 0;
	/**
	 * Set to the identity in GameInit, so pattern number equals stgpat.
	 */
	int stgpat_tbl[] = new int[10];

	int timer_count = 0;
	int timer_max = 300;

	int nowtrack = -1;

	final int _GAME_SPEED = 10;

	boolean contTouch = false;
	int scrl_bg = 0;
	float scrl_bg2 = 0f;


	/**
	 * zanki drops on each hit and the run ends when it goes below zero; it is also drawn as ship
	 * icons.
	 */
	int zanki = 2;
	/**
	 * shipin counts down from 105 on entry or after a hit: nothing is drawn above 89, the entry
	 * beam from 89 to 70, and the ship fires and bends the grid only below 70. sttimer delays
	 * spawning for 35 frames.
	 */
	int muteki = 0, anim = 0, shipin = 105, sttimer = 35, awakennum = 0, awakeanim = 0;
	boolean pauseflg = false;


	int oldx = sx, oldy = sy;
	/**
	 * Time mode clock: etime loses 33 per frame and is shown as seconds with two decimals (61320
	 * shows 61.32); etime2 is etime / 500, used to tick every half second.
	 */
	int etime = 61320, etime2 = etime / 500;

	/**
	 * Screen scale from the size option; scmx and scmy are the horizontal and vertical pixels left
	 * outside the scaled field.
	 */
	float scmag = 0.825f;
	int scmx, scmy;

	int oldx_tm, oldy_tm;

	float shipspeed = 0;

	/**
	 * Spark drift per frame: (Stage / 5 + 1) capped at 9, doubled, and negative from Stage 50, so
	 * Stage 12 gives 6.
	 */
	int scrspeed;

	/**
	 * exittouch becomes true after a frame without touch, so each press in a corner is counted
	 * once.
	 */
	boolean exittouch = false, _touch2 = false;
	int exittouchct = 0;

	/**
	 * state 0 is play, 1 the game-over message, 2 recording the results and 3 showing them;
	 * overstat selects the message.
	 */
	int state = 0, counter = 0;
	boolean touchstate = false;
	int overstat = 0;
	int[] resultrank = new int[3];
	
	boolean _shake = false;
	
	/**
	 * Rebuilds every object array so nothing from the previous run survives, picks the music tier
	 * from Stage, and applies the speed and size options.
	 */
	void GameInit() {
		hPos = -20;

		InitSin();

		x = 0;
		y = 0;

		sx = 180;
		sy = 400;

		shipx = sx;
		shipy = sy;

		fadecl = 0;

		shot_stat = new int[10];
		shot_x = new int[10];
		shot_y = new int[10];
		shot_count = 0;
		shot_wait = 0;

		tama_stat = new int[TAMA_MAX];
		tama_x = new int[TAMA_MAX];
		tama_y = new int[TAMA_MAX];
		tama_ix = new int[TAMA_MAX];
		tama_iy = new int[TAMA_MAX];
		tama_sp = new int[TAMA_MAX];
		tama_type = new int[TAMA_MAX];
		tama_count = 0;
		tama_rot = new int[TAMA_MAX];
		tama_in = new int[TAMA_MAX];

		enemy_pat = new int[50];
		enemy_stat = new int[50];
		enemy_x = new int[50];
		enemy_y = new int[50];
		enemy_ix = new int[50];
		enemy_iy = new int[50];
		enemy_iz = new int[50];
		enemy_tc = new int[50];
		enemy_tc_max = new int[50];
		enemy_tc_h = new int[50];

		enemy_count = 0;
		enemy_count2 = 0;

		enemy_rot = new int[50];

		bm_stat = new int[BM_MAX];
		bm_x = new int[BM_MAX];
		bm_y = new int[BM_MAX];
		bm_ix = new int[BM_MAX];
		bm_iy = new int[BM_MAX];
		bm_r = new int[BM_MAX];
		bm_sp = new int[BM_MAX];
		bm_count = 0;

		ps_stat = new int[PS_MAX];
		ps_x = new int[PS_MAX];
		ps_y = new int[PS_MAX];
		ps_ix = new int[PS_MAX];
		ps_iy = new int[PS_MAX];
		ps_count = 0;

		ds_stat = 0;
		ds_num = 0;
		ds_x = 0;
		ds_y = 0;

		bar_stat = 0;
		bar_col = 0;
		maxbar_stat = 0;
		destroy_count = 0;
		destroy_count2 = 10;

		Speed = 0;
		Speed2 = 0;
		PowerGauge = 100;
		PowerGaugeAnim = 0;
		PowerBomCt = 0;
		PowerBom = false;
		Pbx = 0;
		Pby = 0;
		score = 0;
		getpsnum = 0;

		OverFlg = false;
		over_count = 0;
		stgct = 0;
		stgpat = 0;
		stgpat_tbl = new int[10];

		timer_count = 0;
		timer_max = 300;

		nowtrack = -1;

		// Default period; each branch below sets it again to match the track actually started.
		bpm = _MUSICBPM / 4;
		
		if (gamemode != 1) {
			i = Stage / 10;
			
			// Tier from Stage / 10, capped at 2 below Stage 50 and 6 from 50: Stage 35 gives 2 and
			// Stage 55 gives 6, which PlayBGM plays as column 3.
			if (Stage < 50) {
				if (i > 2) {
					i = 2;
				}
			} else {
				if (i > 2) {
					i = 6;
				}
			}
			
			// nowtrack was just set to -1, so this branch runs on every init.
			if (nowtrack != i) {
				StopBGM();
				PlayBGM(0, i);
				nowtrack = i;
				
				if (i == 0) {
					bpm = _MUSICBPM / 4;
				} else if (i == 1) {
					bpm = _MUSICBPM / 8;
				} else if (i == 2) {
					bpm = _MUSICBPM / 16;
				} else if (i == 6) {
					bpm = _MUSICBPM / 32;
				}
			}
		} else {
			PlayBGM(1, 0);
			
			bpm = _MUSICBPM / 4;
			
			nowtrack = 0;
		}
		

		// Leaves stgpat equal to (Stage - 1) % 10, so Stage 23 starts on pattern 2.
		for (i = 0; i < Stage - 1; i++) {
			stgpat++;

			if (stgpat > 9) {
				stgpat = 0;
			}
		}

		// Mode 2 starts faster: ((Stage / 2) + 50) / 10 gives 5 at Stage 1 and 6 at Stage 20.
		Speed = Stage / 10;

		if (gamemode == 2) {
			Speed = ((Stage / 2) + 50) / 10;
		}

		for (i = 0; i < 10; i++) {
			shot_stat[i] = 0;
		}

		for (i = 0; i < 50; i++) {
			enemy_stat[i] = 0;
			enemy_rot[i] = 0;
		}

		for (i = 0; i < 300; i++) {
			tama_stat[i] = 0;
			tama_rot[i] = 0;
		}

		for (i = 0; i < 50; i++) {
			bm_stat[i] = 0;
		}

		for (i = 0; i < 300; i++) {
			ps_stat[i] = 0;
		}

		for (i = 0; i < 10; i++) {
			stgpat_tbl[i] = i;
		}

		contTouch = false;
		rot1 = 0;
		scrl_bg = 0;
		scrl_bg2 = 0f;
		len = 0;

		zanki = 2;
		muteki = 0;

		anim = 0;
		shipin = 105;
		sttimer = 35;
		awakennum = 0;
		awakenflg = false;
		awakepow = 0f;
		awakeanim = 0;

		pauseflg = false;

		oldx = sx;
		oldy = sy;
		etime = 61320;
		etime2 = etime / 500;

		scmag = 0.825f;

		// Size option 70 gives (50 + 35) / 100 = 0.85 and scmx about 48.
		scmag = (50 + optiondata[4] * 50 / 100) / 100f;
		scmx = (int)(320 - 320 * scmag);
		scmy = (int)(480 - 480 * scmag);

		// Speed option 0 to 100 maps to 1.0 to 3.0, then is divided by scmag so a finger drag
		// covers the same screen distance at any scale.
		shipspeed = (10 + optiondata[0] * 20 / 100) / 10f;
		shipspeed /= scmag;

		exittouch = false;
		exittouchct = 0;

		_touch2 = false;

		fade = 255;
		state = 0;
		counter = 0;
		touchstate = false;
		overstat = 0;
		resultrank = new int[3];

		// Puts the grid back at rest before the first frame.
		ResetGravity();
		
		_shake = false;
		
		pausestate = false;
		barriercount = 0;
		
		TouchStateClear();
	}

	int barriercount = 0;
	
	/**
	 * Advances one frame of play and draws it; the update block is skipped while paused, but
	 * drawing always runs.
	 */
	void GameExec() {
		// State 3 sets over_count to 200 after a tap, so the next call takes the else branch and
		// returns to the title.
		if (over_count < 120) {
			// Any axis beyond 15 latches _shake until a bomb trigger consumes it or unpausing
			// clears it.
			if(Math.abs(acceleValues[0]) > 15 ||
					Math.abs(acceleValues[1]) > 15 ||
					Math.abs(acceleValues[2]) > 15) {
				_shake = true;
			}

			_touch2 = _touch;
			_touchX2 = _touchX;
			_touchY2 = _touchY;
			
			// A pause request also discards this frame's touch so it cannot move the ship.
			if(pausestate || pushMenuKey) {
				pausestate = false;
				pushMenuKey = false;
				pauseflg = true;
				_touch2 = false;
			}
			
			// Counts down the window, in frames, in which a second corner press leaves the game.
			if(exittouchct > 0) {
				exittouchct--;
			}
			
			// double tap in a top corner returns to the title
			if (exittouch) {
				if(_touch2) {
					// A press within 32 pixels of either top corner arms a 10-frame window; a
					// second press inside it stops the music and returns to the title.
					if((Absolute(_touchX2) < 32 ||
							Absolute(_touchX2 - 320) < 32) &&
							Absolute(_touchY2) < 32) {
						if(exittouchct > 0) {
							StopBGM();
							nowstate = GAME_TITLE;
							return;
						} else {
							exittouchct = 10;
						}
						
						_touch2 = false;
					}
					
					exittouch = false;
				}
			} else {
				if(!_touch2) {
					exittouch = true;
				}
			}

			// Cleared each frame so BomSound plays at most one effect per frame.
			bomsoundflg = false;

			if(!pauseflg) {
				scrspeed = (Stage / 5 + 1);

				if (scrspeed > 9) {
					scrspeed = 9;
				}
				scrspeed *= 2;

				if (Stage >= 50) {
					scrspeed = -scrspeed;
				}
				
				// Restores the grid before this frame's Gravity calls from the ship and enemies.
				ResetGravity();
				
				// Previous ship position, used with the new one as the swept segment in the hit
				// test.
				oldx = (int)shipx;
				oldy = (int)shipy;

				switch (state) {
				case 0:
					// Moves by the finger's movement since last frame, not to the finger; the
					// first frame of a touch moves nothing.
					if(_touch2) {
						if (!contTouch) {
							contTouch = true;
							lastX = _touchX2;
							lastY = _touchY2;
						}
						
						fx = (_touchX2 - lastX);
						fy = (_touchY2 - lastY);
	
						fx *= shipspeed / 2f;
						fy *= shipspeed / 2f;
						
						// The step is capped at length 16 and then doubled, so at most 32 pixels
						// per frame; a 10 pixel drag at shipspeed 1.18 gives 11.8.
						len = (float)Math.sqrt(fx * fx + fy * fy);
	
						if(len > 16) {
							fx = (fx * 16 / len);
							fy = (fy * 16 / len);
						}
						
						shipx += fx * 2;
						shipy += fy * 2;
	
						lastX = _touchX2;
						lastY = _touchY2;
					} else {
						contTouch = false;
					}
	
					// Keeps the ship centre within 32 to 328 horizontally and 16 to 464
					// vertically.
					if (shipx < 32) shipx = 32;
					if (shipx > 328) shipx = 328;
					if (shipy < 16) shipy = 16;
					if (shipy > 464) shipy = 464;
	
					sx = (int)shipx;
					sy = (int)shipy;
	
					// The ship bends the grid only after its entry, below 70.
					if (shipin < 70) {
						Gravity(sx, sy);
					}
	
					// Both flags are cleared whenever the selected trigger fires, even if the
					// gauge is not full, so an early trigger is dropped rather than queued.
					if(optiondata[3] == 0 && _shake
					|| optiondata[3] != 0 &&
					_multitouch) {
						_shake = false;
						_multitouch = false;
						
						// The bomb reverses the direction of every bullet slot, used or not,
						// empties the gauge and awakepow, and starts the ring effect at the ship.
						if (PowerGauge >= 100) {
							for (i = 0; i < 300; i++) {
								tama_ix[i] = -tama_ix[i];
								tama_iy[i] = -tama_iy[i];
							}

							PlaySound(4, false);

							Pbx = sx;
							Pby = sy;
							PowerGauge = 0;
							PowerBom = true;
							PowerBomCt = 0;
							
							awakepow = 0f;
							barriercount++;
						}
					}
	
					// shot_wait is reset to 1 after firing, so a shot leaves every other frame.
					shot_wait--;

					if (shot_wait < 0 && shipin < 70) {
						shot_stat[shot_count] = 1;
						shot_x[shot_count] = sx;
						shot_y[shot_count] = sy;
						shot_count++;

						if (shot_count > 9) {
							shot_count = 0;
						}

						shot_wait = 1;
					}

					if (muteki > 0) {
						muteki--;
					}
					if (shipin > 0) shipin--;
					// Every 300 frames of play raises Speed by one; this stops once the run is
					// lost.
					if(!OverFlg) timer_count++;
					if (timer_count >= timer_max) {
						timer_count = 0;
						Speed++;
					}

					
					break;

				case 1:
					// The message shows for 91 frames before ranks are computed and result music
					// starts.
					counter++;
					if (counter > 90) {

						resultrank[0] = 0;
						resultrank[1] = 0;
						resultrank[2] = 0;

						// j is the first block of the mode, as in hiscore.
						j = 0;
						if (gamemode == 1) {
							j = 3;
						}
						if (gamemode == 2) {
							j = 6;
						}

						// Rank is the first position the result strictly beats, or 0; state 2
						// inserts with the same test, so the shown rank matches the stored place.
						for (i = 0; i < 10; i++) {
							if (score > hiscore[i + (j + 0) * 10]) {
								resultrank[0] = i + 1;
								break;
							}
						}
						for (i = 0; i < 10; i++) {
							if (Stage > hiscore[i + (j + 1) * 10]) {
								resultrank[1] = i + 1;
								break;
							}
						}
						for (i = 0; i < 10; i++) {
							if (getpsnum > hiscore[i + (j + 2) * 10]) {
								resultrank[2] = i + 1;
								break;
							}
						}
						
						StopBGM();
						// Result music tiers: the top tier at 10000000 points or Stage 100
						// (2000000 or 50 in mode 1), then at two thirds and one third of those.
						// Mode 1 at Stage 20 passes the one-third mark of 16, giving track 1.
						i = 10000000;
						j = 100;
						if (gamemode == 1) {
							i = 2000000;
							j = 50;
						}
						if (score >= i || Stage >= j) {
							PlayBGM(0, 3);
							nowtrack = 6;
							bpm = _MUSICBPM / 32;
						}
						else if (score >= i * 2 / 3 || Stage >= j * 2 / 3) {
							PlayBGM(0, 2);
							nowtrack = 2;
							bpm = _MUSICBPM / 16;
						}
						else if (score >= i * 1 / 3 || Stage >= j * 1 / 3) {
							PlayBGM(0, 1);
							nowtrack = 1;
							bpm = _MUSICBPM / 8;
						}
						else {
							PlayBGM(0, 0);
							nowtrack = 0;
							bpm = _MUSICBPM / 4;
						}

						touchstate = false;
						counter = 0;
						state++;
						fade = 255;
					}
					break;

				case 2:
					k = 0;
					// Each insert shifts ranks i to 8 down one place and drops rank 10; ties keep
					// the older entry above.
					if (gamemode == 0) {
						for (i = 0; i < 10; i++) {
							if (score > hiscore[i + 0]) {
								for (j = 8; j >= i; j--) {
									hiscore[j + 1 + 0] = hiscore[j + 0];
								}
								hiscore[i + 0] = score;
								k = 1;
								break;
							}
						}
						for (i = 0; i < 10; i++) {
							if (Stage > hiscore[i + 10]) {
								for (j = 8; j >= i; j--) {
									hiscore[j + 1 + 10] = hiscore[j + 10];
								}
								hiscore[i + 10] = Stage;
								k = 1;
								break;
							}
						}
						for (i = 0; i < 10; i++) {
							if (getpsnum > hiscore[i + 20]) {
								for (j = 8; j >= i; j--) {
									hiscore[j + 1 + 20] = hiscore[j + 20];
								}
								hiscore[i + 20] = getpsnum;
								k = 1;
								break;
							}
						}
					} else if (gamemode == 1) {
						for (i = 0; i < 10; i++) {
							if (score > hiscore[i + 30]) {
								for (j = 8; j >= i; j--) {
									hiscore[j + 1 + 30] = hiscore[j + 30];
								}
								hiscore[i + 30] = score;
								k = 1;
								break;
							}
						}
						for (i = 0; i < 10; i++) {
							if (Stage > hiscore[i + 40]) {
								for (j = 8; j >= i; j--) {
									hiscore[j + 1 + 40] = hiscore[j + 40];
								}
								hiscore[i + 40] = Stage;
								k = 1;
								break;
							}
						}
						for (i = 0; i < 10; i++) {
							if (getpsnum > hiscore[i + 50]) {
								for (j = 8; j >= i; j--) {
									hiscore[j + 1 + 50] = hiscore[j + 50];
								}
								hiscore[i + 50] = getpsnum;
								k = 1;
								break;
							}
						}
					} else if (gamemode == 2) {
						for(i = 0;i < 10;i++) {
							if(score > hiscore[i + 60]) {
								for(j = 8;j >= i;j--) {
									hiscore[j + 1 + 60] = hiscore[j + 60];
								}
								hiscore[i + 60] = score;
								k = 1;
								break;
							}
						}
						for(i = 0;i < 10;i++) {
							if(Stage > hiscore[i + 70]) {
								for(j = 8;j >= i;j--) {
									hiscore[j + 1 + 70] = hiscore[j + 70];
								}
								hiscore[i + 70] = Stage;
								k = 1;
								break;
							}
						}
						for(i = 0;i < 10;i++) {
							if(getpsnum > hiscore[i + 80]) {
								for(j = 8;j >= i;j--) {
									hiscore[j + 1 + 80] = hiscore[j + 80];
								}
								hiscore[i + 80] = getpsnum;
								k = 1;
								break;
							}
						}
					}
					// The array is saved only when some list changed.
					if(k != 0) {
						SaveArray("hs", hiscore);
					}
					
					state = 3;
					break;

				case 3:
					// Waits for a whole tap: the first release sets touchstate, a press sets
					// counter to 1, and the following release sets over_count so the next frame
					// leaves.
					if(touchstate) {
						if(_touch) {
							counter = 1;
							touchstate = false;
						}
					} else {
						if(!_touch) {
							touchstate = true;
							if(counter > 0) {
								over_count = 200;
							}
						}
					}

					break;
				}

				// The spawn block stays idle during the 35-frame intro and a sound marks its end.
				if (sttimer > 0) {
					sttimer--;
					if (sttimer == 0) {
						PlaySound(5, false);
					}
				} else {
					eno = -1;
					// Enemy counters restart at emyct after a spawn, so a higher Speed shortens
					// the wait: with threshold 10, emyct 0 spawns every 11 frames and emyct 6
					// every 5.
					emyct = Speed;
					if(emyct > 6) {
						emyct = 6;
					}
					
					// Each pattern sets position, hits, fire period and rotation for new enemies;
					// gamemode 2 mostly uses short fire periods.
					switch(stgpat_tbl[stgpat]) {
					case 1:
						enemy_count++;
						if(enemy_count > 10) {
							enemy_count = emyct;
	
							if((eno = get_eno(enemy_stat)) >= 0) {
								enemy_pat[eno] = 1;
								enemy_stat[eno] = 1;
								enemy_x[eno] = GetRandom(32, 328);
								enemy_y[eno] = -32;
								enemy_ix[eno] = enemy_x[eno];
								enemy_iy[eno] = GetRandom(0, 360);
								
								if(gamemode == 2) {
									enemy_tc_max[eno] = 2;
									enemy_tc_h[eno] = 1;
								} else {
									enemy_tc_max[eno] = 10;
									enemy_tc_h[eno] = 1;
								}
								// A random start phase spreads the firing of enemies spawned at
								// the same rate.
								enemy_tc[eno] = GetRandom(0, enemy_tc_max[eno]);
								enemy_rot[eno] = 0;
							}
						}
						break;
					case 2:
						enemy_count++;
						if(enemy_count > 15) {
							enemy_count = emyct;
							if((eno = get_eno(enemy_stat)) >= 0) {
								enemy_pat[eno] = 2;
								enemy_stat[eno] = 1;
								enemy_x[eno] = GetRandom(32, 328);
								enemy_y[eno] = -32;
								
								if(gamemode == 2) {
									enemy_tc_max[eno] = 2;
									enemy_tc_h[eno] = 1;
								} else {
									enemy_tc_max[eno] = 5;
									enemy_tc_h[eno] = 1;
								}
								enemy_tc[eno] = GetRandom(0, enemy_tc_max[eno]);
								enemy_rot[eno] = 0;
							}
						}
						break;
					case 3:
						enemy_count++;
						// Every 31 frames or fewer, a row of five 2-hit enemies enters,
						// alternately from the top moving down and from the bottom moving up.
						if(enemy_count > 30) {
							enemy_count = emyct;
							
							for(i = 0;i < 5;i++) {
								if((eno = get_eno(enemy_stat)) >= 0) {
									enemy_pat[eno] = 3;
									enemy_stat[eno] = 2;
									// enemy_count2 toggles between 0 and 1 after each row, giving
									// the alternation.
									if(enemy_count2 > 0) {
										enemy_x[eno] = (i * 33 + 16) * 2;
										enemy_iy[eno] = 4;
										enemy_y[eno] = -32;
										enemy_rot[eno] = 0;
									} else {
										enemy_x[eno] = (i * 33 + 32) * 2;
										enemy_iy[eno] = -4;
										enemy_y[eno] = 480;
										enemy_rot[eno] = 180;
									}
									
									if(gamemode == 2) {
										enemy_tc_max[eno] = 2;
										enemy_tc_h[eno] = 1;
									} else {
										enemy_tc_max[eno] = 20;
										enemy_tc_h[eno] = 1;
									}
									enemy_tc[eno] = 10;
								}
							}
							
							enemy_count2++;
							if(enemy_count2 > 1) {
								enemy_count2 = 0;
							}
						}
						break;
					case 4:
						enemy_count++;
						if(enemy_count > 10) {
							enemy_count = emyct;
							if((eno = get_eno(enemy_stat)) >= 0) {
								enemy_pat[eno] = 4;
								enemy_stat[eno] = 1;
								enemy_x[eno] = GetRandom(32, 328);
								enemy_y[eno] = -32;
								enemy_ix[eno] = enemy_x[eno];
								enemy_iy[eno] = GetRandom(0, 360);
								enemy_iz[eno] = 0;
								
								if(gamemode == 2) {
									enemy_tc_max[eno] = 2;
									enemy_tc_h[eno] = 1;
								} else {
									enemy_tc_max[eno] = 10;
									enemy_tc_h[eno] = 1;
								}
								enemy_tc[eno] = GetRandom(0, enemy_tc_max[eno]);
								enemy_rot[eno] = 0;
							}
						}
						break;
					case 5:
						enemy_count++;
						if(enemy_count > 10) {
							enemy_count = emyct;
							// A pair enters from both side edges at the same random height, moving
							// 16 pixels per frame toward the centre.
							j = GetRandom(0, 480);
							for(i = 0;i < 2;i++) {
								if((eno = get_eno(enemy_stat)) >= 0) {
									enemy_pat[eno] = 5;
									enemy_stat[eno] = 2;
									
									if(i == 0) {
										enemy_x[eno] = 0;
										enemy_y[eno] = j;
										enemy_ix[eno] = 8;
									} else {
										enemy_x[eno] = 360;
										enemy_y[eno] = j;
										enemy_ix[eno] = -8;
									}
									
									enemy_iy[eno] = 0;
									
									if(gamemode == 2) {
										enemy_tc_max[eno] = 2;
										enemy_tc_h[eno] = 1;
									} else {
										enemy_tc_max[eno] = 15;
										enemy_tc_h[eno] = 1;
									}
									enemy_tc[eno] = 10;
									enemy_rot[eno] = 0;
								}
							}
						}
						break;
					case 6:
						enemy_count++;
						if(enemy_count > 10) {
							enemy_count = emyct;
							if ((eno = get_eno(enemy_stat)) >= 0) {
								enemy_pat[eno] = 6;
								enemy_stat[eno] = 1;
								enemy_x[eno] = GetRandom(32, 328);
								enemy_y[eno] = -32;
								enemy_tc_max[eno] = 15;
								enemy_tc_h[eno] = -1;
								enemy_tc[eno] = 10;
								enemy_rot[eno] = 0;
							}
						}
						break;
					case 7:
						enemy_count++;
						
						// Fires only when the counter equals 5; since enemy_count is reset only at
						// a stage change, this ring spawns once per stage.
						if(enemy_count == 5) {
							i = 10;
							
							for(j = 0;j < i;j++) {
								if((eno = get_eno(enemy_stat)) >= 0) {
									enemy_pat[eno] = 7;
									enemy_stat[eno] = 3;
									enemy_ix[eno] = j * 360 / i;
									enemy_iy[eno] = 120;
									// Ten 3-hit enemies on a circle of radius 240 around (180,
									// 240), at 36 degree steps.
									enemy_x[eno] = (getcos(enemy_ix[eno]) * enemy_iy[eno] * 2 >> 13) + 180;
									enemy_y[eno] = (getsin(enemy_ix[eno]) * enemy_iy[eno] * 2 >> 13) + 240;
									
									if(gamemode == 2) {
										enemy_tc_max[eno] = 2;
										enemy_tc_h[eno] = 1;
									} else {
										enemy_tc_max[eno] = 20;
										enemy_tc_h[eno] = 1;
									}
									enemy_tc[eno] = 5;
									enemy_rot[eno] = 0;
								}
							}
						}
						break;
					case 8:
						enemy_count++;
						if(enemy_count > 10) {
							enemy_count = emyct;
	
							if((eno = get_eno(enemy_stat)) >= 0) {
								enemy_pat[eno] = 8;
								enemy_stat[eno] = 1;
								enemy_x[eno] = GetRandom(32, 328);
								// Rises from the bottom edge and fires a spiral instead of aiming.
								enemy_y[eno] = 480;
								enemy_ix[eno] = GetRandom(0, 360);
								
								if(gamemode == 2) {
									enemy_tc_max[eno] = 1;
									enemy_tc_h[eno] = 1;
								} else {
									enemy_tc_max[eno] = 2;
									enemy_tc_h[eno] = 1;
								}
								enemy_tc[eno] = 1;
								enemy_rot[eno] = 180;
							}
						}
						break;
					case 9:
						enemy_count++;
						if(enemy_count > 2) {
							enemy_count = emyct;
							
							if((eno = get_eno(enemy_stat)) >= 0) {
								enemy_pat[eno] = 9;
								enemy_stat[eno] = 2;
								enemy_x[eno] = GetRandom(32, 328);
								enemy_y[eno] = -32;
								// Drops 32 pixels per frame with a random sideways drift of up to
								// 16 pixels per frame.
								enemy_ix[eno] = GetRandom(-8, 8);
								
								if(gamemode == 2) {
									enemy_tc_max[eno] = 2;
									enemy_tc_h[eno] = 1;
								} else {
									enemy_tc_max[eno] = 14;
									enemy_tc_h[eno] = 1;
								}
								enemy_tc[eno] = 1;
								enemy_rot[eno] = 0;
							}
						}
						break;
					default:
						enemy_count++;
						if(enemy_count > 10) {
							enemy_count = emyct;
	
							if((eno = get_eno(enemy_stat)) >= 0) {
								enemy_pat[eno] = 0;
								enemy_stat[eno] = 1;
								enemy_x[eno] = GetRandom(32, 328);
								enemy_y[eno] = -32;
								
								if(gamemode == 2) {
									enemy_tc_max[eno] = 3;
									enemy_tc_h[eno] = 1;
								} else {
									// Default pattern enemies take 1 hit and fire 3 frames in
									// every 26.
									enemy_tc_max[eno] = 25;
									enemy_tc_h[eno] = 3;
								}
								enemy_tc[eno] = GetRandom(0, enemy_tc_max[eno]);
								enemy_rot[eno] = 0;
							}
						}
					}
				}
	
				for (i = 0; i < 50; i++) {
					if (enemy_stat[i] > 0) {
						boolean es = false;
						// Enemies within 100 pixels of the ship vertically hold their fire.
						if (Absolute(sy - enemy_y[i]) < 100) {
							es = true;
						}

						// Counts max, max - 1 and so on to 0, then -1 reloads max, so the cycle is
						// max + 1 frames, and the enemy fires while the count is below enemy_tc_h.
						enemy_tc[i]--;
						if (enemy_tc[i] < 0) {
							enemy_tc[i] = enemy_tc_max[i];
						}

						switch (enemy_pat[i]) {
						case 1:
							// Falls 12 per frame and weaves 64 pixels either side of its spawn x
							// as its phase grows 8 degrees per frame.
							enemy_y[i] += 12;
							if (enemy_y[i] > 480) {
								enemy_stat[i] = 0;
							}
	
							enemy_iy[i] += 8;
							enemy_x[i] = enemy_ix[i] + (getsin(enemy_iy[i]) * 64 >> 13);
	
							if (enemy_tc[i] < enemy_tc_h[i]) {
								if (!es) {
									if (CheckState(tama_stat, TAMA_MAX)) {
										tama_count = cscount;
										tama_stat[tama_count] = 1;
										tama_x[tama_count] = enemy_x[i] << 13;
										tama_y[tama_count] = enemy_y[i] << 13;
	
										// Direction to the ship as a vector scaled to 8192: for
										// the ship 30 right and 40 below, l is 50, giving 4915 and
										// 6553. l is raised to 1 so an enemy on the ship cannot
										// divide by zero.
										l = (int)Math.sqrt(
												(sx - enemy_x[i]) * (sx - enemy_x[i]) +
												(sy - enemy_y[i]) * (sy - enemy_y[i]));
	
										if (l == 0) {
											l = 1;
										}
										tama_ix[tama_count] = (((sx - enemy_x[i]) << 13) / l);
										tama_iy[tama_count] = (((sy - enemy_y[i]) << 13) / l);
										// Speed 3 in 8192 units, which the bullet update turns
										// into 6 pixels per frame plus 2 per Speed level.
										tama_sp[tama_count] = 3 * (8192);
										tama_type[tama_count] = 0;
									}
									tama_count++;
									if (tama_count >= TAMA_MAX) {
										tama_count = 0;
									}
								}
							}
							break;
	
						case 2:
							enemy_y[i] += 12;
							if (enemy_y[i] > 480) enemy_stat[i] = 0;
	
							if (enemy_tc[i] < enemy_tc_h[i]) {
								if (!es) {
									if (CheckState(tama_stat, TAMA_MAX)) {
										tama_count = cscount;
										tama_stat[tama_count] = 1;
	
										tama_x[tama_count] = enemy_x[i] << 13;
										tama_y[tama_count] = enemy_y[i] << 13;
	
										l = (int)Math.sqrt(
												(sx - enemy_x[i]) * (sx - enemy_x[i]) +
												(sy - enemy_y[i]) * (sy - enemy_y[i]));
	
										if (l == 0) {
											l = 1;
										}
										tama_ix[tama_count] = (((sx - enemy_x[i]) << 13) / l);
										tama_iy[tama_count] = (((sy - enemy_y[i]) << 13) / l);
										// Type 1 bullets start at rest and accelerate 1000 per
										// frame up to 8 units.
										tama_sp[tama_count] = 0;
										tama_type[tama_count] = 1;
									}
								}
							}
							break;
	
						case 3:
							enemy_y[i] += enemy_iy[i] * 2;
	
							if (enemy_y[i] < -32 || enemy_y[i] > 480) {
								enemy_stat[i] = 0;
							}
	
							if ((enemy_tc[i] < enemy_tc_h[i])) {
								if (!es && CheckState(tama_stat, TAMA_MAX)) {
									tama_count = cscount;
									tama_stat[tama_count] = 1;
	
									tama_x[tama_count] = enemy_x[i] << 13;
									tama_y[tama_count] = enemy_y[i] << 13;
	
									l = (int)Math.sqrt(
											(sx - enemy_x[i]) * (sx - enemy_x[i]) +
											(sy - enemy_y[i]) * (sy - enemy_y[i]));
	
									if (l == 0) {
										l = 1;
									}
	
									tama_ix[tama_count] = (((sx - enemy_x[i]) << 13) / l);
									tama_iy[tama_count] = (((sy - enemy_y[i]) << 13) / l);
									tama_sp[tama_count] = 0;
									tama_type[tama_count] = 1;
								}
							}
							break;
	
						case 4:
							// Rises from the top to y 460 and back as iz goes 0 to 180 by 2, and
							// is removed after 91 frames.
							enemy_y[i] = (getsin(enemy_iz[i]) * 460 >> 13);
	
							enemy_iz[i] += 2;
							if (enemy_iz[i] > 180) {
								enemy_stat[i] = 0;
							}
	
							enemy_iy[i] += 8;
							enemy_x[i] = enemy_ix[i] + (getsin(enemy_iy[i]) * 16 >> 13);
	
							if ((enemy_tc[i] < enemy_tc_h[i])) {
								if (!es && CheckState(tama_stat, TAMA_MAX)) {
									tama_count = cscount;
									tama_stat[tama_count] = 1;
	
									tama_x[tama_count] = enemy_x[i] << 13;
									tama_y[tama_count] = enemy_y[i] << 13;
	
									l = (int)Math.sqrt(
											(sx - enemy_x[i]) * (sx - enemy_x[i]) +
											(sy - enemy_y[i]) * (sy - enemy_y[i]));
	
									if (l == 0) {
										l = 1;
									}
	
									tama_ix[tama_count] = (((sx - enemy_x[i]) << 13) / l);
									tama_iy[tama_count] = (((sy - enemy_y[i]) << 13) / l);
									tama_sp[tama_count] = 4 * (8192);
									tama_type[tama_count] = 0;
								}
							}
	
							break;
	
						case 5:
							enemy_x[i] += enemy_ix[i] * 2;
							enemy_y[i] += enemy_iy[i] * 2;
	
							// Side pattern enemies turn straight down at 16 pixels per frame once
							// within 32 of x 180.
							if (Absolute(180 - enemy_x[i]) < 32) {
								enemy_ix[i] = 0;
								enemy_iy[i] = 8;
							}
	
							if (enemy_y[i] < -32 || enemy_y[i] > 480) {
								enemy_stat[i] = 0;
							}
	
							if ((enemy_tc[i] < enemy_tc_h[i])) {
								if (!es && CheckState(tama_stat, TAMA_MAX)) {
									tama_count = cscount;
									tama_stat[tama_count] = 1;
	
									tama_x[tama_count] = enemy_x[i] << 13;
									tama_y[tama_count] = enemy_y[i] << 13;
	
									l = (int)Math.sqrt(
											(sx - enemy_x[i]) * (sx - enemy_x[i]) +
											(sy - enemy_y[i]) * (sy - enemy_y[i]));
	
									if (l == 0) {
										l = 1;
									}
	
									tama_ix[tama_count] = (((sx - enemy_x[i]) << 13) / l);
									tama_iy[tama_count] = (((sy - enemy_y[i]) << 13) / l);
									tama_sp[tama_count] = 4 * (8192);
									tama_type[tama_count] = 0;
								}
							}
							break;
	
						// Fires nothing while alive; see the ring released when it dies.
						case 6:
							enemy_y[i] += 12;
							if (enemy_y[i] > 480) enemy_stat[i] = 0;
							break;
	
						case 7:
							// Circles 8 degrees per frame while the radius shrinks from 240 to
							// 180, with y stretched by 1.2; these enemies leave only when
							// destroyed.
							enemy_ix[i] += 8;
							enemy_iy[i] = enemy_iy[i] - 1;
							if (enemy_iy[i] < 90) {
								enemy_iy[i] = 90;
							}
							enemy_x[i] = (getcos(enemy_ix[i]) * enemy_iy[i] * 2 >> 13) + 180;
							enemy_y[i] = (getsin(enemy_ix[i]) * enemy_iy[i] * 2 * 12 / 10 >> 13) + 240;
	
							if ((enemy_tc[i] < enemy_tc_h[i])) {
								if (!es && CheckState(tama_stat, TAMA_MAX)) {
									tama_count = cscount;
									tama_stat[tama_count] = 1;
	
									tama_x[tama_count] = enemy_x[i] << 13;
									tama_y[tama_count] = enemy_y[i] << 13;
	
									l = (int)Math.sqrt(
											(sx - enemy_x[i]) * (sx - enemy_x[i]) +
											(sy - enemy_y[i]) * (sy - enemy_y[i]));
	
									if (l == 0) {
										l = 1;
									}
	
									tama_ix[tama_count] = (((sx - enemy_x[i]) << 13) / l);
									tama_iy[tama_count] = (((sy - enemy_y[i]) << 13) / l);
									tama_sp[tama_count] = 0;
									tama_type[tama_count] = 1;
								}
							}
	
							enemy_rot[i] = enemy_ix[i] + 90;
	
							break;
	
						case 8:
							enemy_y[i] -= 12;
							if (enemy_y[i] < -32) enemy_stat[i] = 0;
	
							// Turns the spiral 16 degrees per shot.
							if((enemy_tc[i] < enemy_tc_h[i]) && !es) {
								enemy_ix[i] += 16;
								j = enemy_ix[i];
	
								if (CheckState(tama_stat, TAMA_MAX)) {
									tama_count = cscount;
									tama_stat[tama_count] = 1;
	
									tama_x[tama_count] = enemy_x[i] << 13;
									tama_y[tama_count] = enemy_y[i] << 13;
	
									// The trig values are already scaled to 8192, so they serve
									// directly as a direction vector.
									tama_ix[tama_count] = (getcos(j));
									tama_iy[tama_count] = (getsin(j));
									tama_sp[tama_count] = 4 * (8192);
									tama_type[tama_count] = 0;
								}
							}
	
							break;
	
						case 9:
							// enemy_ix is doubled, so drift is up to 16 pixels per frame.
							enemy_x[i] += enemy_ix[i] << 1;
							enemy_y[i] += 32;
	
							if (enemy_y[i] > 480) enemy_stat[i] = 0;
	
							if ((enemy_tc[i] < enemy_tc_h[i])) {
								if (!es && CheckState(tama_stat, TAMA_MAX)) {
									tama_count = cscount;
									tama_stat[tama_count] = 1;
	
									tama_x[tama_count] = enemy_x[i] << 13;
									tama_y[tama_count] = enemy_y[i] << 13;
	
									l = (int)Math.sqrt(
											(sx - enemy_x[i]) * (sx - enemy_x[i]) +
											(sy - enemy_y[i]) * (sy - enemy_y[i]));
	
									if (l == 0) {
										l = 1;
									}
	
									tama_ix[tama_count] = (((sx - enemy_x[i]) << 13) / l);
									tama_iy[tama_count] = (((sy - enemy_y[i]) << 13) / l);
									tama_sp[tama_count] = 4 * (8192);
									tama_type[tama_count] = 0;
								}
							}
	
							break;
	
						default:
							enemy_y[i] += 12;
							if (enemy_y[i] > 480) enemy_stat[i] = 0;
	
							if ((enemy_tc[i] < enemy_tc_h[i])) {
								if (!es && CheckState(tama_stat, TAMA_MAX)) {
									tama_count = cscount;
									tama_stat[tama_count] = 1;
	
									tama_x[tama_count] = enemy_x[i] << 13;
									tama_y[tama_count] = enemy_y[i] << 13;
	
									l = (int)Math.sqrt(
											(sx - enemy_x[i]) * (sx - enemy_x[i]) +
											(sy - enemy_y[i]) * (sy - enemy_y[i]));
	
									if (l == 0) {
										l = 1;
									}
	
									tama_ix[tama_count] = (((sx - enemy_x[i]) << 13) / l);
									tama_iy[tama_count] = (((sy - enemy_y[i]) << 13) / l);
									tama_sp[tama_count] = 3 * (8192);
									tama_type[tama_count] = 0;
								}
							}
							break;
						}
	
						// Hit box is 16 pixels either side horizontally, 40 when awakened, and 40
						// vertically.
						shotwidth = 16;
						
						if(awakenflg) {
							shotwidth = 40;
						}
						
						for (j = 0; j < 10; j++) {
							if (shot_stat[j] > 0) {
								if (Absolute(shot_x[j] - enemy_x[i]) < shotwidth &&
								Absolute(shot_y[j] - enemy_y[i]) < 40) {
									// Each shot takes one hit; awakened shots kill at once.
									enemy_stat[i]--;
	
									if(awakenflg) {
										enemy_stat[i] = 0;
									}
	
									shot_stat[j] = 0;
	
									if (enemy_stat[i] <= 0) {
										// A kill is worth the current getpsnum total: with 250
										// collected, each kill adds 250.
										score += getpsnum;
	
										if (score > COUNTER_STOP) {
											score = COUNTER_STOP;
										}
	
										if (getpsnum > 0) {
											ds_stat = 25;
											ds_num = getpsnum;
											ds_x = enemy_x[i];
											ds_y = enemy_y[i];
										}
	
										// 20 sparks and one flash per kill go into the spark ring
										// and may overwrite older ones.
										for (k = 0; k < 20; k++) {
											bm_stat[bm_count] = 1;
											bm_x[bm_count] = enemy_x[i];
											bm_y[bm_count] = enemy_y[i];
											bm_ix[bm_count] = bm_x[bm_count];
											bm_iy[bm_count] = bm_y[bm_count];
											bm_r[bm_count] = GetRandom(0, 360);
											bm_sp[bm_count] = GetRandom(8, 16) << 13;
											bm_count++;
											if (bm_count >= 50) bm_count = 0;
										}
										bm_stat[bm_count] = 2;
										bm_x[bm_count] = enemy_x[i];
										bm_y[bm_count] = enemy_y[i];
										bm_r[bm_count] = 1;
										bm_sp[bm_count] = 100;
										bm_count++;
										if (bm_count >= 50) bm_count = 0;
										BomSound();
	
										destroy_count++;
	
										// Pickup count uses bar_stat from the previous frame,
										// since it is reset only after this loop: modes 0 and 1
										// give four per slowed bullet within 1 to 50 (at least 25
										// awakened), mode 2 two per bullet (at least 50 awakened),
										// for example 5 bullets give 20.
										if (gamemode != 2) {
											o = bar_stat << 2;
											if (o < 1) o = 1;
											if (o > 50) o = 50;
											if(awakenflg && o < 25) {
												o = 25;
											}
										} else {
											o = bar_stat << 1;
											if (o < 1) o = 1;
											if(awakenflg && o < 50) {
												o = 50;
											}
										}
	
										// Pickups that find no free slot are skipped.
										for (k = 0; k < o; k++) {
											if (CheckState(ps_stat, PS_MAX)) {
												ps_count = cscount;
												ps_stat[ps_count] = 1;
												ps_x[ps_count] = enemy_x[i];
												ps_y[ps_count] = enemy_y[i];
												m = GetRandom(0, 360);
												n = GetRandom(4, 24);
												// Random direction at speed 4 to 24 pixels per
												// frame.
												ps_ix[ps_count] = getsin(m) * n >> 13;
												ps_iy[ps_count] = getcos(m) * n >> 13;
											}
										}
	
										// A pattern 6 enemy killed more than 100 pixels from the
										// ship vertically bursts into 16 bullets, or 32 directions
										// at two speeds in mode 2.
										if (enemy_pat[i] == 6) {
											if (Absolute(sy - enemy_y[i]) >= 100) {
												if (gamemode == 2) {
													for (j = 0; j < 32; j++) {
														if (CheckState(tama_stat, TAMA_MAX)) {
															tama_count = cscount;
															tama_stat[tama_count] = 1;
	
															tama_x[tama_count] = enemy_x[i] << 13;
															tama_y[tama_count] = enemy_y[i] << 13;
	
															// The angle uses integer division, so 32 steps give
															// 0, 11, 22 and so on.
															tama_ix[tama_count] = (getcos(j * 360 / 32));
															tama_iy[tama_count] = (getsin(j * 360 / 32));
															tama_sp[tama_count] = 6 * (8192);
															tama_type[tama_count] = 0;
														}
	
														if (CheckState(tama_stat, TAMA_MAX)) {
															tama_count = cscount;
															tama_stat[tama_count] = 1;
	
															tama_x[tama_count] = enemy_x[i] << 13;
															tama_y[tama_count] = enemy_y[i] << 13;
	
															tama_ix[tama_count] = (getcos(j * 360 / 32));
															tama_iy[tama_count] = (getsin(j * 360 / 32));
															tama_sp[tama_count] = 4 * (8192);
															tama_type[tama_count] = 0;
														}
													}
												} else {
													for (j = 0; j < 16; j++) {
														if (CheckState(tama_stat, TAMA_MAX)) {
															tama_count = cscount;
															tama_stat[tama_count] = 1;
	
															tama_x[tama_count] = enemy_x[i] << 13;
															tama_y[tama_count] = enemy_y[i] << 13;
	
															tama_ix[tama_count] = (getcos(j * 360 / 16));
															tama_iy[tama_count] = (getsin(j * 360 / 16));
															tama_sp[tama_count] = 6 * (8192);
															tama_type[tama_count] = 0;
														}
													}
												}
	
											}
										}
									} else {
										// A hit that does not kill throws two sparks.
										for (k = 0; k < 2; k++) {
											bm_stat[bm_count] = 1;
											bm_x[bm_count] = enemy_x[i];
											bm_y[bm_count] = enemy_y[i];
											bm_ix[bm_count] = bm_x[bm_count];
											bm_iy[bm_count] = bm_y[bm_count];
											bm_r[bm_count] = GetRandom(0, 360);
											bm_sp[bm_count] = GetRandom(8, 16) << 13;
											bm_count++;
											if (bm_count >= 50) bm_count = 0;
										}
									}
								}
							}
						}
						// Every live enemy bends the grid each frame.
						Gravity(enemy_x[i], enemy_y[i]);
					}
				}
	
				for (i = 0; i < 50; i++) {
					// Stores the previous position for the trail, then moves by sp / 4096 pixels:
					// 16 << 13 gives 32 pixels per frame, plus the scroll drift.
					if (bm_stat[i] == 1) {
						bm_ix[i] = bm_x[i];
						bm_iy[i] = bm_y[i];
						bm_x[i] += ((getcos(bm_r[i]) * bm_sp[i]) >> 13) >> 12;
						bm_y[i] += ((getsin(bm_r[i]) * bm_sp[i]) >> 13) >> 12;
	
						bm_y[i] += scrspeed << 1;
	
						// Loses 10 percent per frame and dies at 20000 or less, about 5 pixels per
						// frame.
						bm_sp[i] -= bm_sp[i] / 10;
						if (bm_sp[i] <= 20000) {
							bm_stat[i] = 0;
						}
	
						bm_r[i] += 4;
					} else if (bm_stat[i] == 2) {
						bm_r[i] += 30;
						if (bm_r[i] > 255) {
							bm_stat[i] = 0;
						}
					}
				}
	
				// Recounted in the bullet loop below.
				bar_stat = 0;
	
				for (i = 0; i < TAMA_MAX; i++) {
					if (tama_stat[i] != 0) {
						// Type 1 accelerates until 8 units.
						if (tama_type[i] == 1) {
							tama_sp[i] += 1000;
							if (tama_sp[i] > 8 * (8192)) {
								tama_sp[i] = 8 * (8192);
							}
						}
	
						oldx_tm = tama_x[i] >> 13;
						oldy_tm = tama_y[i] >> 13;
	
						m = ((tama_x[i] >> 13) - sx);
						n = ((tama_y[i] >> 13) - sy);
						k = (int)Math.sqrt(m * m + n * n);
						// A full gauge creates a 120 pixel zone around the active ship: bullets in
						// it are slowed, or turned into homing pickups when awakened.
						if (shipin < 70 && !OverFlg && PowerGauge >= 100 && k < 120) {
	
							// The new pickup starts already homing at speed 24.
							if(awakenflg) {
								if (CheckState(ps_stat, PS_MAX)) {
									ps_count = cscount;
									ps_stat[ps_count] = 24;
									ps_x[ps_count] = tama_x[i] >> 13;
									ps_y[ps_count] = tama_y[i] >> 13;
									ps_ix[ps_count] = 0;
									ps_iy[ps_count] = 0;
								}
								tama_stat[i] = 0;
							} else {
								// Slowed bullets move at a quarter of normal speed, an eighth in
								// mode 2.
								if(gamemode != 2) {
									tama_x[i] += (((tama_ix[i] * (tama_sp[i] + (Speed << 13))) >> 12) >> 2);
									tama_y[i] += (((tama_iy[i] * (tama_sp[i] + (Speed << 13))) >> 12) >> 2);
								} else {
									tama_x[i] += (((tama_ix[i] * (tama_sp[i] + (Speed << 13))) >> 12) >> 3);
									tama_y[i] += (((tama_iy[i] * (tama_sp[i] + (Speed << 13))) >> 12) >> 3);
								}
								tama_rot[i] += 8;
								tama_in[i] = 1;
							}
	
	
	
							bar_stat++;
							if (bar_stat > maxbar_stat) {
								maxbar_stat = bar_stat;
							}
						} else {
							// Step per frame is direction times (sp + Speed * 8192) >> 12, so 2 *
							// (sp / 8192 + Speed) pixels along the direction.
							tama_x[i] += (((tama_ix[i] * (tama_sp[i] + (Speed << 13))) >> 12));
							tama_y[i] += (((tama_iy[i] * (tama_sp[i] + (Speed << 13))) >> 12));
							tama_in[i] = 0;
						}
	
						x = (tama_x[i] >> 13);
						y = (tama_y[i] >> 13);
						
						// Bullets leaving -16 to 360 horizontally or -16 to 480 vertically are
						// freed.
						if (x < -16 || x > 360 || y < -16 || y > 480) {
							tama_stat[i] = 0;
						}
	
						tama_rot[i] += 8;
						if(tama_rot[i] >= 360) {
							tama_rot[i] -= 360;
						}
	
						if (muteki <= 0) {
							if(!DebugMode) {
								// Swept test both ways with radius 3: the ship's path against the
								// bullet's new point and the bullet's path against the ship's new
								// point, so fast objects cannot pass through each other.
								if (!PowerBom && !OverFlg &&
								(CheckCross(oldx, oldy, sx, sy, x, y, 3) ||
								CheckCross(oldx_tm, oldy_tm, x, y, sx, sy, 3))) {
									fadecl = 120;
	
	
									zanki--;
									if (zanki < 0) {
										if (!OverFlg) {
											StopBGM();
										}
										OverFlg = true;
										state = 1;
									} else {
										// Both timers start at 105 so invulnerability ends as the
										// ship finishes its flickering re-entry.
										muteki = 105;
										shipin = muteki;
										// Speed falls back to its stage value, dropping the
										// increases from timer_count.
										Speed = Stage / 10;
										if (gamemode == 2) {
											Speed = ((Stage / 2) + 50) / 10;
										}
										Speed -= Speed2;
										if (Speed < 0) Speed = 0;
									}
									
									awakenflg = false;
	
									
									// 50 sparks and one flash at the ship.
									for(k = 0;k < 50;k++) {
										bm_stat[bm_count] = 1;
										bm_x[bm_count] = sx;
										bm_y[bm_count] = sy;
										bm_ix[bm_count] = bm_x[bm_count];
										bm_iy[bm_count] = bm_y[bm_count];
										bm_r[bm_count] = GetRandom(0, 360);
										bm_sp[bm_count] = GetRandom(8, 24) << 13;
										bm_count++;
										if (bm_count >= 50) bm_count = 0;
									}
									bm_stat[bm_count] = 2;
									bm_x[bm_count] = sx;
									bm_y[bm_count] = sy;
									bm_r[bm_count] = 1;
									bm_sp[bm_count] = 100;
									bm_count++;
									if (bm_count >= 50) bm_count = 0;
	
									BomSound();
	
									if (gamemode == 1) {
										destroy_count2 = 10;
	
	
									}
									VibOn(5);
								}
							}
						}
					}
				}
	
				// Time mode clock runs only during play and stops while awakened, where it refills
				// instead.
				if (state == 0 && gamemode == 1) {
					if(!awakenflg) {
						etime -= 33;
						
						if(etime < 0) {
							etime = 0;
						}
						// Below 10 seconds etime2 is under 20, and odd values make a tick and a
						// short vibration once per second.
						if(etime / 500 < etime2) {
							etime2 = etime / 500;
							
							if(etime2 < 20) {
								if(etime2 % 2 != 0) {
									PlaySound(6, false);
									VibOn(1);
								}
							}
						}
					} else {
						// Refills 33 per frame up to 60000, and etime2 is raised to match so later
						// ticks fall on the right half seconds.
						etime += 33;
						if(etime > 60000) {
							etime = 60000;
						}
						if(etime / 500 > etime2) {
							etime2 = etime / 500;
						}
					}
	
					// Running out ends the run like a final hit, with overstat 1 selecting the
					// other message.
					if (etime <= 0) {
						fadecl = 120;
						StopBGM();
						OverFlg = true;
						
						awakenflg = false;
	
	
						for(k = 0;k < 50;k++) {
							bm_stat[bm_count] = 1;
							bm_x[bm_count] = sx;
							bm_y[bm_count] = sy;
							bm_ix[bm_count] = bm_x[bm_count];
							bm_iy[bm_count] = bm_y[bm_count];
							bm_r[bm_count] = GetRandom(0, 360);
							bm_sp[bm_count] = GetRandom(8, 24) << 13;
							bm_count++;
							if (bm_count >= 50) bm_count = 0;
						}
						bm_stat[bm_count] = 2;
						bm_x[bm_count] = sx;
						bm_y[bm_count] = sy;
						bm_r[bm_count] = 1;
						bm_sp[bm_count] = 100;
						bm_count++;
						if (bm_count >= 50) bm_count = 0;
	
						BomSound();
	
						overstat = 1;
						state = 1;
						
						VibOn(5);
					}
				}
	

				// The stage advances only while the run is alive.
				if (destroy_count >= destroy_count2) {
					if (!OverFlg) {
						destroy_count = 0;
						Stage++;
						// Stage is capped at 999.
						if (Stage > 999) {
							Stage = 999;
						}

						stgpat++;
						if(stgpat > 9) {
							stgpat = 0;
						}

						Speed = Stage / 10;
						if (gamemode == 2) {
							Speed = ((Stage / 2) + 50) / 10;
						}

						Speed -= Speed2;
						if (Speed < 0) Speed = 0;

						stgct = 0;
						PlaySound(5, false);

						// Modes 0 and 2 change track at Stages 10, 20 and 50, and only while
						// nowtrack is 2 or less, so after tier 6 the music stays.
						if(gamemode != 1) {
							if(nowtrack <= 2) {
								i = Stage / 10;
								if(Stage < 50) {
									if(i > 2) {
										i = 2;
									}
								} else {
									if(i > 2) {
										i = 6;
									}
								}
								if(nowtrack != i) {
									StopBGM();
									PlayBGM(1, i);
									nowtrack = i;
									if(i == 0) {
										bpm = _MUSICBPM / 4;
									} else if(i == 1) {
										bpm = _MUSICBPM / 8;
									} else if(i == 2) {
										bpm = _MUSICBPM / 16;
									} else {
										bpm = _MUSICBPM / 32;
									}
								}
							}

						} else {
							// Mode 1 changes track only at exact stages and only from the expected
							// previous track.
							if(Stage == 10 && nowtrack == 0) {
								PlayBGM(1, 1);
								nowtrack = 1;
								bpm = _MUSICBPM / 8;
							} else if(Stage == 20 && nowtrack == 1) {
								PlayBGM(1, 2);
								nowtrack = 2;
								bpm = _MUSICBPM / 16;
							} else if(Stage == 50 && nowtrack == 2) {
								PlayBGM(1, 3);
								nowtrack = 6;
								bpm = _MUSICBPM / 32;
							}

							destroy_count2--;
							if (destroy_count2 < 5) {
								destroy_count2 = 5;
							}
						}

						// Every tenth stage flashes the screen at half strength.
						if (Stage % 10 == 0) {
							fade = 128;
						}

						timer_count = 0;
						enemy_count = 0;
					}
				}

				// Drains 0.5 + Stage / 50 per frame (1.5 + Stage / 50 in mode 2): at Stage 25 in
				// mode 0 that is 1 per frame, so 100 frames.
				if(awakenflg) {
					if(gamemode != 2) {
						awakepow -= 0.50f + Stage / 50.0f;
					} else {
						awakepow -= 1.50f + Stage / 50.0f;
					}
					
					if(awakepow <= 0f) {
						awakepow = 0f;
						awakenflg = false;
					}
				}

				// Velocity is applied first, then the state decides the next velocity.
				for (i = 0; i < PS_MAX; i++) {
					if (ps_stat[i] != 0) {
						ps_x[i] += ps_ix[i];
						ps_y[i] += ps_iy[i];

						switch (ps_stat[i]) {
						// Integer decay of a quarter per frame: 24, 18, 14, 11, 9, 7, 6, 5, 4, 3,
						// and falling starts once both parts are under 4.
						case 1:
							ps_ix[i] -= ps_ix[i] / 4;

							ps_iy[i] -= ps_iy[i] / 4;

							if(Absolute(ps_ix[i]) < 4 && Absolute(ps_iy[i]) < 4) {
								ps_ix[i] = 0;
								ps_iy[i] = 0;
								ps_stat[i] = 2;
							}
							break;

						case 2:
							// Falls with gravity 2 up to 16 pixels per frame and homes once within
							// 120 of the ship, unless the run is lost.
							if (ps_iy[i] < 16) {
								ps_iy[i] += 2;
							}

							if (ps_y[i] > 480) ps_stat[i] = 0;

							m = (sx - ps_x[i]);
							n = (sy - ps_y[i]);
							if (!OverFlg && (int)Math.sqrt(m * m + n * n) < 120) {
								ps_stat[i] = 24;
							}
							break;

						default:
							m = (sx - ps_x[i]);
							n = (sy - ps_y[i]);

							// Collected when the distance is within the current speed, so it
							// cannot overshoot; otherwise it heads for the ship at that speed,
							// which grows by 2 per frame.
							if ((int)Math.sqrt(m * m + n * n) <= ps_stat[i]) {
								ps_stat[i] = 0;

								getpsnum++;
								
								if(awakenflg) {
									getpsnum++;
								}
								
								if(!awakenflg && !OverFlg) {
									// Each pickup adds 0.2, so 500 pickups fill the meter from
									// empty; awakened pickups count double and do not add.
									awakepow += 0.20f;
	
									if(awakepow >= 100f) {
										awakepow = 100f;
										awakenflg = true;
										awakennum++;
										
										PlaySound(4, false);
									}
								}
							} else {
								fi = (float)Math.atan2(n, m);

								ps_ix[i] = (int)(Math.cos(fi) * ps_stat[i]);
								ps_iy[i] = (int)(Math.sin(fi) * ps_stat[i]);
								ps_stat[i] += 2;
							}
							break;
						}
					}
				}


				for (i = 0; i < 10; i++) {
					if (shot_stat[i] > 0) {
						shot_y[i] -= 40;

						if (shot_y[i] < -32) shot_stat[i] = 0;
					}
				}

				
				// Refills in 50 frames from empty.
				if (PowerGauge < 100) {
					if(!OverFlg) {
						PowerGauge += 2;
					}
				}

				// The ring lasts until PowerBomCt passes 120, 16 steps of 8.
				if (PowerBom) {
					PowerBomCt += 8;
					if (PowerBomCt > 120) {
						PowerBom = false;
					}
				}
			} else {
				// Any touch unpauses, and the touch that unpaused still counts for the frame.
				if(_touch2 || state != 0) {
					pauseflg = false;
					_shake = false;
				}
			}

			anim++;

			DrawStart();
			// The play field is drawn under the scaled projection; the borders at the end switch
			// back to scale 1.
			SetMagMode(scmag);
			
			// During the intro sttimer * 2 is subtracted, so the scroll starts near -70 and
			// reaches its normal value when sttimer hits 0; from Stage 50 the direction reverses.
			i = Stage / 5 + 1;
			if (i > 9) i = 9;
			i -= sttimer * 2;

			if(Stage < 50) {
				scrl_bg += i;
				scrl_bg2 += (i * 1.50f);
			} else {
				scrl_bg -= i;
				scrl_bg2 -= (i * 1.50f);
			}

			// Keeps both offsets in 0 to 479 in either direction.
			if (scrl_bg >= 480) {
				scrl_bg -= 480;
			}
			if (scrl_bg2 >= 480) {
				scrl_bg2 -= 480;
			}

			if (scrl_bg < 0) {
				scrl_bg += 480;
			}
			if (scrl_bg2 < 0) {
				scrl_bg2 += 480;
			}

			if (quality[0] == 0) {
				SetBlendMode(BLENDMODE_ALPHA);
				

				if(awakenflg && !pauseflg) {
					SetColor(0, 0, 0, 128);
				} else {
					SetColor(0, 0, 0);
				}
				FillRect(0, 0, 322, 482);

				SetColor(255, 255, 255);
				SetBlendMode(BLENDMODE_ADD);
			} else {
				if(awakenflg && !pauseflg) {
					SetBlendMode(BLENDMODE_ALPHA);
					SetAlpha(128);
					DrawImage(bgimg, 160.0f, scrl_bg + 240.0f);
					DrawImage(bgimg, 160.0f, scrl_bg - 240.0f);
					SetAlpha(255);
				} else {
					SetBlendMode(BLENDMODE_NORMAL);
					DrawImage(bgimg2, 160.0f, scrl_bg + 240.0f);
					DrawImage(bgimg2, 160.0f, scrl_bg - 240.0f);
				}

				SetBlendMode(BLENDMODE_ADD);
				DrawImage(bgimg2, 160.0f, 240.0f + scrl_bg2);
				DrawImage(bgimg2, 160.0f, -240.0f + scrl_bg2);
			}



			// The pulsing logo is hidden during the game-over message.
			if(state != 1) {
				rot1++;

				// Same phase formula as the title; the set 5 offset applies only from track tier
				// 2.
				pos = (GetPositionBGM() + 6000) % bpm * 2000 / bpm;

				if (optiondata[5] == 5) {
					if(nowtrack >= 2) {
						pos += 1500;
						pos %= 2000;
					}
				}

				// Two logos half a cycle apart, rotating opposite ways.
				i = 1000 + pos;
				while(i >= 3000) i -= 2000;
				SetRotate(rot1 / 2);
				SetAlpha(255 - (i - 1000) / 15);
				DrawImage(titleimg, 160.0f, 240.0f, i * 680 / 1000, i * 680 / 1000);

				i += 1000;
				while(i >= 3000) i -= 2000;
				SetRotate(-rot1 / 2);
				SetAlpha(255 - (i - 1000) / 15);
				DrawImage(titleimg, 160.0f, 240.0f, i * -680 / 1000, i * -680 / 1000);

				SetRotate(0.0f);

				SetAlpha(255);
			}


			// The grid scrolls at twice the background rate and wraps in both directions.
			i = Stage / 5 + 1;
			if (i > 9) i = 9;
			i -= sttimer * 2;

			scrl_line += i * 2;

			while(scrl_line < 0) {
				scrl_line += 24;
			}
			while(scrl_line >= LINE_WIDTH) {
				scrl_line -= LINE_WIDTH;
			}
			
			DrawBGLine();

			for (i = 0; i < PS_MAX; i++) {
				if (ps_stat[i] != 0) {
					if (awakenflg) {
						DrawImage(goldimg, hPos + ps_x[i], ps_y[i], 72.0f, 72.0f);
					} else {
						DrawImage(goldimg, hPos + ps_x[i], ps_y[i], 48.0f, 48.0f);
					}
				}
			}

			for (i = 0; i < 10; i++) {
				if (shot_stat[i] > 0) {
					DrawImage(shotimg, hPos + shot_x[i], shot_y[i], 32.0f, 48.0f);
				}
			}

			if (OverFlg) {
				if (over_count < 7) {
					i = over_count * 3;
				}
			} else {
				SetAlpha(128);
				DrawImage(ligimg, hPos +  sx, sy, 400.0f, 16.0f);
				DrawImage(ligimg, hPos + sx, sy, 16.0f, 400.0f);
				SetAlpha(255);

				// The ring grows 80 per frame to 256 while bullets are being slowed with a full
				// gauge, or while awakened, and shrinks otherwise.
				if (bar_stat != 0 && PowerGauge >= 100 || awakenflg) {
					bar_col += 80;
					if (bar_col > 256) {
						bar_col = 256;
					}
				} else {
					bar_col -= 80;
					if (bar_col < 0) {
						bar_col = 0;
					}
				}

				if (bar_col > 0) {
					DrawImage(barimg, hPos + sx, sy, bar_col, bar_col);
				}
	
				// During re-entry a ship with invulnerability left is skipped on odd frames,
				// giving the flicker.
				if(shipin > 0) {
					if(shipin < 70) {
						if(muteki <= 0 || anim % 2 == 0) {
							DrawImage(shipimg, hPos + sx, sy);
						}
					}
				}
				else {
					DrawImage(shipimg, hPos + sx, sy);
	
					if(awakenflg && quality[2] != 0) {
						SetAlpha(20);
	
						// Nine afterimages sized 64 + i * 40 * awakepow / 100, so they shrink as
						// the meter drains.
						for(i = 1;i < 10;i++) {
							m = (int)(64.0f + i * 40 * awakepow / 100f);
							
							DrawImage(shipimg, hPos + sx, sy, m, m);
						}
						
						SetAlpha(255);
					}
				}
			}

			for (i = 0; i < 50; i++) {
				if (enemy_stat[i] > 0) {
					SetRotate(enemy_rot[i]);
					DrawImage(enemyimg[enemy_pat[i] % 5], hPos + enemy_x[i], enemy_y[i]);
				}
			}
			
			SetRotate(0.0f);
			
			// Low detail draws only every other spark and no flashes or trails.
			if(quality[2] == 0) {
				SetColor(255, 255, 255);
				for (i = 0;i < BM_MAX;i += 2) {
					if (bm_stat[i] == 1) {
						// Alpha from speed: sp / 400 capped at 255, and the image is half that
						// size.
						j = bm_sp[i] / 400;
						if (j > 255) {
							j = 255;
						}
						
						if(j > 0) {
							SetAlpha(j);
							
							k = j >> 1;
							
							if(k > 0) {
								DrawImage(expimg, hPos + bm_x[i], bm_y[i], k, k);
							}
						}
					}
				}
			} else {
				for (i = 0; i < BM_MAX; i++) {
					if(bm_stat[i] == 2) {
						j = 255 - bm_r[i];

						if(j > 0) {
							SetAlpha(j);
							if(awakenflg) {
								DrawImage(ligimg, hPos + bm_x[i], bm_y[i], bm_r[i] << 3, bm_r[i] << 3);
							} else {
								DrawImage(ligimg, hPos + bm_x[i], bm_y[i], bm_r[i] << 2, bm_r[i] << 2);
							}
							DrawImage(barimg, hPos + bm_x[i], bm_y[i], bm_r[i] << 2, bm_r[i] << 2);
						}
					}
				}
	
				SetAlpha(255);
				SetColor(255, 255, 255);
				for (i = 0; i < BM_MAX; i++) {
					if (bm_stat[i] == 1) {
						SetAlpha(255);
						DrawLine(hPos + bm_x[i], bm_y[i], hPos + bm_ix[i], bm_iy[i]);
	
						j = bm_sp[i] / 400;
						if (j > 255)
						{
							j = 255;
						}
						if(j > 0) {
							SetAlpha(j);
							k = j >> 1;
							
							if(k > 0) {
								DrawImage(expimg, hPos + bm_x[i], bm_y[i], k, k);
							}
						}
					}
				}
			}
			
			SetAlpha(255);

			for (i = 0; i < TAMA_MAX; i++) {
				if (tama_stat[i] != 0) {
					SetRotate(tama_rot[i]);
					// Size grows with speed: 3 units at Speed 0 gives 6 + 32 = 38.
					j = (tama_sp[i] + (Speed << 13) >> 12) + 32;
					if (j < 32 ) j = 32;

					SetBlendMode(BLENDMODE_ALPHA);
					DrawImage(tamaimg, hPos + (tama_x[i] >> 13), tama_y[i] >> 13, j, j);
					SetBlendMode(BLENDMODE_ADD);
				}
			}

			SetRotate(0.0f);

			// Entry beam for shipin 89 to 70: the ship arcs 160 pixels up at shipin 80 and lands
			// as shipin reaches 70.
			if (!OverFlg && shipin > 0 && shipin >= 70 && shipin < 90) {
				i = (shipin - 70) * 24;
				if(i < 64) i = 64;
	
				j = (shipin - 70) * 100 / 20;
				SetColor(j * 32 / 100, j * 128 / 100, j * 128 / 100);
	
				// A column i / 4 wide and 640 tall, centred on the ship, brightening with the
				// countdown.
				FillRect(hPos + sx + (shipin - 70) * 2 - i / 8,
					(int)(sy - Math.sin((shipin - 70) * Math.PI / 20) * 160), i / 4, 640);
				SetColor(255, 255, 255);
	
				DrawImage(shipimg, hPos + sx + (shipin - 70) * 2, (int)(sy - Math.sin((shipin - 70) * Math.PI / 20) * 160), i, i);
			}

			if (fadecl <= 0) {
				fadecl = 0;
			}

			DrawImage(imgdata[10], 50.0f, 10.0f);
			// Eight fixed digits right-aligned at 240.
			DrawNum(score, 240, 10, 8);

			// The pop-up fades 10 alpha per frame.
			if (ds_stat > 0) {
				SetAlpha(ds_stat * 10);
				DrawNum2(ds_num, hPos + ds_x, ds_y);
				SetAlpha(255);
				ds_stat--;
			}

			if(awakenflg) {
				DrawImage(numimg[1], 258.0f, 440.0f, 130f, 40f);
				DrawImage(numimg[3], 180.0f, 440.0f, 44f, 40f);
			} else {
				DrawNum3_(bar_stat, 310, 450);
			}
			DrawNum3(getpsnum, 310, 470);
			if(awakenflg) {
				DrawNum3x((int)awakepow, 210, 44);
				DrawImage(numimg[0], 210 + 24, 44.0f, 28f, 40f);
				// Shows one decimal: 37.46 gives 374 % 10 = 4, drawn as 37.4.
				DrawNum3x((int)(awakepow * 10) % 10, 258, 44);
				DrawImage(numimg[2], 258 + 38, 44.0f, 56f, 40f);
			} else {
				DrawNum3((int)awakepow, 258, 40);
				DrawImage(numimg[0], 258 + 14, 40.0f);
				DrawNum3((int)(awakepow * 10) % 10, 286, 40);
				DrawImage(numimg[2], 286 + 20, 40.0f);
			}
			

			if(awakenflg) {
				SetColor(255, 255, 255);
				SetAlpha(30);
				FillRect(4, 24, 310, 4);
				SetAlpha(255);
				
				awakeanim++;
				if(awakeanim > 1) {
					awakeanim = 0;
					SetColor(255, 255, 255);
					SetAlpha(64);
				} else {
					SetColor(255, 255, 255);
					SetAlpha(128);
				}
				
				// Meter bar 310 pixels wide at 100.
				FillRect(4, 24, (int)(310 * awakepow / 100f), 4);
				SetAlpha(255);
			} else {
				SetColor(255, 255, 255);
				SetAlpha(60);
				FillRect(4, 24, 310, 4);
				SetAlpha(255);
				
				SetColor(64, 255, 255);
				FillRect(4, 24, (int)(310 * awakepow / 100f), 4);
				SetColor(255, 255, 255);
			}

			// One icon per remaining life; none once zanki is 0 or less.
			for (i = 0; i < zanki; i++) {
				DrawImage(shipimg, 14 + 22 * i, 464 + 4, 40.0f, 40.0f);
			}

			x = 2;
			y = 12;

			DrawImage(bombimg[0], 296.0f, 10.0f);
			// The bomb icon fades in as the gauge fills and blinks every other frame once full.
			if (PowerGauge < 100) {

				SetAlpha(255 * PowerGauge / 100);
				DrawImage(bombimg[1], 296.0f, 10.0f);
				SetAlpha(255);
			} else {
				PowerGaugeAnim++;
				if (PowerGaugeAnim > 1) {
					PowerGaugeAnim = 0;
				}

				if (PowerGaugeAnim == 0) {
					DrawImage(bombimg[1], 296.0f, 10.0f);
				}
			}

			// Five rings of growing size and alpha 51 to 255 expand with PowerBomCt.
			if (PowerBom)
			{
				for (i = 0; i < 5; i++) {
					x = (i + 1) * 255 / 5;
					SetAlpha(x);
					l = PowerBomCt * (i + 4) * 2;
					DrawImage(barimg, Pbx, Pby, l, l);
				}
				SetAlpha(255);
			}





			if(gamemode == 1) {
				i = etime;
				
				if(i > 60000) {
					i = 60000;
				}
				
				// Shown steadily above 10000; below that the i % 200 and i % 100 tests hide it on
				// some frames, so the clock flickers more as it runs out.
				if(i > 10000 || (i > 5000 && (i % 200) < 100) ||
					(i % 100) < 50) {
					if(!awakenflg) {
						DrawNum3x(i / 1000, 56, 44);
						DrawImage(numimg[0], 80.0f, 44.0f, 28f, 40f);
						// (i % 1000) / 10 is the two decimal digits: 61320 gives 32.
						DrawNumx((i % 1000) / 10, 140, 44, 2);
						DrawImage(numimg[4], 140 + 48f, 40.0f, 80f, 40f);
					} else {
						DrawNum3(i / 1000, 30, 40);
						DrawImage(numimg[0], 44.0f, 40.0f);
						DrawNum((i % 1000) / 10, 76, 40, 2);
						DrawImage(numimg[4], 76 + 26.0f, 38.0f);
					}
				}
			}

			// The stage banner shows for 40 frames after each stage change, with three digits from
			// Stage 100.
			if (sttimer <= 0) {
				if (stgct < 40) {
					stgct++;
					if (Stage >= 100) {
						DrawImage(imgdata[11], 130.0f, 240.0f);
						DrawNum(Stage, 236, 240, 3);
					} else {
						DrawImage(imgdata[11], 140.0f, 240.0f);
						DrawNum(Stage, 230, 240, 2);
					}
				}
			} else {
				// The mode banner zooms from 3 times at sttimer 35 to normal at 25.
				fi = 1 + (sttimer - 25) / 5f;

				if(fi < 1) {
					fi = 1;
				}

				DrawImage(optimg[5], 160.0f, 240.0f, 232 * fi, 24 * fi, 1, 1 + gamemode * 25, 232, 24);

				// Ghost copies spread (sttimer - 15) * 10 pixels with alpha (sttimer - 15) * 255 /
				// 20, ending at sttimer 15.
				i = ((sttimer - 15) * 255 / 20);
				if(i > 0) {
					j = ((sttimer - 15) * 10);
					SetAlpha(i);
					fi *= 2;
					DrawImage(optimg[5], 160 + j, 240.0f, 232 * fi, 24 * fi, 1, gamemode * 25 + 1, 232, 24);
					DrawImage(optimg[5], 160 - j, 240.0f, 232 * fi, 24 * fi, 1, gamemode * 25 + 1, 232, 24);
					SetAlpha(255);
				}
			}

			// Same zoom and ghosts for the game-over message, driven by counter from 0.
			if (state == 1) {
				fi = 1 + (10 - counter) / 5f;

				if(fi < 1) {
					fi = 1;
				}

				DrawImage(optimg[6], 160.0f, 240.0f, 180 * fi, 24 * fi, 1, 1 + overstat * 25, 180, 24);

				i = ((20 - counter) * 255 / 20);
				if(i > 0) {
					j = ((20 - counter) * 10);
					SetAlpha(i);
					fi *= 2;
					DrawImage(optimg[6], 160 + j, 240.0f, 180 * fi, 24 * fi, 1, overstat * 25 + 1, 180, 24);
					DrawImage(optimg[6], 160 - j, 240.0f, 180 * fi, 24 * fi, 1, overstat * 25 + 1, 180, 24);
					SetAlpha(255);
				}
			} else if(state == 3) {
				// Results: score, stage and pickup totals centred with DrawNumC, each rank
				// blinking 10 frames on and 10 off.
				DrawImage(optimg[5], 160.0f, 110.0f, 1, 1 + gamemode * 25, 232, 24);
				DrawImage(optimg[6], 160.0f, 130.0f, 1, 1 + 50, 180, 24);
				DrawImage(optimg[4], 160.0f, 120.0f, 320.0f, 60.0f, 0, 0, 5, 20);

				i = 180;

				DrawImage(imgdata[10], 160.0f, i);
				DrawNumC(score, 160, i + 20);
				
				if(anim % 20 < 10) {
					DrawRank(resultrank[0], 160, i + 40);
				}

				DrawImage(imgdata[11], 160.0f, i + 80);
				DrawNumC(Stage, 160, i + 100);
				
				if(anim % 20 < 10) {
					DrawRank(resultrank[1], 160, i + 120);
				}

				DrawImage(optimg[3], 160.0f, i + 160, 1, 287, 186, 23);
				DrawNumC(getpsnum, 160, i + 180);
				
				if(anim % 20 < 10) {
					DrawRank(resultrank[2], 160, i + 200);
				}

			}

			// Covers the area outside the scaled field: i is scmx rounded up to even and halved,
			// so scmx 48 gives 24-pixel side strips, plus a bottom strip scmy tall.
			if(scmag < 1f) {
				SetBlendMode(BLENDMODE_NORMAL);
				SetMagMode(1f);
				i = scmx;
				if(i % 2 == 1) i += 1;
				i /= 2;

				DrawImage(bgimg3, i / 2, 240.0f, 0, 0, i + 1, 480);

				DrawImage(bgimg3, 320 - i / 2, 240.0f, 320 - i - 1, 0, i + 1, 480);

				DrawImage(bgimg3, 160.0f, 480 - scmy / 2, 0, 480 - scmy, 320, scmy);

				
				SetBlendMode(BLENDMODE_ADD);

			}

			// Same white fade as the title, drawn after the borders so it covers the whole screen.
			if (fade > 0) {
				SetColor(255, 255, 255);
				SetAlpha(fade);
				FillRect(0, 0, 320, 480);
				SetAlpha(255);

				fade -= 15;
				if (fade < 0) {
					fade = 0;
				}
			}





			DrawEnd();
		} else {
			// Reached once over_count is 120 or more; runexec then runs TitleInit on the next
			// call.
			nowstate = GAME_TITLE;
		}
	}

	// quarter sine table in fixed point (1 << CSHIFT)
	int[] SIN_TBL = new int[91];

	/**
	 * The 13-bit shift matches the << 13 and >> 13 used for positions, speeds and trig products in
	 * GameExec, so CUNIT is 8192.
	 */
	final int CSHIFT = 13;
	final int CUNIT = (1 << CSHIFT);

	/**
	 * GameInit calls this, so the table is ready before any getsin call during play.
	 */
	void InitSin() {
		int i;

		for (i = 0; i <= 90; i++) {
			SIN_TBL[i] = (int)(Math.sin(Math.PI * i / 180) * CUNIT);
		}
	}

	/**
	 * Wraps the angle into 0 to 359, then mirrors the 0 to 90 table by quadrant: getsin(210) is
	 * -SIN_TBL[30], which is -4095 because the table truncates.
	 */
	int getsin(int angle) {
		int a;

		while(angle >= 360) angle -= 360;
		while(angle < 0) angle += 360;

		// The wrapping loops step by 360, so large angles such as ever-growing enemy phases cost
		// one step per turn.
		switch(angle / 90) {
		case 0:
			a = SIN_TBL[angle];
			break;
		case 1:
			a = SIN_TBL[180 - angle];
			break;
		case 2:
			a = -SIN_TBL[angle - 180];
			break;
		default:
			a = -SIN_TBL[360 - angle];
			break;
		}

		return a;
	}

	/**
	 * Cosine as sine shifted by 90 degrees, with the same wrapping.
	 */
	int getcos(int angle) {
		return getsin(angle + 90);
	}
}
