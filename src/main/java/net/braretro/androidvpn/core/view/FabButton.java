/*
 * Draws a filled circle with a white-tinted vector icon centred in it, all painted in onDraw
 * rather than through child views or a background. Each of the four constructors calls prepare,
 * which builds both paints and turns the drawable into a bitmap once. onSizeChanged sets the
 * circle colour once the view has a real size, and onDraw sizes everything from the view height.
 */
package net.braretro.androidvpn.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.utils.AndroidUtils;
import net.braretro.androidvpn.utils.BitmapUtils;

public class FabButton extends View {
    private Paint circlePaint;
    private Paint bitmapPaint;
    private Bitmap arrowBitmap;

    public FabButton(Context context) {
        super(context);
        prepare();
    }

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepare();
    }

    public FabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepare();
    }

    public FabButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        prepare();
    }

    private void prepare() {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // SRC_ATOP keeps the icon's own alpha but replaces its colours with white, so the shape is
        // kept whatever colour the drawable had.
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(AndroidUtils.getColor(R.color.white),
                PorterDuff.Mode.SRC_ATOP));
        arrowBitmap = BitmapUtils.drawableToBitmap(AndroidUtils.getVectorDrawable(R.drawable.ic_done));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero-sized layouts are skipped, and until this runs with a real size the circle paint
        // keeps its default colour.
        if (w != 0 && h != 0) {
            circlePaint.setColor(AndroidUtils.getColor(R.color.light_green));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius is half the height and the centre sits at (r, r), so the circle fills the
        // left-hand square of the view: a 56 px tall view gets a circle at (28, 28) with radius
        // 28.
        int r = getHeight() / 2;
        canvas.drawCircle(r, r, r, circlePaint);

        // Integer halves centre the bitmap on that same point; a 24 px icon starts at 28 - 12 = 16
        // on both axes.
        int arrowX = r - arrowBitmap.getWidth() / 2;
        int arrowY = r - arrowBitmap.getHeight() / 2;
        canvas.drawBitmap(arrowBitmap, arrowX, arrowY, bitmapPaint);
    }
}
