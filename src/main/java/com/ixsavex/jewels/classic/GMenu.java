/*
 * Start screen of the game. The gamePause extra means two things here: coming in, that the game
 * handed back its score and level; going out from startGame, that the game should resume the saved
 * one instead of starting fresh. Each check box is read from and written to the GamePrefs
 * preferences under its own key.
 */
package com.ixsavex.jewels.classic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * The launcher menu. New Game starts a fresh game, Continue resumes the saved one, and the three
 * switches are stored where GameActivity reads them. Opened with gamePause=true, it shows the
 * score and level that the game handed back.
 */
public class GMenu extends Activity {
	public static final String PREFS_NAME = "GamePrefs";

	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);

		Bundle bdl = this.getIntent().getExtras();
		// Without the extra, the info text keeps what the layout gives it; a missing score reads 0
		// and a missing level reads 1.
		if (bdl != null && bdl.getBoolean("gamePause", false)) {
			TextView info = (TextView) findViewById(R.id.menu_info);
			info.setText("Score: " + bdl.getInt("gameScore", 0) + "    Level: " + bdl.getInt("gameLevel", 1));
		}

		findViewById(R.id.new_game).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startGame(false);
			}
		});
		findViewById(R.id.continue_game).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startGame(true);
			}
		});

		// This must be set before bindSwitch runs, since bindSwitch reads and writes it.
		settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		bindSwitch(R.id.music, "isMusic");
		bindSwitch(R.id.sound, "isSound");
		bindSwitch(R.id.vibrate, "isVibrate");
	}

	/**
	 * The game comes back to a new menu through exitMain, so this one finishes.
	 */
	private void startGame(boolean gamePause) {
		Intent itGame = new Intent(GMenu.this, GameActivity.class);
		if (gamePause) {
			itGame.putExtra("gamePause", true);
		}
		startActivity(itGame);
		finish();
	}

	private void bindSwitch(int id, final String key) {
		CheckBox box = (CheckBox) findViewById(id);
		// A key that was never written reads true, so on a first run all three switches are on.
		box.setChecked(settings.getBoolean(key, true));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// commit writes at once rather than in the background, so the value is stored
				// before the game starts and reads it.
				settings.edit().putBoolean(key, isChecked).commit();
			}
		});
	}
}
