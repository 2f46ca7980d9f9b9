/*
 * Holds floating "+score" labels: Add queues one at a given point, and each show call draws every
 * live label inside the width-by-height clip, then ages it.
 */
package com.ixsavex.jewels.classic;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

/**
 * Each added score is drawn as "+n" where it was made and floats up 3 pixels (times scale) on
 * every show, until it goes after showMax shows.
 */
public class ScoreBubble {
	Vector<Bubble> vector = new Vector<Bubble>();
	int width, height;
	public float scale = 1f;
	final int showMax = 10;

	public ScoreBubble(int w, int h){
		width = w;
		height = h;
	}

	public void Add(int x, int y, int score){
		vector.addElement(new Bubble(x, y, score));
	}

	public void show(Canvas canvas, Paint paint){
		canvas.save();
		canvas.clipRect(0, 0, width, height);
		// Walking backwards lets remove(i) drop an element without skipping the next one. With
		// showMax 10, the last draw is at frame 9, which is 27 pixels above y at scale 1.
		for(int i = vector.size() - 1; i >= 0; i--){
			Bubble b = vector.get(i);
			canvas.drawText("+" + b.score, b.x, b.y - b.frame * 3 * scale, paint);
			b.frame++;
			if (b.frame >= showMax){
				vector.remove(i);
			}
		}
		canvas.restore();
	}
	class Bubble{
		int x, y;
		int score;
		int frame;
		Bubble(int x, int y, int score){
			this.x = x;
			this.y = y;
			this.score = score;
		}
	}
}
