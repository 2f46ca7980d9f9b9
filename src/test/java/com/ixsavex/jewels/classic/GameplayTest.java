/*
 * Robolectric tests of play on GameView, driven through real touch and key events. Setup starts a
 * new game, waits for it to settle, zeroes both scores and lays a board with no line, so each test
 * decides which line forms. body is indexed [column][row]: tap turns i into x and j into y. Time
 * moves only when a test idles the main looper, through finishSwap or Host.settle.
 */
package com.ixsavex.jewels.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameplayTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private GameActivity game;
	private GameView view;

	@Before
	public void startOnAKnownBoard() {
		game = Host.newGame();
		view = (GameView) game.findViewById(R.id.game_view);
		Host.settle(view);
		view.gameScore = 0;
		view.curScore = 0;
		// No three alike in any row or column: neighbours differ by 1 across and by 2 down.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				view.body[i][j] = pattern(i, j);
			}
		}
	}

	private static int pattern(int i, int j) {
		// Values run from 1 to 8. Row 0 reads 1, 2, up to 8, and the cell below (0,0) holds 3.
		return (i + 2 * j) % 8 + 1;
	}

	private void tap(int i, int j) {
		// Taps land in the middle of a cell. The same caseWidth is used on both axes, so cells are
		// square.
		float x = view.beginDrawX + (i + 0.5f) * view.caseWidth;
		float y = view.beginDrawY + (j + 0.5f) * view.caseWidth;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private void key(int keyCode) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** Puts 1 at (0,0), (1,0) and (2,1): moving (2,1) up makes three in row 0. */
	private void prepareLineOfThree() {
		view.body[1][0] = 1;
		view.body[2][1] = 1;
	}

	private void finishSwap() {
		// This runs at most 50 steps of 20 ms, one second of looper time. It stops as soon as the
		// swap ends, so clearing may still be running, as the next test checks.
		for (int i = 0; i < 50 && view.isExchange; i++) {
			shadowMainLooper().idleFor(Duration.ofMillis(20));
		}
	}

	@Test
	public void aTappedSwapThatMakesALineClearsScoresAndRefills() throws Exception {
		prepareLineOfThree();
		tap(2, 1);
		tap(2, 0);
		finishSwap();
		// One line of three scores 10, and the cleared cells read 0 until the board refills.
		assertEquals(10, view.gameScore);
		assertEquals(0, view.body[0][0] + view.body[1][0] + view.body[2][0]);
		assertFalse(view.bomb.vector.isEmpty());
		assertTrue(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		SoundPool pool = Host.field(game, "mSoundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.move_ok));
		// 2 matches 10 of the 500 points a level needs (as the level test shows), counted in
		// hundredths.
		assertEquals(2, ((ProgressBar) game.findViewById(R.id.scorebar)).getProgress());
		// Neither a tap nor the centre key selects a cell while the line is still clearing.
		assertTrue(view.isClear);
		tap(4, 4);
		assertFalse(view.isSelected);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(view.isSelected);
		Host.settle(view);
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				assertTrue(view.body[i][j] >= 1 && view.body[i][j] <= 8);
			}
		}
	}

	@Test
	public void aFarTapStepsOneCellAndASwapWithoutALineGoesBack() {
		tap(0, 0);
		// A tap five cells away swaps the selected cell one step toward it, here diagonally to
		// (1,1), and the swap shows in body at once.
		tap(5, 5);
		assertEquals(pattern(1, 1), view.body[0][0]);
		assertEquals(pattern(0, 0), view.body[1][1]);
		Host.settle(view);
		// pattern(0,0) is 1 and pattern(1,1) is 4, so no line forms, and settling swaps them back
		// without any points.
		assertEquals(pattern(0, 0), view.body[0][0]);
		assertEquals(pattern(1, 1), view.body[1][1]);
		assertEquals(0, view.gameScore);
	}

	@Test
	public void tappingTheSelectedCellAgainDeselectsIt() {
		tap(3, 3);
		assertTrue(view.isSelected);
		tap(3, 3);
		assertFalse(view.isSelected);
		assertEquals(pattern(3, 3), view.body[3][3]);
	}

	@Test
	public void dPadCentreThenAnArrowAtOnceSwapsAndArrowsAloneOnlyMove() {
		// Centre selects the cursor cell (0,0), and the arrow swaps it at once with (1,0). The
		// cursor moves with the swap, so after the swap back the two downs take it from (1,0) to
		// (1,2) with nothing selected.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(pattern(1, 0), view.body[0][0]);
		assertEquals(pattern(0, 0), view.body[1][0]);
		Host.settle(view);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, view.currentX);
		assertEquals(2, view.currentY);
		assertFalse(view.isExchange);
		assertEquals(pattern(1, 1), view.body[1][1]);
	}

	@Test
	public void reachingTheLevelTargetRaisesTheLevel() throws Exception {
		int[] players = new int[1];
		// The listener is set after setup, so it counts only players made by the level-up, not the
		// game's first one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
		Object background = Host.field(view, "bmTop");
		// 495 plus the 10 of a line passes the 500 target, so the level goes to 2 and the 5 points
		// over it carry into curScore.
		view.curScore = 495;
		prepareLineOfThree();
		tap(2, 1);
		tap(2, 0);
		finishSwap();
		assertEquals(2, view.mBonus);
		assertEquals(5, view.curScore);
		assertNotSame(background, Host.field(view, "bmTop"));
		SoundPool pool = Host.field(game, "mSoundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.nextlevel));
		assertEquals(1, players[0]);
	}

	@Test
	public void pauseStopsTheLoopAndTheMusicAndResumeRestartsThem() throws Exception {
		// A separate activity is built so its controller can pause and resume it. The media
		// provider that Host.newGame set in setup still holds.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class,
				new Intent(context, GameActivity.class)).setup();
		GameActivity fresh = controller.get();
		GameView board = (GameView) fresh.findViewById(R.id.game_view);
		MediaPlayer music = Host.field(fresh, "mMusicMP");
		controller.pause();
		shadowMainLooper().idleFor(Duration.ofSeconds(3));
		// A new board starts empty and fills by falling, so while the game is paused the
		// bottom-left cell stays 0.
		assertEquals(0, board.body[0][7]);
		assertFalse(music.isPlaying());
		controller.resume();
		assertTrue(music.isPlaying());
		Host.settle(board);
		assertTrue(board.body[0][7] >= 1);
	}
}
