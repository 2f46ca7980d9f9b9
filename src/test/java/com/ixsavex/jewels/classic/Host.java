/*
 * Helpers that every test uses to run the app. start always installs the media provider, then
 * builds the activity through create, start, resume and visible; newGame and follow both go
 * through it. settle and field let tests wait on and read GameView and GameActivity state.
 */
package com.ixsavex.jewels.classic;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The host's part of a run: what Android gives the game on a device and Robolectric does not by
 * itself, such as media that MediaPlayer can open.
 */
class Host {
	static void allowMedia() {
		// Any data source opens with a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		allowMedia();
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Starts a new game as the menu's New Game does, with no extra. */
	static GameActivity newGame() {
		return start(GameActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameActivity.class));
	}

	/** Starts the activity that the last one asked for, as Android would. */
	static <T extends Activity> T follow(Activity from, Class<T> activityClass) {
		// getNextStartedActivity removes the intent it returns, so MenuTest peeks first when it
		// must inspect the intent before following it.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (!activityClass.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("started " + next.getComponent());
		}
		return start(activityClass, next);
	}

	/** Runs the game loop until nothing falls, swaps or clears any more. */
	static void settle(GameView view) {
		// This runs up to 300 steps of 100 ms, 30 seconds of looper time. At least one step always
		// runs, even on a board that has already settled.
		for (int i = 0; i < 300; i++) {
			shadowMainLooper().idleFor(Duration.ofMillis(100));
			if (!view.isDown && !view.isClear && !view.isExchange && !view.isReExchange && view.moveFrame == 0) {
				return;
			}
		}
		throw new AssertionError("the board never settled");
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's own class, not its superclasses. A wrong T
		// fails with ClassCastException where the caller assigns the result.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}
}
