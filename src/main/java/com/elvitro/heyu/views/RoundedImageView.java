package com.elvitro.heyu.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for round pictures; getCroppedBitmap makes the round bitmaps.
 */
public class RoundedImageView extends ImageView {

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Scales bmp to size x size and cuts the largest circle out of it; outside the circle the
	 * result is transparent.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bmp, int size) {
		Bitmap scaled = bmp;
		if (bmp.getWidth() != size || bmp.getHeight() != size) {
			scaled = Bitmap.createScaledBitmap(bmp, size, size, true);
		}
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the bitmap only where the circle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Rect rect = new Rect(0, 0, size, size);
		canvas.drawBitmap(scaled, rect, rect, paint);
		return output;
	}
}
