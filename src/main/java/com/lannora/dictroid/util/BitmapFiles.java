package com.lannora.dictroid.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmaps from resources and files, and the display measures they are sized by.
 */
public abstract class BitmapFiles {

    /**
     * Bytes per pixel of an ARGB_8888 bitmap.
     */
    private static final int BYTES_PER_PIXEL = 4;

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPixels(int dp, Context context) {
        return dpToPx(dp, context);
    }

    /**
     * Uses the system's display density, so it needs no context.
     */
    public static int pxToDp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The memory taken by a bitmap covering the given area in dp squared.
     */
    public static int estimateImageBytes(int areaDp, Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        return Math.round(areaDp * density * density) * BYTES_PER_PIXEL;
    }

    public static Display getDisplay(Context context) {
        return context.getSystemService(WindowManager.class).getDefaultDisplay();
    }

    public static Point getDisplaySize(Display display) {
        final Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static void getDisplaySize(Context context, Point size) {
        getDisplay(context).getSize(size);
    }

    /**
     * Null if the resource is not a bitmap.
     */
    public static Bitmap decodeResource(int resId, Context context) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Draws any drawable (such as an adaptive launcher icon) into a bitmap; null if there is none.
     */
    public static Bitmap loadIcon(int resId, Context context) {
        final Drawable drawable;
        try {
            drawable = context.getResources().getDrawable(resId, context.getTheme());
        } catch (Resources.NotFoundException e) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth()
                : Math.round(48 * metrics.density);
        final int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight()
                : width;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the bitmap as PNG, creating the file's folder if needed.
     */
    public static void writeBitmap(Bitmap bitmap, File file) throws IOException {
        final File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create folder: " + dir);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Unable to write bitmap: " + file);
            }
        }
    }
}
