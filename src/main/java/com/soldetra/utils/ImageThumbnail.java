package com.soldetra.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales a photo down to a thumbnail.
 */
public class ImageThumbnail {

	/**
	 * The whole number the width and height are divided by so the picture fits maxW x maxH; at
	 * least 1, so a picture already small enough keeps its size.
	 */
	public static int reckonThumbnail(int w, int h, int maxW, int maxH) {
		int scale = 1;
		if (w > maxW || h > maxH) {
			scale = (int) Math.ceil(Math.max((float) w / maxW, (float) h / maxH));
		}
		return scale;
	}

	/**
	 * Returns a new w x h bitmap of the picture, so the caller may recycle the original.
	 */
	public static Bitmap PicZoom(Bitmap bmp, int w, int h) {
		Bitmap zoomed = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(zoomed).drawBitmap(bmp, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
		return zoomed;
	}
}
