/*
 * Maps sound-type constants to raw resources. ST_MUSIC picks one of five background tracks at
 * random on each call, each effect type maps to a fixed resource, and any other value gives 0. It
 * also holds the music, sound and vibration switches that the activity reads and sets from
 * preferences.
 */
package com.ixsavex.jewels.classic;

import java.util.Random;

public class GameSound {
	public final int ST_MUSIC = 1;
	public final int ST_MOVE = 2;
	public final int ST_MOVE_OK = ST_MOVE+1;
	public final int ST_LEVEL = ST_MOVE_OK+1;
	public final int ST_DROP = ST_LEVEL+1;
	public final int ST_CLICK = ST_DROP + 1;
	/**
	 * ST_MAX is one past the last effect, so a loop from ST_MOVE up to ST_MAX covers types 2 to 6.
	 */
	public final int ST_MAX = ST_CLICK + 1;//num+1
	
	private int[] musicId = {R.raw.bg_01, R.raw.bg_02, R.raw.bg_03, R.raw.bg_04, R.raw.bg_05};
	
	private Random mRand;
	public boolean mMusicOn;
	public boolean mSoundOn;
	public boolean mVibrateOn;
	
	public GameSound(boolean bMusicOn, boolean bSoundOn, boolean bVibrateOn){
		mRand = new Random();
		mMusicOn = bMusicOn;
		mSoundOn = bSoundOn;
		mVibrateOn = bVibrateOn;
	}	
	public int getSoundResIdByType(int st) {
		int resId = 0;
		if (st == ST_MUSIC) {
			resId = musicId[mRand.nextInt(musicId.length)];
		} else if (st == ST_MOVE) {
			resId = R.raw.move;
		} else if (st == ST_MOVE_OK) {
			resId = R.raw.move_ok;
		} else if (st == ST_LEVEL) {
			resId = R.raw.nextlevel;
		} else if (st == ST_DROP) {
			resId = R.raw.drop1;
		}else if(st == ST_CLICK){
			resId = R.raw.click;
		}
		return resId;
	}
}
