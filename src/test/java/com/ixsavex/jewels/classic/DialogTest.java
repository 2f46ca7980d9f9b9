/*
 * Robolectric tests of the dialogs GameActivity shows when Back is pressed. Each test reaches a
 * dialog through pressBack and click. On Exit Game, positive saves and neutral skips saving, and
 * both lead to Submit Score?; negative plays on. On Submit Score?, positive submits through
 * ScoreloopManager, neutral returns to the menu and negative shares a screenshot. Setup fixes the
 * score at 340, the level score at 40 and the level at 2, so saved preferences and menu extras can
 * be checked against those numbers.
 */
package com.ixsavex.jewels.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;

import com.scoreloop.android.coreui.ScoreloopManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private GameActivity game;
	private GameView view;

	@Before
	public void startAndPlayABit() {
		game = Host.newGame();
		view = (GameView) game.findViewById(R.id.game_view);
		Host.settle(view);
		view.gameScore = 340;
		view.curScore = 40;
		// mBonus is the level: the menu receives it as gameLevel.
		view.mBonus = 2;
	}

	@After
	public void resetScoreService() {
		// submittedScores and the failing flag are static in ScoreloopManager, so without this
		// reset one test's state would reach the next.
		ScoreloopManager.setFailing(false);
		ScoreloopManager.submittedScores.clear();
	}

	private AlertDialog pressBack() {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit Game", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private AlertDialog click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs what the click posted, such as ScoreloopManager's reply,
		// before the newest dialog is read. If the click opened no dialog, the same one comes
		// back.
		shadowMainLooper().idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private AlertDialog submitDialog() {
		return click(pressBack(), AlertDialog.BUTTON_NEUTRAL);
	}

	private void assertBackInTheMenu() {
		assertTrue(game.isFinishing());
		Intent menu = shadowOf(game).getNextStartedActivity();
		assertEquals(GMenu.class.getName(), menu.getComponent().getClassName());
		// gamePause true is what makes GMenu show the score and level.
		assertTrue(menu.getBooleanExtra("gamePause", false));
		assertEquals(340, menu.getIntExtra("gameScore", 0));
		assertEquals(2, menu.getIntExtra("gameLevel", 0));
	}

	@Test
	public void saveStoresTheGameThenOffersSubmission() {
		AlertDialog submit = click(pressBack(), AlertDialog.BUTTON_POSITIVE);
		SharedPreferences saved = context.getSharedPreferences(GMenu.PREFS_NAME, 0);
		assertEquals(340, saved.getInt("score", 0));
		assertEquals(40, saved.getInt("curScore", 0));
		assertEquals(2, saved.getInt("bonus", 0));
		// The board is stored cell by cell as body_i_j, for all 8 by 8 cells.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				assertEquals(view.body[i][j], saved.getInt("body_" + i + "_" + j, 0));
			}
		}
		assertEquals("Submit Score?", shadowOf(submit).getTitle().toString());
	}

	@Test
	public void discardOffersSubmissionWithoutSavingAndCancelPlaysOn() {
		AlertDialog submit = submitDialog();
		// Neutral on Exit Game leaves the store without a score key, so nothing was saved.
		assertFalse(context.getSharedPreferences(GMenu.PREFS_NAME, 0).contains("score"));
		assertTrue(shadowOf(submit).getMessage().toString().contains("(340)"));
		submit.dismiss();

		AlertDialog exit = pressBack();
		click(exit, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(exit.isShowing());
		assertFalse(game.isFinishing());
	}

	@Test
	public void yesSubmitsClosesTheWaitDialogAndGoesToTheMenu() throws Exception {
		click(submitDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, ScoreloopManager.submittedScores.size());
		assertEquals(340, (int) ScoreloopManager.submittedScores.get(0));
		// waitDlg is private, so it is read by reflection. It is closed once the reply posted on
		// the main looper has run.
		ProgressDialog wait = Host.field(game, "waitDlg");
		assertFalse(wait.isShowing());
		assertBackInTheMenu();
	}

	@Test
	public void aFailedSubmissionClosesTheWaitDialogAndOffersARetry() throws Exception {
		// ScoreloopManager reads the flag when submitScore is called, so it must be set before the
		// click.
		ScoreloopManager.setFailing(true);
		AlertDialog retry = click(submitDialog(), AlertDialog.BUTTON_POSITIVE);
		ProgressDialog wait = Host.field(game, "waitDlg");
		assertFalse(wait.isShowing());
		assertTrue(retry.isShowing());
		assertTrue(shadowOf(retry).getMessage().toString().startsWith("Network error"));
		assertFalse(game.isFinishing());
	}

	@Test
	public void noGoesToTheMenuWithoutSubmitting() {
		click(submitDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(ScoreloopManager.submittedScores.isEmpty());
		assertBackInTheMenu();
	}

	@Test
	public void shareOpensAChooserWithTheScreenshotAndTheGameStays() {
		click(submitDialog(), AlertDialog.BUTTON_NEGATIVE);
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Recommend this game", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("This game is awesome!", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("file:///sdcard/classicjewels_screen.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertFalse(game.isFinishing());
		// getNextStartedActivity already removed the chooser, so null here means the menu was not
		// started after sharing.
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
