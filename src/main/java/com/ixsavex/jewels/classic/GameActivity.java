/*
 * Runs the game screen around a GameView: a score progress bar, background music, sound effects
 * and vibration switched by saved preferences, and a banner ad. The Back key opens a save dialog
 * and then a score-submit dialog, and every exit path ends in exitMain, which opens the menu
 * activity and releases the audio. The board, score, curScore and bonus are stored in shared
 * preferences under keys that saveResumeData and loadResumeData share. onPause and onResume stop
 * and restart the view's posted callbacks and the music together.
 */
package com.ixsavex.jewels.classic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.scoreloop.android.coreui.ScoreloopManager;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class GameActivity extends Activity{

	private GameView gameView;
    private ProgressDialog waitDlg = null;
	private Window window;
	private int retCode;
	private AdView adView;
	
	public GameSound mGameSound;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		System.gc();
		
		Log.v(GameActivity.class.getSimpleName(), "onCreate().....now");
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    window = getWindow();
	    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	   		   WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    setContentView(R.layout.main); //res/layout/main.xml

		gameView = (GameView) findViewById(R.id.game_view);
		
		WindowManager mgr = getWindowManager(); 
		Display disp = mgr.getDefaultDisplay(); 
		
		// The view gets its parent and its screen size before init(isNewGame) runs.
		gameView.setParent(this);
		gameView.setScreen(disp.getWidth(), disp.getHeight());
		boolean isNewGame = true;
		
		// A new game starts unless the launching intent's extras hold gamePause set to true.
		// Missing extras or a missing key both count as a new game.
		Bundle bdl = this.getIntent().getExtras();
		if( bdl != null ) {
			boolean gamePause = bdl.getBoolean("gamePause", false);
			if(gamePause){
				isNewGame = false;
			}
		}
		gameView.init(isNewGame);
		
		mBar = (ProgressBar) findViewById(R.id.scorebar);
		mBar.setMax(100);
		// This runs after init because it reads curScore and getCurLevelScore from the view.
		updateBar();
		
		// The three flags passed here are overwritten at once from preferences, and each is true
		// when it was never saved.
		mGameSound = new GameSound(false, true, true);
		
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		mGameSound.mMusicOn = settings.getBoolean("isMusic", true);
		mGameSound.mSoundOn = settings.getBoolean("isSound", true);
		mGameSound.mVibrateOn = settings.getBoolean("isVibrate", true);
		// initSP must run before any playSP, since playSP reads the sound map that it builds.
		initSP();
		playMusic();
		LinearLayout adviewlayout = (LinearLayout)findViewById(R.id.adview);
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
				
		// Initiate a generic request to load it with an ad
		AdRequest request = new AdRequest();
		request.addTestDevice(AdRequest.TEST_EMULATOR);
		request.addTestDevice("YOUR_TEST_DEVICE_ID");
		
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("color_bg", "AAAAFF");
		extras.put("color_bg_top", "FFFFFF");
		extras.put("color_border", "FFFFFF");
		extras.put("color_link", "000080");
		extras.put("color_text", "808080");
		extras.put("color_url", "008000");
		
		request.setExtras(extras);
				
		// Add the adView to it
		adviewlayout.addView(adView);
		
		// Start loading the ad in the background
		adView.loadAd(request);
	}
	@Override
	protected void onPause(){
		super.onPause();
		// The view is posted as its own Runnable, so removing its callbacks stops the loop until
		// onResume calls run again.
		gameView.removeCallbacks(gameView);
		pauseMusic();
	}
	@Override
	protected void onResume(){
		super.onResume();
		gameView.run();
		resumeMusic();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the save dialog and returns false. Every other key goes to the default
		// handler.
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showSaveDlg();
			b = false;
		}else{
			b = super.onKeyDown(keyCode, event);//不拦截,丢给系统处理....
		}
		return b;
	}
	
	
	/**
	 * Save stores the board and then asks to submit the score. Discard asks without storing.
	 * Cancel only closes the dialog and the game keeps running. Both exit paths use the first form
	 * of the submit dialog.
	 */
	private void showSaveDlg() {
		new AlertDialog.Builder(GameActivity.this)
		.setMessage("Are you want to save game before exit?")
		.setTitle("Exit Game")
		.setPositiveButton("Save",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						saveResumeData();
						showSubmitScoreDlg(true);
					}
				})
		.setNeutralButton("Discard",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Exit without saving
						showSubmitScoreDlg(true);
					}
				})
		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel
					}
				})
		.create().show();
	}
	
	public final String PREFS_NAME = GMenu.PREFS_NAME;
	
	
	/**
	 * Writes only the score, under the same key that saveResumeData uses.
	 */
	protected void savePreferences() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("score", gameView.gameScore);

		// Commit the edits!
		editor.commit();
	}
	public void loadPreferences() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}
	
	/**
	 * Each cell is read from body_i_j. A missing key falls back to a random block id, and a stored
	 * value outside 1 to 9 (0, for example) is replaced by a new random id. getRandomBlockId is
	 * called for the default argument even when the key exists.
	 */
	public void loadResumeData() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		gameView.gameScore = settings.getInt("score", 0);
		gameView.curScore = settings.getInt("curScore", 0);
		gameView.mBonus = settings.getInt("bonus", 1);
		for(int i = 0; i < gameView.BODY_W; i++){
			for(int j = 0; j < gameView.BODY_H; j++){
				String key = "body_" + i + "_" +j;
				int v = settings.getInt(key, gameView.getRandomBlockId());
				if (v <= 0 || v > 9){
					v = gameView.getRandomBlockId();
				}
				gameView.body[i][j] = v;
			}
		}
	}

	/**
	 * Nothing is written when the board is null. Otherwise the keys match those read by
	 * loadResumeData, and all of them are committed together at the end.
	 */
	public void saveResumeData() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (gameView.body != null) {
			editor.putInt("score", gameView.gameScore);
			editor.putInt("curScore", gameView.curScore);
			editor.putInt("bonus", gameView.mBonus);
			for(int i = 0; i < gameView.BODY_W; i++){
				for(int j = 0; j < gameView.BODY_H; j++){
					String key = "body_" + i + "_" +j;
					editor.putInt(key, gameView.body[i][j]);
				}
			}
			editor.commit();
		}
	}
	
	/**
	 * The menu starts first, with the bonus passed as gameLevel. The music and the sound pool are
	 * then released, and the view's loop is stopped before the activity finishes.
	 */
	public void exitMain() {
		Log.v("Main", "exitMain(): GamePause: show Menu");
		doShowMenu(true, gameView.gameScore, gameView.mBonus);
		stopMusic();
		freeSP();
		mMusicMP = null;
		gameView.isRunning = false;
		gameView.removeCallbacks(gameView);
        finish();
	}
	
	private void waitDlgShow(){
      waitDlg = ProgressDialog.show(GameActivity.this, "Ranking", "Please wait,Submit Score to Server", true);
      waitDlg.setCancelable(true);	
    }
    /**
     * Expects waitDlgShow to have run first, because waitDlg starts as null.
     */
    private void waitDlgClose(){
      waitDlg.dismiss();
    }	
	
	/**
	 * isFirst picks between the opening question and the retry message after a failed submit. Yes
	 * shows the wait dialog and submits the score with mode 0, and ScoreSubmitObserver handles the
	 * result. No exits to the menu. Share opens the share chooser and leaves this activity
	 * running.
	 */
	private void showSubmitScoreDlg(boolean isFirst) {
		String sTitle = "Submit Score?";
		String sMsg = "";
		int iconId = R.drawable.icon;
		
		if(isFirst){
			sMsg = "Do you want to submit your score (" + gameView.gameScore + ") to the global high scores list?";
		}else{
			sMsg = "Network error, submit failed, Try again?";
		}
		new AlertDialog.Builder(GameActivity.this)
		.setMessage(sMsg)
		.setTitle(sTitle)
		.setIcon(iconId)
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						waitDlgShow();
						int gameMode=0;
						ScoreloopManager.submitScore(gameView.gameScore, gameMode, 
								new ScoreSubmitObserver());
					}
				})
		.setNeutralButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Exit without submit
						exitMain();
					}
				})
		.setNegativeButton("Share",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					sendMail("Recommend this game", "Hi, this game is awesome! Cheers!");
				}
			})
		.create().show();
	}
	
	/**
	 * Either answer closes the wait dialog. A failure reopens the submit dialog in its retry form,
	 * and a response exits to the menu.
	 */
	private class ScoreSubmitObserver implements RequestControllerObserver {
        @Override
        public void requestControllerDidFail(final RequestController aRequestController, final Exception 		anException) {
            waitDlgClose();
            showSubmitScoreDlg(false);
        }
        @Override
        public void requestControllerDidReceiveResponse(final RequestController aRequestController) {
        	waitDlgClose();
        	exitMain();
        }
    }		
	
	/**
	 * 方法名称：doShowMenu
	 * 功能描述：显示菜单界面
	 * 输入参数：boolean gamePause 是否暂停游戏
	 * 返回值：void 
	 */
	public void doShowMenu(boolean gamePause, int gameScore, int gameLevel){
    	// From exitMain, gameLevel receives the bonus value, not a level.
    	Log.v("Main", "doShowMenu(),gamePause=" + ( gamePause ? "TRUE" : "FALSE" ) );
        Intent itMenu = new Intent();
        itMenu.setClass( GameActivity.this, GMenu.class );
        itMenu.putExtra( "gamePause", gamePause );

        itMenu.putExtra("gameScore", gameScore);
        itMenu.putExtra("gameLevel", gameLevel);

        Log.v("Main", "doShowMenu(), level=" + Integer.toString(gameLevel) 
        		+ ", mScore=" + Integer.toString(gameScore));
        startActivity( itMenu );
	}
	
	// Background music plays through MediaPlayer, short effects through SoundPool
	private MediaPlayer mMusicMP;
	
	private ProgressBar mBar;
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundMap;
	
	private void initSP() {
		// Up to 30 effects can play at once on the music stream.
		mSoundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 100);
		mSoundMap = new HashMap<Integer, Integer>();
		// Loads one sample for each type from ST_MOVE up to but not including ST_MAX, which gives
		// five effects (types 2 to 6). Music is not included, so it never goes into the pool.
		for(int i = mGameSound.ST_MOVE; i < mGameSound.ST_MAX; i++){
			int sId = mSoundPool.load(getBaseContext(), mGameSound.getSoundResIdByType(i), 0); //return sndId
			mSoundMap.put(i, sId);
		}
	}
	
	/**
	 * Types outside the loaded range are ignored. When sound is off, the call does nothing. The
	 * sample plays at full volume on both channels, with no loop and at normal rate.
	 */
	public void playSP(int st) {
		if(st < mGameSound.ST_MOVE || st >= mGameSound.ST_MAX){
			return;
		}
		if(mGameSound.mSoundOn){
			int sId = mSoundMap.get(st);
			mSoundPool.play(sId, 1, 1, 0, 0, 1);
		}
	}
	
	/**
	 * Null checks let this run more than once, and playSP must not be called after it.
	 */
	private void freeSP() {
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		if(mSoundMap != null){
			mSoundMap.clear();
			mSoundMap = null;
		}
	}
	
	/**
	 * Runs only when music is on. stopMusic releases any current player and sets it to null, so
	 * each call creates a new player with a freshly picked random track and starts it looping.
	 */
	public void playMusic() {
		if (mGameSound.mMusicOn) {
			stopMusic();
			if (mMusicMP == null) {
				int resId = mGameSound.getSoundResIdByType(mGameSound.ST_MUSIC);
				mMusicMP = MediaPlayer.create(getBaseContext(), resId);
			}
			mMusicMP.start();
			mMusicMP.setLooping(true);
		}
	}
	
	private void pauseMusic() {
		if (mMusicMP != null && mMusicMP.isPlaying()) {
			mMusicMP.pause();
		}
	}

	/**
	 * The player exists only after playMusic ran with music on, so with music off resuming does
	 * nothing.
	 */
	private void resumeMusic() {
		if (mMusicMP != null) {
			mMusicMP.start();
		}
	}	
	
	private void stopMusic() {
		if (mMusicMP != null) {
			if (mMusicMP.isPlaying()) {
				mMusicMP.stop();
			}
			mMusicMP.release();
			mMusicMP = null;
		}
	}
	
	public void playVibrate() {
		if (mGameSound.mVibrateOn) {
			try{
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				// The pattern waits 10 ms, vibrates 30 ms, pauses 20 ms and vibrates 10 ms. An
				// index of -1 means it plays once without repeating.
				long[] pattern = {10, 30, 20, 10};
				vibrator.vibrate(pattern, -1);
			}catch(Exception e){}
		}
	}
	private void mySleep(long n){
		try{
			Thread.sleep(n);
		}catch(Exception e){}
	}
	
	/**
	 * Shows curScore as a percentage of the current level's target. For example, 150 of 600 sets
	 * the bar to 25. The float division means a target of 0 gives Infinity, which casts to the
	 * largest int, and the bar's max of 100 caps it.
	 */
	public void updateBar(){
		float cnt = (100f * gameView.curScore) / gameView.getCurLevelScore();
		mBar.setProgress((int)cnt);
		return;
	}
	
	/**
	 * Copies the raw QR image to a file, which becomes the default attachment. If the view exists,
	 * a screenshot of it taken from its drawing cache, with the QR image in the corner, is saved
	 * and replaces that attachment. A chooser then lets the user pick an app to send the image.
	 */
	private void sendMail(String subject, String desc){
     	File file = new File("/sdcard/classicjewels.png");
        try{
        	InputStream is = getResources().openRawResource(R.raw.qr);
        	OutputStream os = new FileOutputStream(file);
        	byte[] data = new byte[is.available()];
        	is.read(data);
        	os.write(data);
        	is.close();
        	os.close();        
        } catch (IOException e) {
            // Unable to create file, likely because external storage is
            // not currently mounted.
            Log.w("ExternalStorage", "Error writing " + file, e);
        }
        
    	// This reuses the same raw resource, decoded as a BitmapDrawable, as the watermark.
    	Drawable d = getResources().getDrawable(R.raw.qr);
    	Bitmap qrbitmap = ((BitmapDrawable)d).getBitmap();
        View content = gameView;
    	if (content != null) {
            //set the caching relly True before using the drawing cache
            content.setDrawingCacheEnabled(true);

            //grab the current screen as a bitmap
            Bitmap bitmapsrc = content.getDrawingCache();
            
            //add the QR watermark to the screenshot
            Bitmap bitmap = this.createBitmap(bitmapsrc, qrbitmap);
            File f = new File("/sdcard/classicjewels_screen.png");
            try { 
            	f.createNewFile();
            	FileOutputStream fos = new FileOutputStream(f);  
            	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
				e.printStackTrace();
			}
          }        
		Intent localIntent = new Intent(Intent.ACTION_SEND);
		localIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		localIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/classicjewels.png"));
		if (content != null) {
	    	try{
				localIntent.putExtra(Intent.EXTRA_TEXT, "This game is awesome!");
				localIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/classicjewels_screen.png"));
	    	}catch(Exception e){}
		 
		}
		localIntent.setType("image/*");
		
		Intent cs = Intent.createChooser(localIntent, subject);
		startActivity(cs);
		return;		
    }
    
    /**
     * Returns null when there is no source bitmap. The watermark goes at x = w - ww - 5, so with
     * w=480 and ww=100 it starts at 375 and ends 5 pixels inside the right edge.
     */
    private Bitmap createBitmap(Bitmap src, Bitmap watermark) {
        if (src == null) {
            return null;
        }

        int w = src.getWidth();
        int h = src.getHeight();
        int ww = watermark.getWidth();
        int wh = watermark.getHeight();
        //create the new blank bitmap
        Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);//创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        // The black fill shows through wherever the screenshot has transparent pixels.
        cv.drawColor(Color.BLACK);
        //draw src into
        cv.drawBitmap(src, 0, 0, null);//在 0，0坐标开始画入src
        //draw watermark into the top right corner
        cv.drawBitmap(watermark, w - ww - 5, 0, null);
        //save all clip
        cv.save(Canvas.ALL_SAVE_FLAG);//保存
        //store
        cv.restore();//存储
        return newb;
    }
}
