/*
 * Renders the app as a device would. NATIVE graphics mode makes drawing produce real pixels. The
 * menu is started from the package's launch intent, and Host.follow starts whatever New Game asked
 * for. Four seconds of main-looper time let the game loop fill the board before the second picture
 * is taken.
 */
package com.ixsavex.jewels.classic;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the game in its host, Robolectric, as Android would from the launcher: saves the menu to
 * target/menu.png, taps New Game, lets the game loop run and saves target/game.png. It is no test
 * and runs only when named: mvn -B test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		GMenu menu = Host.start(GMenu.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		save(menu, "target/menu.png");
		menu.findViewById(R.id.new_game).performClick();
		GameActivity game = Host.follow(menu, GameActivity.class);
		shadowMainLooper().idleFor(Duration.ofSeconds(4));
		save(game, "target/game.png");
	}

	private static void save(Activity activity, String path) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup; a width or height of 0 would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality of 100 is ignored. The target folder must already
			// exist, or the stream cannot be opened.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
