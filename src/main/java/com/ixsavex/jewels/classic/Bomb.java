/*
 * Keeps a list of points and animates a shrinking bitmap at each one. Each paint draws the bitmap
 * for a point's type, inset by translating pixels on every side, then adds 2 to translating. move
 * drops the points that have shrunk past half their bitmap width. Drawing is clipped to the width
 * and height given to the constructor.
 */
package com.ixsavex.jewels.classic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Vector;

public class Bomb {
	Vector<Point> vector = new Vector<Point>();
	Bitmap[] bitmap = null;
	int width, height;
	
	public Bomb(Bitmap[] mb, int w, int h){
		bitmap = mb;
		width = w;
		height = h;
	}
	
	public void add(int x, int y, int type){
		vector.addElement(new Point(x, y, type));
	}
	
	public void move(){
		for(int i = 0; i < vector.size(); i++){
			// For a bitmap 40 pixels wide, a point is removed once translating passes 20, so after
			// 11 paints (translating 22).
			if (vector.get(i).translating > bitmap[vector.get(i).type].getWidth()/2){
				vector.remove(i--);
			}
		}
		vector.trimToSize();
	}
	
	public void paint(Canvas canvas, Paint paint){
		canvas.save();
		canvas.clipRect(0, 0, width, height);
		for(int i = 0; i < vector.size(); i++){
			canvas.drawBitmap(bitmap[vector.get(i).type], null, 
					new Rect(
							vector.get(i).x + vector.get(i).translating, 
							vector.get(i).y + vector.get(i).translating,
							vector.get(i).x + bitmap[vector.get(i).type].getWidth() - vector.get(i).translating, 
							vector.get(i).y + bitmap[vector.get(i).type].getHeight() - vector.get(i).translating
					), 
					paint);
			vector.get(i).translating += 2;
		}
		canvas.restore();
	}
	class Point{
		int x, y;
		int type;
		int translating;
		Point(int x, int y, int type){
			this.x = x;
			this.y = y;
			this.type = type;
		}
	}
}
