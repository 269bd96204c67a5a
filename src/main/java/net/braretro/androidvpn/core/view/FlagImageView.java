/*
 * Shows an image with a translucent black rectangle painted over it, or, after drawFillColor, a
 * rectangle in a given colour in place of the image. The overlay alpha is read from the
 * flagShadowAlpha attribute during construction, onSizeChanged fits the rectangle to the view, and
 * onDraw paints the rectangle after the image.
 */
package net.braretro.androidvpn.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.utils.AndroidUtils;

public class FlagImageView extends AppCompatImageView {
    private Paint paint;
    private Rect rect;
    /**
     * Alpha from 0 to 255 for the black overlay; the default of 0 makes the overlay invisible.
     */
    private int rectAlpha = 0;
    private boolean alphaRect;

    public FlagImageView(Context context) {
        super(context);
        prepare(context, null);
    }

    public FlagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepare(context, attrs);
    }

    public FlagImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepare(context, attrs);
    }

    private void prepare(Context context, AttributeSet attrs) {
        initAttributes(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // initAttributes has to run before this line, since the colour is built from rectAlpha.
        paint.setColor(Color.argb(rectAlpha, 0, 0, 0));
        
        rect = new Rect();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlagImageView);

        if (typedArray == null) {
            return;
        }

        try {
            rectAlpha = typedArray.getInt(R.styleable.FlagImageView_flagShadowAlpha, 0);
        } finally {
            // The TypedArray is recycled even if reading the attribute throws.
            typedArray.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != 0 && h != 0) {
            getDrawingRect(rect);

            // The rectangle reaches 1 dp beyond the top and bottom of the drawing area.
            rect.top -= AndroidUtils.dpToPx(1);
            rect.bottom += AndroidUtils.dpToPx(1);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Once drawFillColor has been called the image is skipped and only the rectangle is
        // painted.
        if (!alphaRect) {
            super.onDraw(canvas);
        }
        canvas.drawRect(rect, paint);
    }

    public void drawFillColor(int color, Rect rect) {
        alphaRect = true;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // The caller's Rect is kept, not copied, so a later onSizeChanged writes the view's bounds
        // into that same object; nothing in this class sets alphaRect back to false.
        this.rect = rect;
    }
}
