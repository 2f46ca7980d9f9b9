/*
 * Robolectric tests of the way in and out of the game through GMenu. The package's launch intent
 * must name GMenu, and New Game and Continue must start GameActivity with the right extras. The
 * three switches must be stored and obeyed, exitMain must return the score and level, and a saved
 * game must be restored. Each menu comes from launch, which goes through Host.start so media can
 * open.
 */
package com.ixsavex.jewels.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Vibrator;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private GMenu launch() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(GMenu.class.getName(), intent.getComponent().getClassName());
		return Host.start(GMenu.class, intent);
	}

	@Test
	public void newGameFromTheLauncherMenuFillsTheBoard() {
		GMenu menu = launch();
		menu.findViewById(R.id.new_game).performClick();
		// peek leaves the intent in place for Host.follow. New Game sends no gamePause extra at
		// all, not even false.
		assertFalse(shadowOf(menu).peekNextStartedActivity().hasExtra("gamePause"));
		GameActivity game = Host.follow(menu, GameActivity.class);
		GameView view = (GameView) game.findViewById(R.id.game_view);
		Host.settle(view);
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				assertTrue(view.body[i][j] >= 1 && view.body[i][j] <= 8);
			}
		}
	}

	@Test
	public void switchesOffAreStoredAndSilenceTheGame() throws Exception {
		GMenu menu = launch();
		// Each click turns a switch from its default on to off, and GMenu commits the change at
		// once.
		menu.findViewById(R.id.music).performClick();
		menu.findViewById(R.id.sound).performClick();
		menu.findViewById(R.id.vibrate).performClick();
		SharedPreferences prefs = context.getSharedPreferences(GMenu.PREFS_NAME, 0);
		assertFalse(prefs.getBoolean("isMusic", true));
		assertFalse(prefs.getBoolean("isSound", true));
		assertFalse(prefs.getBoolean("isVibrate", true));

		int[] players = new int[1];
		// Set after the menu starts, the listener counts only players the game makes; 0 means that
		// with music off none is created.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
		menu.findViewById(R.id.new_game).performClick();
		GameActivity game = Host.follow(menu, GameActivity.class);
		assertEquals(0, players[0]);
		game.playSP(game.mGameSound.ST_MOVE_OK);
		SoundPool pool = Host.field(game, "mSoundPool");
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.move_ok));
		game.playVibrate();
		assertFalse(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void exitShowsTheScoreAndLevelInTheMenu() {
		GameActivity game = Host.newGame();
		GameView view = (GameView) game.findViewById(R.id.game_view);
		view.gameScore = 1230;
		// mBonus is what the menu shows as the level.
		view.mBonus = 3;
		game.exitMain();
		assertTrue(game.isFinishing());
		GMenu menu = Host.follow(game, GMenu.class);
		String info = ((TextView) menu.findViewById(R.id.menu_info)).getText().toString();
		assertTrue(info, info.contains("1230") && info.contains("Level: 3"));
	}

	@Test
	public void continueRestoresTheSavedGame() {
		// Writes a saved game to the store that Continue reads: the pattern board, with cell (0,0)
		// set to 42, outside the 1 to 8 that filled cells hold.
		SharedPreferences.Editor saved = context.getSharedPreferences(GMenu.PREFS_NAME, 0).edit();
		saved.putInt("score", 700).putInt("curScore", 200).putInt("bonus", 2);
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				saved.putInt("body_" + i + "_" + j, (i + 2 * j) % 8 + 1);
			}
		}
		saved.putInt("body_0_0", 42).commit();

		GMenu menu = launch();
		menu.findViewById(R.id.continue_game).performClick();
		GameActivity game = Host.follow(menu, GameActivity.class);
		GameView view = (GameView) game.findViewById(R.id.game_view);
		assertEquals(700, view.gameScore);
		assertEquals(200, view.curScore);
		assertEquals(2, view.mBonus);
		// The out-of-range cell comes back as some value from 1 to 8, while every other cell keeps
		// its saved value.
		assertTrue(view.body[0][0] >= 1 && view.body[0][0] <= 8);
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (i + j > 0) {
					assertEquals((i + 2 * j) % 8 + 1, view.body[i][j]);
				}
			}
		}
	}

	@Test
	public void theAdAreaHoldsABannerAskedToLoad() {
		GameActivity game = Host.newGame();
		LinearLayout area = (LinearLayout) game.findViewById(R.id.adview);
		AdView ad = (AdView) area.getChildAt(0);
		// AdView keeps the request it was given and measures to 50 dp of height, so both checks
		// hold once the banner is laid out.
		assertNotNull(ad.request);
		assertTrue(ad.getHeight() > 0);
	}
}
