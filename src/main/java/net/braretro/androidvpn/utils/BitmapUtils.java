package net.braretro.androidvpn.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

    /**
     * Draws the drawable at its intrinsic size (1 px if it has none) without changing it.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            Bitmap source = ((BitmapDrawable) drawable).getBitmap();
            return source.copy(Bitmap.Config.ARGB_8888, true);
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable copy = drawable.getConstantState() != null ? drawable.getConstantState().newDrawable().mutate() : drawable;
        copy.setBounds(0, 0, width, height);
        copy.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Scales proportionally so that the larger side equals maxSize.
     */
    public static Bitmap scaleDown(Bitmap source, float maxSize, boolean filter) {
        float ratio = maxSize / Math.max(source.getWidth(), source.getHeight());
        int width = Math.max(Math.round(ratio * source.getWidth()), 1);
        int height = Math.max(Math.round(ratio * source.getHeight()), 1);
        return Bitmap.createScaledBitmap(source, width, height, filter);
    }

    /**
     * Fills the shape (alpha) of the source with a linear gradient from the top to the bottom.
     */
    public static Bitmap addGradientToBitmap(Bitmap source, int fromColor, int toColor) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, null);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, source.getHeight(), fromColor, toColor, Shader.TileMode.CLAMP));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawRect(0, 0, source.getWidth(), source.getHeight(), paint);
        return result;
    }
}
