/*
 * An EditText that removes its own hint and draws the hint text plus an icon itself, moving them
 * upward and shrinking them while the field is focused and empty. The constructor captures the
 * hint and loads the icon, and onSizeChanged computes the resting positions. onFocusChanged
 * animates textY, bitmapY and scale through the public setters, and onDraw paints the icon and
 * hint over the normal text using those values.
 */
package net.braretro.androidvpn.core.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextPaint;
import android.util.AttributeSet;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.utils.AndroidUtils;
import net.braretro.androidvpn.utils.BitmapUtils;

public class MaterialEditText extends AppCompatEditText {
    private int textPaddingStart = AndroidUtils.dpToPx(10);

    private Paint bitmapPaint;
    private Bitmap bitmap;
    private TextPaint textPaint;

    private float scale = 1f;
    private int bitmapX, bitmapY, textX, textY;
    private Rect textBounds = new Rect();
    private AnimatorSet animation = new AnimatorSet();
    private String textHint;

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // String.valueOf turns a null hint into the text "null"; clearing the real hint stops the
        // platform from drawing it a second time.
        textHint = String.valueOf(getHint());

        setHint(null);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(AndroidUtils.getColor(R.color.leftSignIn),
                PorterDuff.Mode.SRC_ATOP));

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(AndroidUtils.spToPx(18f));

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaterialEditText);
        try {
            bitmap = AndroidUtils.getBitmapFromVectorDrawable(typedArray.getResourceId(R.styleable.MaterialEditText_fieldIcon, 0));
            // The icon comes from the fieldIcon attribute and is scaled to 20 dp.
            bitmap = BitmapUtils.scaleDown(bitmap, AndroidUtils.dpToPx(20), false);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A fresh set for each focus change keeps earlier animators out of the new AnimatorSet,
        // and cancelling first stops a half-finished move from running against the new one.
        animation.cancel();
        animation = new AnimatorSet();
        String inputText = getText().toString();
        boolean notInput = inputText.isEmpty();

        if (focused) {
            // With text present nothing moves, so the label stays where the last animation left
            // it. For a 100 px field with a 40 px icon and 20 px tall hint text, focus moves
            // bitmapY from 30 to -40 and textY from 60 to -10.
            if (notInput) {
                animation.play(ObjectAnimator.ofInt(this, "textY", textY, -bitmap.getHeight() / 2 + textBounds.height() / 2))
                        .with(ObjectAnimator.ofInt(this, "bitmapY", bitmapY, -bitmap.getHeight()))
                        .with(ObjectAnimator.ofFloat(this, "scale", 1f, 0.7f));
                animation.setDuration(250).start();
            }
        } else if (notInput) {
            // Returns to the centred values computed in onSizeChanged; the scale restarts from 0.7
            // wherever it was.
            animation.play(ObjectAnimator.ofInt(this, "textY", textY, getHeight() / 2 + textBounds.height() / 2))
                    .with(ObjectAnimator.ofInt(this, "bitmapY", bitmapY, getHeight() / 2 - bitmap.getHeight() / 2))
                    .with(ObjectAnimator.ofFloat(this, "scale", 0.7f, 1f));
            animation.setDuration(250).start();
        }

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmapX = getPaddingStart();
        bitmapY = getHeight() / 2 - bitmap.getHeight() / 2;
        // The hint starts 10 dp to the right of the icon.
        textX = getPaddingStart() + textPaddingStart + bitmap.getWidth();
        textPaint.getTextBounds(textHint, 0, textHint.length(), textBounds);
        // textY is a baseline, so adding half the text height puts the text roughly in the
        // vertical centre.
        textY = getHeight() / 2 + textBounds.height() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Scaling after super.onDraw affects only the icon and hint and works about the canvas
        // origin, so their coordinates shrink too: at 0.7, a bitmapY of -40 draws at -28.
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, bitmapX, bitmapY, bitmapPaint);
        canvas.drawText(textHint, textX, textY, textPaint);
    }

    /**
     * The setters are named to match the "textY", "bitmapY" and "scale" property names given to
     * ObjectAnimator, and are public so that it finds them. Each invalidates so every animation
     * frame redraws.
     */
    public void setTextY(int textY) {
        this.textY = textY;
        invalidate();
    }

    public void setBitmapY(int bitmapY) {
        this.bitmapY = bitmapY;
        invalidate();
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
