/*
 * Cuts a bitmap to a shape in two draws. The shape is first drawn opaque onto a blank ARGB canvas.
 * The source is then drawn with SRC_IN, which keeps source pixels only where the canvas already
 * has alpha. Swapping the two draws would leave nothing to mask against.
 */
package com.dordevo.sdk.unity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Cuts the player's icons to shape. Each method returns a new ARGB bitmap, transparent outside the
 * shape.
 */
public class ImageHelper {
  /** A copy of bitmap with its corners rounded to a radius of pixels. */
  public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Anti-aliasing gives the pixels on the shape's edge partial alpha, so the edge fades out
    // instead of stepping.
    canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, rect, rect, paint);
    return output;
  }

  /** A square copy of the centre of bitmap, its sides the shorter side, cut to the circle inside. */
  public static Bitmap getCircledBitmap(Bitmap bitmap) {
    // Example: a 1200×800 source gives size 800, left 200 and top 0, so columns 200 to 999 are
    // copied. A 100×60 icon becomes a 60×60 circle with transparent corners.
    int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
    int left = (bitmap.getWidth() - size) / 2;
    int top = (bitmap.getHeight() - size) / 2;
    Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
    return output;
  }
}
