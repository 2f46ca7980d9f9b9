/*
 * Runs an 8x8 match-three jewel board inside an Android View. It animates swaps, clears and falls,
 * and draws the board, score and level bar. run() calls logic() every delay ms through postDelayed
 * and calls invalidate at most once per drawDelay ms, so onDraw paints whatever state logic() has
 * reached. Touch and D-pad input only move a cursor and start a swap through setExchange. logic()
 * then checks for matches, swaps back a move that matched nothing, clears matched cells, drops the
 * columns and refills them. Call setParent, setScreen and init before the loop starts, because
 * setScreen creates the Bomb and ScoreBubble and init loads every bitmap that drawing uses.
 */
package com.ixsavex.jewels.classic;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

/**
 * The view is its own Runnable, so the game loop is just this object re-posting itself to the UI
 * thread's queue.
 */
public class GameView extends View implements Runnable {
	// 延时
	private int delay = 20;
	
	/**
	 * Minimum gap in milliseconds between redraws. Logic runs every delay ms, so several logic
	 * ticks pass between two frames.
	 */
	private int drawDelay = 150;
	/**
	 * Backdated by drawDelay so that the very first run() redraws at once.
	 */
	private long mLastDrawTime = System.currentTimeMillis() - drawDelay;
	Paint paint = new Paint();

	// 画面宽度
	public int SCREEN_W = 320;
	/**
	 * Defaults for the layout math only. setScreen overwrites them and scales caseWidth, scale and
	 * the font from them.
	 */
	public int SCREEN_H = 455;

	// 边格宽度
	public int caseWidth = 40;
	
	// 游戏分数字体大小
	public int gamescorefontsize = 16;

	//游戏分数显示缩放比例
	public float scale = 1f;	
	
	// ////////////////////////////游戏常量//////////////////////
	// 主体宽、高
	final int BODY_W = 8;
	/**
	 * body, tempMove and clear are all indexed [column x][row y] with these sizes.
	 */
	final int BODY_H = 8;

	// 事件管理
	private GameActivity mParent;
	
	Context context;
	// 屏幕状态
	static final int ST_PLAYING = 2;

	/**
	 * Static, so the value is shared by every instance. onDraw paints only when it equals
	 * ST_PLAYING.
	 */
	static int gameState = ST_PLAYING;

	// View绘制起始坐标
	int beginDrawX;
	/**
	 * Top-left pixel of the board, centred by setScreen. All cell positions are offsets from here.
	 */
	int beginDrawY;

	// 放置爆炸效果的集合, 并将逻辑处理的模块传递过去
	Bomb bomb;
	// 水滴散开效果类
	ScoreBubble scoreBubble;
	
	Random random = new Random();

	// ////////////////////////////////////////////////////////////
	// /////////////////////////游戏变量///////////////////////////

	// 每帧需要移动的像素数
	final int moveSpeed = 5;
	// 爆炸动画帧数
	final int clearFrameMax = 8;
	// 宝石移动动画帧数
	final int moveFrameMax = 8;

	// 当前分数
	int gameScore;
	
	// 当前分数(用于每达到一定数量的分数后，进行关数递增)
	int curScore;
	
	// 转换动画进行的帧数
	int moveFrame;

	// 分数显示动画的关联变量
	// 滚动显示的分数
	int iDisScore;
	// 消除动画帧数
	int clearFrame;

	// 状态判断变量
	boolean isExchange;
	/**
	 * isExchange marks a swap animation in progress and isReExchange marks a failed swap animating
	 * back. isSelected marks a picked cell, and isClear marks explosion frames being counted.
	 * Input is refused while any animation flag is set.
	 */
	boolean isReExchange;
	boolean isSelected;
	boolean isClear;

	// 游戏分数前缀图片
	private Bitmap imgScore;
	// 宽度
	int scoreSpace;
	
	//背景图片
	private Bitmap bg;
	
	//游戏边框图片
	private Bitmap bmTop;
	
	private Bitmap cursor1;
	private Bitmap cursor2;
	
	//游戏边栏字符图片
	private Bitmap imgNum01;
	private Bitmap imgBonus;
	private Bitmap imgBonusbar_fill;
	private Bitmap imgBonusbar;
	private Bitmap imgPane;
	
	
	private Typeface mFontFace;

	// 游戏方块(宝石图片)
	final int cursorW = 36;
	final int clearW = 30;
	/**
	 * A board value v is drawn with block[v-1]. Value 0 means an empty cell, and paintBlock skips
	 * it.
	 */
	final int blockCount = 8;
	private Bitmap[] block = new Bitmap[blockCount];
	
	//背景图片资源
	private int[] mBkgFiles = new int[] {R.drawable.img0, R.drawable.img1, R.drawable.img2, R.drawable.img3};
	
	/**
	 * The level also acts as the score multiplier. Taken modulo the array length, it picks the
	 * background image.
	 */
	int mBonus = 1;	/* Level */
	
	/* 当前关卡内的消除次数 */
	int mMatchCnt;

	/**
	 * currentX/currentY is the cursor cell. selectedX/selectedY is where the selection started,
	 * and doExchange swaps these two cells.
	 */
	int currentX = 0, currentY = 0;
	int selectedX, selectedY;

	// 游戏主数组
	public int body[][];
	/**
	 * A slide-in code for each cell that paintPlaying uses. The codes sit around the cell like a
	 * phone keypad: 1 means coming from the upper left, 2 from above, 6 from the right, 8 from
	 * below, and so on; 5 is not used. 0 means the gem is drawn in place.
	 */
	int tempMove[][];
	/**
	 * Match marks written by checkClear's first pass and reset to 0 in its second pass.
	 */
	int clear[][];

	// 当前操作下落位置标志，true = 有数字需要下落
	boolean isDown = true;
	/**
	 * Starting true makes the first logic ticks run doDown, which fills an empty board one row per
	 * fall step. isRunning false stops run() from re-posting itself.
	 */
	public boolean isRunning = true;

	// 游戏产生数组下落原则标志
	private boolean isResumeLoad;
	
	private boolean focus_isShow = true;
	/**
	 * Blink counter for the selection cursor; paintSelectFocus explains the cycle.
	 */
	private int focus_show_cnt = 0;
	
	/*分数增量动画相关*/
	int nowAddScore;
	
	/*分数增量动画开关变量*/
	private boolean mIsShowScoreAdd = false;
	
	/*分数增量开始显示的时刻*/
	private long mShowScoreBeginTime = 0;
	
	public GameView(Context context, AttributeSet attrs){
		super(context, attrs);
		// The three grids start at all zeros, which means an empty board.
		this.setFocusable(true);/* 获取焦点，使Touch起作用 */
		
		body = new int[BODY_W][BODY_H];
		tempMove = new int[BODY_W][BODY_H];
		clear = new int[BODY_W][BODY_H];
	}
	
	public void setParent(GameActivity parent){
		mParent = parent;
	}
	
	public void setScreen(int w, int h){
		SCREEN_W=w;
		SCREEN_H=h;
	    
		// Each size is scaled by SCREEN_W/320. For example, w=640 gives caseWidth 80, scale 2 and
		// font size 32. beginDrawX then becomes (640-640)>>1 = 0.
		caseWidth = SCREEN_W * caseWidth / 320;
		scale =  SCREEN_W * scale / 320;
		gamescorefontsize =  SCREEN_W * gamescorefontsize / 320;
		beginDrawX = (SCREEN_W - caseWidth * BODY_W) >> 1;		
		beginDrawY = (SCREEN_H - caseWidth * BODY_H) >> 1;
	
	    // Bomb gets the block array object itself. loadFP later fills that same array's slots
	    // rather than replacing the array.
	    bomb = new Bomb(block,SCREEN_W,SCREEN_H);
	    scoreBubble = new ScoreBubble(SCREEN_W,SCREEN_H);
	    scoreBubble.scale = scale;
	}
	
	public void init(boolean isNewGame){
		// A new game refills at once. A resumed game defers random refills until doDown finds the
		// board settled.
		isResumeLoad = true;
		if (!isNewGame) {		
			isResumeLoad = false;
			// Resume data is loaded before loadFP, so if it changes mBonus, changeBkg picks the
			// matching background.
			mParent.loadResumeData();
		}
		
		loadFP();		
		paint.setColor(Color.WHITE);
		
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setFakeBoldText(true);
		mMatchCnt = 0;
	}

	/**
	 * Renders the drawable stretched to iWidth x iHeight into a new ARGB_8888 bitmap.
	 */
	public Bitmap createImage(Drawable srcDraw, int iWidth, int iHeight) {	    
	    Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight,
                Bitmap.Config.ARGB_8888);
	    Canvas canvas= new Canvas(bitmap);
	    srcDraw.setBounds(0, 0, iWidth, iHeight);
	    srcDraw.draw(canvas);
	    
        return bitmap;
	}
	
	public void loadFP() {
		Resources r = this.getResources();	
		// The background depends on mBonus, so it is loaded first, through the same path that
		// level-ups use.
		changeBkg();
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		   //  瓦片
        bg = BitmapFactory.decodeResource(r, R.drawable.bg, opt);
        // resizeImage returns its argument unchanged, so every bitmap keeps its decoded resource
        // size.
        bg = resizeImage(bg);
        cursor1 = resizeImage(BitmapFactory.decodeResource(r, R.drawable.cursor1, opt));
        cursor2 = resizeImage(BitmapFactory.decodeResource(r, R.drawable.cursor2, opt));
        
        //数字、字母
        imgNum01 = resizeImage(BitmapFactory.decodeResource(r, R.drawable.num01, opt));
        imgScore = resizeImage(BitmapFactory.decodeResource(r, R.drawable.score, opt));
        imgBonus = resizeImage(BitmapFactory.decodeResource(r, R.drawable.bonus, opt));
        imgBonusbar_fill = resizeImage(BitmapFactory.decodeResource(r, R.drawable.bonusbar_fill, opt));
        imgBonusbar = resizeImage(BitmapFactory.decodeResource(r, R.drawable.bonusbar, opt));
        imgPane = resizeImage(BitmapFactory.decodeResource(r, R.drawable.pane, opt));
        // The width of the score label image; paintScoreAndBonus places the score number just to
        // its right.
        scoreSpace = imgScore.getWidth();

		//方块
		block[0] = resizeImage(BitmapFactory.decodeResource(r, R.drawable.star0, opt));
		block[1] = resizeImage(BitmapFactory.decodeResource(r, R.drawable.star1, opt));
		block[2] = resizeImage(BitmapFactory.decodeResource(r, R.drawable.star2, opt));
		block[3] = resizeImage(BitmapFactory.decodeResource(r, R.drawable.star3, opt));
		block[4] = resizeImage(BitmapFactory.decodeResource(r, R.drawable.star4, opt));
		block[5] = resizeImage(BitmapFactory.decodeResource(r, R.drawable.star5, opt));
		block[6] = resizeImage(BitmapFactory.decodeResource(r, R.drawable.star6, opt));
		block[7] = resizeImage(BitmapFactory.decodeResource(r, R.drawable.star7, opt));
	}
	
	private void changeBkg(){
		// The previous background is recycled before its replacement is decoded, so a level-up
		// does not hold two copies.
		if(null!=bmTop && !bmTop.isRecycled()){
			bmTop.recycle();
		}
		// For example, mBonus 1 selects img1, and mBonus 4 wraps back to img0.
		int idx = mBonus % mBkgFiles.length;
		Log.v("GameView", "changeBkg(): idx=" + idx);
		int resId = mBkgFiles[idx];
		Resources r = this.getResources();	
		
        bmTop = BitmapFactory.decodeResource(r, resId);        
		
        bmTop = resizeImage(bmTop); 	            
	}
	
	/**
	 * Identity. Every loaded bitmap passes through here unchanged.
	 */
	public Bitmap resizeImage(Bitmap bitmap) {
		return bitmap;
	}

	public void toState(int state) {
		gameState = state;
	}

	// 逻辑处理
	public void logic() {
		// 逻辑处理, 计算爆炸状态
		bomb.move();

		// 分数移动
		if (iDisScore < gameScore) {
			// The shown score closes half the gap plus one each tick. Going from 0 toward 30 it
			// shows 16, 24, 28, 30 and never overshoots.
			iDisScore += (gameScore - iDisScore) / 2 + 1;
		}

		// 计算清除动画帧数
		if (isClear) {
			// Once the explosion has run for clearFrameMax ticks, the emptied cells start to fall.
			clearFrame++;
			if (clearFrame >= clearFrameMax) {
				clearFrame = 0;
				isClear = false;
				isDown = doDown();
			}
		}

		// 计算移动帧数
		if (isDown || isExchange || isReExchange) {
			// One shared frame counter drives every slide. The code paths below reset it when
			// their animation ends.
			moveFrame++;
		}

		// 判断下落
		if (isDown && moveFrame >= moveFrameMax) {
			// Each fall step lasts moveFrameMax ticks. When no empty cell remains, cascades are
			// checked, which gives a clear, fall, check cycle until the board is stable.
			moveFrame = 0;
			isDown = doDown();
			// 如果不需下落则判断可消除
			if (!isDown) {
				isClear = checkClear();
			}
		}

		// 如果交换,判断可消除
		if (isExchange && moveFrame >= moveFrameMax) {
			moveFrame = 0;
			isExchange = false;
			Log.v("GameView", "logic(): new tempMove()");
			// Clearing the codes makes the swapped gems draw in place before the match test.
			tempMove = new int[BODY_W][BODY_H];
			isClear = checkClear();

			// No match, so doExchange runs again with the same two cells. That swaps body back and
			// writes mirrored codes for the return slide.
			if (!isClear) {
				isReExchange = true;
				doExchange();
			}

		}

		// The return slide has finished and the board is back to its pre-swap state.
		if (isReExchange && moveFrame >= moveFrameMax) {
			tempMove = new int[BODY_W][BODY_H];
			moveFrame = 0;
			isReExchange = false;
		}
	}

	// 画面绘制
	@Override
	protected void onDraw(Canvas canvas) {
		switch (gameState) {
		case ST_PLAYING:
			paintPlaying(canvas);
			drawProgressBar(canvas);
			break;
		}

	}

	private void paintSelectFocus(Canvas canvas) {
		// 画选择的鼠标
		if (isSelected) {
			if (focus_isShow) {
				// Blink cycle: the cursor is drawn on two redraws, stays hidden for the next four
				// while the counter runs 2→3→2→1→0, then shows again.
				if (focus_show_cnt ++ < 2) {					
					canvas.drawBitmap(isSelected ? cursor1 : cursor2, beginDrawX
							+ currentX * caseWidth, beginDrawY + currentY
							* caseWidth, paint);
				} else {
					focus_isShow = false;
				}
			} else {
				if (focus_show_cnt -- <= 1){
					focus_show_cnt = 0;
					focus_isShow = true;
				}
			}
		}
	}
	
	private void paintScoreAndBonus(Canvas canvas) {

        canvas.drawBitmap(imgPane, 0, 0, paint);
		
		paint.setColor(Color.WHITE);
		paint.setTextSize(gamescorefontsize);
        // Positions come from a 320-wide layout multiplied by scale. The level prints as, for
        // example, "3x".
        canvas.drawText(Integer.toString(iDisScore), (scoreSpace + 10) * scale, 22 * scale, paint);
        canvas.drawText(new StringBuilder().append(mBonus).append("x").toString(), 270 * scale, 22 * scale, paint);
	}
	
	private void paintPlaying(Canvas canvas) {
		// paint体现在跟随刷新率固定刷新
		// 背景图
		canvas.clipRect(0, 0, SCREEN_W, SCREEN_H);
		// Paint order sets layering: background, board, cursor, gems, score pane, explosions, then
		// score bubbles on top.
		canvas.drawBitmap(bmTop, 0, 0, paint);
	    
		canvas.drawBitmap(bg, beginDrawX, beginDrawY, paint);
		
		paintSelectFocus(canvas);

		// A coded cell is drawn one cell away in its code's direction and moved moveSpeed px per
		// frame toward its own cell. With the default caseWidth of 40, the 8 frames of 5 px cover
		// exactly one cell.
		for (int i = 0; i < tempMove.length; i++) {
			for (int j = 0; j < tempMove[i].length; j++) {
				switch (tempMove[i][j]) {
				case 1:
					paintBlock(canvas, body[i][j], (i - 1) * caseWidth
							+ moveFrame * moveSpeed, (j - 1) * caseWidth
							+ moveFrame * moveSpeed);
					break;

				case 2:
					paintBlock(canvas, body[i][j], i * caseWidth, (j - 1)
							* caseWidth + moveFrame * moveSpeed);
					break;

				case 3:
					paintBlock(canvas, body[i][j], (i + 1) * caseWidth
							- moveFrame * moveSpeed, (j - 1) * caseWidth
							+ moveFrame * moveSpeed);
					break;

				case 4:
					paintBlock(canvas, body[i][j], (i - 1) * caseWidth
							+ moveFrame * moveSpeed, j * caseWidth);

					break;

				case 6:
					paintBlock(canvas, body[i][j], (i + 1) * caseWidth
							- moveFrame * moveSpeed, j * caseWidth);
					break;

				case 7:
					paintBlock(canvas, body[i][j], (i - 1) * caseWidth
							+ moveFrame * moveSpeed, (j + 1) * caseWidth
							- moveFrame * moveSpeed);
					break;

				case 8:
					paintBlock(canvas, body[i][j], i * caseWidth, (j + 1)
							* caseWidth - moveFrame * moveSpeed);
					break;

				case 9:
					paintBlock(canvas, body[i][j], (i + 1) * caseWidth
							- moveFrame * moveSpeed, (j + 1) * caseWidth
							- moveFrame * moveSpeed);
					break;

				default:
					if (clear[i][j] == 0) {
						paintBlock(canvas, body[i][j], i * caseWidth, j
								* caseWidth);
					}
					break;
				}
			}
		}

		paintScoreAndBonus(canvas);
		
		bomb.paint(canvas, paint);
		
		scoreBubble.show(canvas, paint);
	}

	public int getRandomBlockId() {
		// nextInt may be negative, so the remainder lies in -7..7. abs turns that into 0..7 and +1
		// gives 1..8, which never produces the empty value 0.
		return Math.abs(random.nextInt() % blockCount) + 1;
	}

	// 下落数组
	private boolean doDown() {
		// Set when any column still had an empty cell. logic() then keeps calling doDown.
		boolean isFull = false;

		// 面向列循环落
		for (int i = 0; i < body.length; i++) {
			// 面向行循环落
			int j = body[i].length - 1;
			// Each column is scanned upward from the bottom. The first empty cell found shifts
			// every cell above it down by one and marks them with code 2 (from above). Only one
			// gap per column moves per call, so a column with several gaps needs several fall
			// steps.
			do {
				tempMove[i][j] = 0;

				// 下落
				if (body[i][j] == 0) {
					isFull = true;

					// 当前行下一行开始上面数字下落
					for (int k = j; k >= 0; k--) {
						tempMove[i][k] = 2;
						// 第一行补随机数
						if (k == 0) {
							// The top cell keeps its old value unless refills are on. It gets a
							// new random gem only when they are.
							if (isResumeLoad) {
								body[i][k] = getRandomBlockId();
							}

						} else {
							// 新位置赋值
							body[i][k] = body[i][k - 1];
						}
					}
					break;
				}
				j--;
			} while (j >= 0);
		}

		// 初次下落结束后
		if (!isResumeLoad && !isFull) {
			isResumeLoad = true;
		}

		return isFull;
	}

	/**
	 * 移动
	 */
	private void doExchange() {
		// 左
		if (currentX - selectedX == -1) {
			// Each cell is coded with the direction its new gem arrives from. For example, if
			// current is right of selected, current gets 4 (from the left) and selected gets 6.
			if (currentY - selectedY == -1) {// 左上
				tempMove[currentX][currentY] = 9;
				tempMove[selectedX][selectedY] = 1;
			} else if (currentY - selectedY == 0) {// 左
				tempMove[currentX][currentY] = 6;
				tempMove[selectedX][selectedY] = 4;
			} else if (currentY - selectedY == 1) {// 左下
				tempMove[currentX][currentY] = 3;
				tempMove[selectedX][selectedY] = 7;
			}

		} else if (currentX - selectedX == 0) {
			if (currentY - selectedY == -1) {// 上
				tempMove[currentX][currentY] = 8;
				tempMove[selectedX][selectedY] = 2;
			} else if (currentY - selectedY == 1) {// 下
				tempMove[currentX][currentY] = 2;
				tempMove[selectedX][selectedY] = 8;
			}

		} else if (currentX - selectedX == 1) {
			if (currentY - selectedY == -1) {// 右上
				tempMove[currentX][currentY] = 7;
				tempMove[selectedX][selectedY] = 3;
			} else if (currentY - selectedY == 0) {// 右
				tempMove[currentX][currentY] = 4;
				tempMove[selectedX][selectedY] = 6;
			} else if (currentY - selectedY == 1) {// 右下
				tempMove[currentX][currentY] = 1;
				tempMove[selectedX][selectedY] = 9;
			}
		}
		// 数组交换
		int temp = body[selectedX][selectedY];
		body[selectedX][selectedY] = body[currentX][currentY];
		body[currentX][currentY] = temp;
	}

	/**
	 * 
	 * 检查并消除三个及以上相连的方块
	 */
	private boolean checkClear() {
		boolean isClear = false;
		int total = 0;
		int x = 0, y = 0;

		// 纵向检验
		for (int i = 0; i < body.length; i++) {
			for (int j = 0; j < body[i].length; j++) {
				// Every interior cell tests the triple centred on it, in both directions. A run of
				// four or five gets all its cells marked through overlapping triples.
				if (j > 0 && j < body[i].length - 1) {
					if (body[i][j] == body[i][j - 1]
							&& body[i][j] == body[i][j + 1]) {
						clear[i][j + 1] = clear[i][j - 1] = clear[i][j] = 1;
					}
				}
				// 横向检验
				if (i > 0 && i < body.length - 1) {
					if (body[i][j] == body[i - 1][j]
							&& body[i][j] == body[i + 1][j]) {
						clear[i + 1][j] = clear[i - 1][j] = clear[i][j] = 1;
					}
				}
			}
		}

		for (int i = 0; i < BODY_W; i++) {
			for (int j = 0; j < BODY_H; j++) {
				// Each marked cell spawns an explosion at its screen position using its image
				// index, then is emptied and counted. x,y end at the last marked cell in scan
				// order, which is where the score bubble appears.
				if (clear[i][j] == 1) {
					isClear = true;
					x = beginDrawX + i * caseWidth;
					y = beginDrawY + j * caseWidth;
					
					bomb.add(x, y, body[i][j] - 1);
					clear[i][j] = 0;
					body[i][j] = 0;
					total++;
				}
			}
		}

		if (isClear) {
			addScore(total, x, y);
			
			//消去方块时的震动
			mParent.playVibrate();
		}

		return isClear;
	}

	/*
	 * 计算得分
	 */
	private void addScore(int total, int x, int y) {
		if (total >= 3) {
			mParent.playSP(mParent.mGameSound.ST_MOVE_OK);
			
			mIsShowScoreAdd = true;
			mShowScoreBeginTime = System.currentTimeMillis();
			// For example, clearing 3 cells at level 1 scores 10, and 4 cells at level 2 score 40.
			// Separate lines cleared in one check count as one total.
			nowAddScore = 10 * (total - 2) * mBonus;
			gameScore += nowAddScore;
			curScore += nowAddScore;
			
			mMatchCnt ++;
			
			scoreBubble.Add(x, y, nowAddScore);
			
			//达到一定分数后递增Bonus
			if (curScore >= this.getCurLevelScore()) {
				curScore -=  this.getCurLevelScore();
				mMatchCnt = 0;
				
				updateLevel();
				
				mParent.playSP(mParent.mGameSound.ST_LEVEL);
			}
			mParent.updateBar();
		}
	}
	
	private void updateLevel() {
		mBonus ++;
		// The level has just risen, so the background index moves on with it.
		changeBkg();
		
		mParent.playMusic();
	}

	public int getCurLevelScore(){
		// 500 points per level number: 500 for level 1, 1000 for level 2.
		return mBonus * 10 * 50;
	}
	/**
	 * 画方块
	 */
	private void paintBlock(Canvas canvas, int block_index, int x, int y) {
        // x,y are relative to the board. The clip hides gems sliding in from outside the grid,
        // such as row -1 during a fall.
        int idx = block_index - 1;
		if (idx >= 0 && idx < block.length ) {
			canvas.save();
			canvas.clipRect(beginDrawX, beginDrawY, beginDrawX + caseWidth * BODY_W, beginDrawY + caseWidth * BODY_H);
			canvas.drawBitmap(block[idx], beginDrawX + x, beginDrawY + y, paint);
			canvas.restore();
			}
	}

	// 触摸操作
	public boolean onTouchEvent(MotionEvent event) {
		// Input is ignored while anything is falling, clearing, swapping or mid-frame. The first tap
		// selects a cell. The second tap acts as one step from the selected cell toward the tapped
		// one, including diagonals, whatever the distance. Tapping the same cell again deselects it.
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			if (isDown || isClear || isExchange || isReExchange || moveFrame != 0) {
				return super.onTouchEvent(event);
			}
			if (event.getX() > beginDrawX
					&& event.getX() < beginDrawX + caseWidth * BODY_W
					&& event.getY() > beginDrawY
					&& event.getY() < beginDrawY + caseWidth * BODY_H) {

					if (isSelected) {
						mParent.playSP(mParent.mGameSound.ST_MOVE);
						
						int tempX = (int) ((event.getX() - beginDrawX) / caseWidth);
						int tempY = (int) ((event.getY() - beginDrawY) / caseWidth);
						if (tempX > selectedX) {
							if (tempY > selectedY)
								moveRightDown();
							else if (tempY == selectedY)
								moveRight();
							else if (tempY < selectedY)
								moveRightUp();
						} else if (tempX == selectedX) {
							if (tempY > selectedY)
								moveDown();
							else if (tempY == selectedY)
								isSelected = false;
							else if (tempY < selectedY)
								moveUp();
						} else if (tempX < selectedX) {
							if (tempY > selectedY)
								moveLeftDown();
							else if (tempY == selectedY)
								moveLeft();
							else if (tempY < selectedY)
								moveLeftUp();
						}
						break;
					}
				// A first tap anchors both the cursor and the selection on the tapped cell. It
				// restarts the blink in its shown phase.
				isSelected = true;
				
				focus_isShow = true;
				focus_show_cnt = 0;
				currentX = (int) ((event.getX() - beginDrawX) / (caseWidth));
				currentY = (int) ((event.getY() - beginDrawY) / (caseWidth));
				selectedX = currentX;
				selectedY = currentY;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (isDown || isClear || isExchange || isReExchange || moveFrame != 0) {
			return super.onKeyDown(keyCode, msg);
		}
		// 选中或去除选中
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (isDown || isExchange || isReExchange) {
				return super.onKeyDown(keyCode, msg);
			}
			// Centre toggles a selection anchored at the cursor. Arrows without a selection only
			// move the cursor, because setExchange does nothing then.
			isSelected = !isSelected;
			selectedX = currentX;
			selectedY = currentY;
		} else {
			if (isExchange || isReExchange)
				return super.onKeyDown(keyCode, msg);
			
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				moveUp();
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				moveDown();

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				moveLeft();

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				moveRight();

			}
		}
		return super.onKeyDown(keyCode, msg);
	}

	// 交换
	public void setExchange() {
		// Only a live selection starts a swap. Clearing isSelected also stops the cursor drawing
		// during the animation.
		if (isSelected) {
			isExchange = true;
			isSelected = false;
			doExchange();
		}
	}

	// 移动
	private void moveRightDown() {//右下
		// Move helpers share one rule. At the board edge the selection is dropped first, so the
		// cursor wraps to the far side and no swap happens. For example, 7+1 wraps to 0 and 0-1
		// becomes (−1+8)%8 = 7.
		if (currentX == 7 || currentY ==7)
			isSelected = false;
		currentX++;
		currentX = currentX % BODY_W;
		currentY++;
		currentY = currentY % BODY_H;
		setExchange();
	}

	private void moveLeftDown() {//左下
		if (currentX == 0 || currentY == 7)
			isSelected = false;
		currentX--;
		currentX = (currentX + BODY_W) % BODY_W;
		currentY++;
		currentY = currentY % BODY_H;
		setExchange();
	}

	private void moveRightUp() {//右上
		if (currentY == 0 || currentX == 7)
			isSelected = false;
		currentX++;
		currentX = currentX % BODY_W;
		currentY--;
		currentY = (currentY + BODY_H) % BODY_H;
		setExchange();
	}

	private void moveLeftUp() {//左上
		if (currentX == 0 || currentY == 0)
			isSelected = false;
		currentX--;
		currentX = (currentX + BODY_W) % BODY_W;
		currentY--;
		currentY = (currentY + BODY_H) % BODY_H;
		setExchange();
	}

	private void moveUp() {
		if (currentY == 0)
			isSelected = false;
		currentY--;
		currentY = (currentY + BODY_H) % BODY_H;
		setExchange();
	}

	private void moveDown() {
		if (currentY == 7)
			isSelected = false;
		currentY++;
		currentY = currentY % BODY_H;
		setExchange();
	}

	private void moveLeft() {
		if (currentX == 0)
			isSelected = false;
		currentX--;
		currentX = (currentX + BODY_W) % BODY_W;
		setExchange();
	}

	private void moveRight() {
		if (currentX == 7)
			isSelected = false;
		currentX++;
		currentX = currentX % BODY_W;
		setExchange();
	}

	@Override
	// 定时执行逻辑并按间隔刷新画面
	public void run()
	{
		// Logic advances on every call. The redraw happens only when drawDelay has elapsed, so
		// with 20 and 150 ms about seven logic ticks pass per frame.
		logic();
		if (System.currentTimeMillis() - mLastDrawTime >= drawDelay) {
			invalidate();
			mLastDrawTime = System.currentTimeMillis();
		}
		
		// Clearing isRunning ends the loop after this call.
		if (isRunning)
			this.postDelayed(this, delay);
	}
	
	/**
	 * 绘制过关进度条
	 * @param canvas
	 */
	private void drawProgressBar(Canvas canvas) {
		final int BAR_HEIGHT = 12;
		final int BAR_BEGIN_Y = (int)(45 * scale);

		final int left = 6;
		final int top = BAR_BEGIN_Y;
		BitmapDrawable bmbar = new BitmapDrawable(imgBonusbar);
		bmbar.setBounds(left, top, 308, top + BAR_HEIGHT);
		bmbar.draw(canvas);

		BitmapDrawable bmbar_fill = new BitmapDrawable(imgBonusbar_fill);
		// The fill width is proportional to progress: curScore 250 of 500 gives a right edge of
		// 153. The x coordinates are not scaled, while the top is.
		float right = 306 * curScore * 1.0f / getCurLevelScore() ;
		bmbar_fill.setBounds(left + 1, top + 2, (int)(right), top + BAR_HEIGHT - 2);
		bmbar_fill.draw(canvas);
	}

	/*
	 * 返回游戏时恢复游戏数据
	 */
	public void restoreData(int level, int score, int curScore) {
		// Only the level and the score counters are restored. The board itself is not set here.
		this.mBonus = level;
		this.gameScore = score;
		this.curScore = curScore;
	}

	/*
	 * 显式地首先消除所有持有的堆内对象，使其尽快被JVM收集，
	 * 从而更节省GameView占有的内存
	 */
	public void freeObject() {
		// onDraw must not run after this, because the drawing paths dereference these fields
		// without checking for null.
		bg = null;
		bmTop = null;
		cursor1 = null;
		imgBonusbar_fill = null;
		imgBonusbar = null;
		imgScore = null;
		imgBonus = null;
		block = null;
	}
}
