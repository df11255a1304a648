/*
 * Replaces ImageView drawing with a horizontal strip cut from a master image 2048 units wide and
 * 682 tall. The strip is scaled to the view width and starts 52 units down. After drawing the full
 * image, it redraws a lower centre slice moved upward and blends it in with faded left, right and
 * top edges. If the drawable is not a bitmap, the view has no size, or the bitmap is null or
 * recycled, plain ImageView drawing is used.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

final class PersianCompactMasthead extends ImageView {
    /**
     * All layout constants are in master units; 682 is the master height used in part.
     */
    private static final float MASTER = 2048f;
    private static final float STRIP_TOP = 52f;
    private static final float AVATAR_LEFT = 780f, AVATAR_RIGHT = 1190f, AVATAR_TOP = 330f, AVATAR_BOTTOM = 617f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private final PorterDuffXfermode dstIn = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    PersianCompactMasthead(Context context, Typeface typeface) {
        super(context);
        setWillNotDraw(false);
    }

    private void part(Canvas canvas, Bitmap bitmap, int l, int t, int r, int b,
                      float dstLeft, float dstTop, float dstRight, float dstBottom) {
        // Converts master units to bitmap pixels, so for a 1024-pixel-wide bitmap, master x 780
        // becomes pixel 390.
        src.set(Math.round(l * bitmap.getWidth() / MASTER), Math.round(t * bitmap.getHeight() / 682f),
                Math.round(r * bitmap.getWidth() / MASTER), Math.round(b * bitmap.getHeight() / 682f));
        dst.set(dstLeft, dstTop, dstRight, dstBottom);
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || getWidth() <= 0 || getHeight() <= 0) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            super.onDraw(canvas);
            return;
        }

        int count = canvas.save();
        // One master unit maps to scale pixels: a 1024-wide view gives 0.5, and a 200-pixel-tall
        // view then shows master rows 52 to 452.
        float scale = getWidth() / MASTER;
        canvas.scale(scale, scale);
        float stripVisibleBottom = STRIP_TOP + getHeight() / scale;
        canvas.translate(0f, -STRIP_TOP);
        canvas.clipRect(0f, STRIP_TOP, MASTER, stripVisibleBottom);

        // Draw the full master, then redraw its lower avatar region shifted up with faded edges.
        part(canvas, bitmap, 0, 0, 2048, 682, 0f, 0f, MASTER, 682f);
        float avatarVisibleBottom = Math.min(stripVisibleBottom, AVATAR_BOTTOM);
        // The slice and its masks go into their own layer so the DST_IN masks fade only the slice,
        // not the full image already drawn below.
        int layer = canvas.saveLayer(AVATAR_LEFT, AVATAR_TOP, AVATAR_RIGHT, avatarVisibleBottom, null);
        // Source rows 395 to 682 land on 330 to 617, which lifts this region by 65 units.
        part(canvas, bitmap, 780, 395, 1190, 682,
                AVATAR_LEFT, AVATAR_TOP, AVATAR_RIGHT, AVATAR_BOTTOM);
        // DST_IN keeps the slice only as far as the gradient is opaque: first a fade over the
        // outer 12% at left and right, then a fade over the top 26% of the visible height.
        mask.setXfermode(dstIn);
        mask.setShader(new LinearGradient(AVATAR_LEFT, 0f, AVATAR_RIGHT, 0f,
                new int[]{0x00000000, 0xffffffff, 0xffffffff, 0x00000000}, new float[]{0f, .12f, .88f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRect(AVATAR_LEFT, AVATAR_TOP, AVATAR_RIGHT, avatarVisibleBottom, mask);
        mask.setShader(new LinearGradient(0f, AVATAR_TOP, 0f, avatarVisibleBottom,
                new int[]{0x00000000, 0xffffffff, 0xffffffff}, new float[]{0f, .26f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRect(AVATAR_LEFT, AVATAR_TOP, AVATAR_RIGHT, avatarVisibleBottom, mask);
        mask.setShader(null);
        mask.setXfermode(null);
        canvas.restoreToCount(layer);
        canvas.restoreToCount(count);
    }
}
