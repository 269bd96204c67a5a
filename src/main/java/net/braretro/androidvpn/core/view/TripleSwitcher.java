/*
 * Draws a three-slot switch: a rounded track, a round knob with a drop shadow, and an icon on the
 * knob that spins while the knob sits in the middle slot. The int position holds the chosen slot,
 * while currentPosition and degree hold the knob's drawn x and the icon's angle. Animators drive
 * those two through their public setters, and each setter redraws. onSizeChanged turns the view
 * size into the knob radius and the three slot x values, onTouchEvent turns taps and drags into
 * slot changes, and onDraw paints from these fields. Every slot change calls the listener, so it
 * must be set before the first change.
 */
package net.braretro.androidvpn.core.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.utils.AndroidUtils;
import net.braretro.androidvpn.utils.BitmapUtils;

public class TripleSwitcher extends View {
    /**
     * Slot indexes stored in position; onChangePosition treats any value other than left or middle
     * as right.
     */
    public static int left = 0;
    public static int middle = 1;
    public static int right = 2;

    private int position;

    /**
     * Replaced on every slot change and every size change, and the old set is cancelled first, so
     * two sets do not drive currentPosition at once.
     */
    private AnimatorSet animatorSet = new AnimatorSet();
    /**
     * Spins the icon angle from 360 down to 0. prepare makes it repeat without end every 1500 ms,
     * and it is reused by each set that shows the middle slot.
     */
    private ObjectAnimator degreeAnimator = ObjectAnimator.ofFloat(this, "degree", 360, 0);

    /**
     * Knob centre x for each slot, set in onSizeChanged; they stay 0 until the first layout.
     */
    private float leftPosition;
    private float rightPosition;
    private float middlePosition;
    private float currentPosition;
    private float degree;

    private Paint backgroundPaint;
    private RectF backgroundRect;
    private LinearGradient backgroundShader;

    private Paint buttonPaint;
    private Paint buttonShadowPaint;
    private LinearGradient buttonShader;
    /**
     * Knob radius; the track corners use it too.
     */
    private float radius;
    /**
     * Blur of the knob shadow, also kept as a margin at the track ends.
     */
    private float shadowRadius;

    /**
     * Down point, compared with the up point to tell a tap from a drag.
     */
    private float startX;
    private float startY;
    /**
     * Set by any slot change and cleared on each down, so it marks a gesture that already moved
     * the knob.
     */
    private boolean hasMove;
    /**
     * True when the down landed in the knob's horizontal band; only then can a drag change the
     * slot.
     */
    private boolean hasInTouched;
    private int touchSlop;
    /**
     * Longest press in ms that still counts as a tap: pressed-state duration plus tap timeout.
     */
    private int clickTimeout;

    private Paint imagePaint;
    private Bitmap bitmapOnOff;
    private Bitmap bitmapLoading;
    private Bitmap currentBitmap;
    private ColorFilter colorImageOff;
    private ColorFilter colorImageOn;

    public Listener listener;

    public TripleSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepare();
    }

    private void prepare() {
        // leftPosition is still 0 here, so the knob starts at 0 until layout; onDraw falls back to
        // leftPosition while it is 0.
        currentPosition = leftPosition;
        hasMove = false;
        hasInTouched = false;

        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
        clickTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();

        shadowRadius = AndroidUtils.dpToPx(5);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundRect = new RectF();

        buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        buttonShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A software layer is used because shadow layers on shapes other than text are not drawn
        // by hardware acceleration on older API levels.
        setLayerType(LAYER_TYPE_SOFTWARE, buttonShadowPaint);
        buttonShadowPaint.setShadowLayer(shadowRadius, 0, AndroidUtils.dpToPx(2), Color.GRAY);

        imagePaint = new Paint();
        imagePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        bitmapOnOff = BitmapUtils.drawableToBitmap(AndroidUtils.getVectorDrawable(R.drawable.ic_onoff));
        bitmapLoading = BitmapUtils.drawableToBitmap(AndroidUtils.getVectorDrawable(R.drawable.ic_rotate));
        // SRC_ATOP paints the color only where the icon has pixels, so its shape and alpha are
        // kept.
        colorImageOff = new PorterDuffColorFilter(AndroidUtils.getColor(R.color.silver), PorterDuff.Mode.SRC_ATOP);
        colorImageOn = new PorterDuffColorFilter(AndroidUtils.getColor(R.color.light_green), PorterDuff.Mode.SRC_ATOP);
        this.position = left;
        degreeAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        degreeAnimator.setDuration(1500);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float X = event.getX();
        float Y = event.getY();
        // Slack in pixels on both sides of the knob for the hit test; only x is tested. With the
        // knob at 175 and radius 40, a down between 130 and 220 counts.
        float delta = 5;
        float minX = currentPosition - radius - delta;
        float maxX = currentPosition + radius + delta;
        float dX = event.getX() - startX;
        float dY = event.getY() - startY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = X;
                startY = Y;
                hasMove = false;
                if (minX < X && maxX > X) {
                    hasInTouched = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (hasInTouched) {
                    // Drag rules, e.g. slots 175, 200 and 225 with radius 40: from left any x past
                    // 175 goes to middle, from middle x below 160 goes back to left, and from
                    // right x below 200 goes straight to left, skipping middle.
                    if (position == left) {
                        if (X > leftPosition) {
                            onChangePosition(middle);
                        }
                    } else if (position == middle) {
                        if (X < middlePosition - radius) {
                            onChangePosition(left);
                        }
                    } else if (position == right) {
                        if (X < middlePosition) {
                            onChangePosition(left);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Time since the down, in ms, for the tap test.
                float duration = event.getEventTime() - event.getDownTime();
                // A short, still tap on the knob steps left to middle and right to left; a drag
                // that already changed the slot fails the !hasMove test.
                if (position != middle && !hasMove && minX < X && maxX > X && Math.abs(dX) < touchSlop && Math.abs(dY) < touchSlop && duration < clickTimeout) {
                    onClickNextPosition();
                } else if (position == middle && !hasMove && minX < X && maxX > X && Math.abs(dX) < touchSlop && Math.abs(dY) < touchSlop && duration < clickTimeout) {
                    onClickPosition(left);
                } else if (hasMove) {
                    onClickPosition(position);
                }
                // Cleared so that the next gesture must hit the knob again.
                hasInTouched = false;
                break;
            default:
                // Other actions, such as extra pointers, are left unhandled.
                return false;
        }
        return true;
    }

    private void onClickNextPosition() {
        if (position == left) {
            onClickPosition(middle);
        } else if (position == middle) {
            onClickPosition(right);
        } else if (position == right) {
            onClickPosition(left);
        }
    }

    /**
     * Reports the click after the change, so onStateChanged, when the slot differs, comes before
     * onClick.
     */
    private void onClickPosition(int pos) {
        onChangePosition(pos);
        listener.onClick(pos);
    }

    /**
     * Animates the knob from wherever it is drawn now, so a change made during a slide starts from
     * the current x.
     */
    public void onChangePosition(int pos) {
        // A repeat of the current slot does nothing and calls no listener.
        if (position == pos) {
            return;
        }
        position = pos;
        listener.onStateChanged(position);
        // Marks the gesture so that ACTION_UP does not also read it as a tap.
        hasMove = true;
        // The old set is cancelled before degree is reset to 0; otherwise a running spin could
        // write its angle over the 0.
        animatorSet.cancel();
        animatorSet = new AnimatorSet();
        if (position == left) {
            setDegree(0);
            currentBitmap = bitmapOnOff;
            animatorSet.play(ObjectAnimator.ofFloat(this, "currentPosition", currentPosition, leftPosition));
        } else if (position == middle) {
            currentBitmap = bitmapLoading;
            // with() starts the spin together with the slide, which keeps the animator's default
            // duration.
            animatorSet.play(ObjectAnimator.ofFloat(this, "currentPosition", currentPosition, middlePosition)).with(degreeAnimator);
        } else {
            setDegree(0);
            currentBitmap = bitmapOnOff;
            animatorSet.play(ObjectAnimator.ofFloat(this, "currentPosition", currentPosition, rightPosition));
        }
        animatorSet.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // A move under way aims at the old slots, so it stops and the knob is put in its slot.
        animatorSet.cancel();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // This first radius only feeds the height test below.
        radius = viewWidth / 4 - shadowRadius;
        // The height limits the knob size: the track is centered horizontally
        if (viewHeight < viewWidth / 2 - shadowRadius) {
            radius = viewHeight / 2 - shadowRadius;
            // Half the track width. Width 400, height 100 and shadow 10 give radius 40, half width
            // 75, slots at 175, 200 and 225, and a track from 135 to 265, so the knob's edge meets
            // each track end.
            float width = (radius * 4 - shadowRadius) / 2;
            leftPosition = viewWidth / 2 - width + radius + shadowRadius;
            middlePosition = viewWidth / 2;
            rightPosition = viewWidth / 2 + width - radius - shadowRadius;
            currentPosition = position == middle ? middlePosition : position == right ? rightPosition : leftPosition;
            // The track is 0.8 of the knob's diameter tall and centred vertically.
            float divHeight = (float) (radius * 0.8);
            backgroundRect.set(viewWidth / 2 - width + shadowRadius, viewHeight / 2 - divHeight, viewWidth / 2 + width - shadowRadius, viewHeight / 2 + divHeight);
            // Gradients are made on the first size change only and kept after that.
            if (buttonShader == null) {
                buttonShader = new LinearGradient(0, shadowRadius, 0, getHeight() - shadowRadius, Color.WHITE, Color.parseColor("#e2e3e4"), Shader.TileMode.MIRROR);
            }
            if (backgroundShader == null) {
                backgroundShader = new LinearGradient(viewWidth / 2 - width + shadowRadius, 0, (viewWidth / 2 + width - shadowRadius), 0, AndroidUtils.getColor(R.color.leftSignIn), AndroidUtils.getColor(R.color.rightSignIn), Shader.TileMode.MIRROR);
            }
        } else {
            // Width-limited case: width and height 200 with shadow 10 give radius 50, slots at 60,
            // 100 and 140, and a track from 10 to 190, again flush with the knob's edge at each
            // end.
            radius = viewWidth / 4;
            float divHeight = (float) (radius * 0.8);
            leftPosition = viewWidth / 2 - radius + shadowRadius;
            middlePosition = viewWidth / 2;
            rightPosition = viewWidth / 2 + radius - shadowRadius;
            currentPosition = position == middle ? middlePosition : position == right ? rightPosition : leftPosition;
            backgroundRect.set(shadowRadius, viewHeight / 2 - divHeight, viewWidth - shadowRadius, viewHeight / 2 + divHeight);
            if (buttonShader == null) {
                buttonShader = new LinearGradient(0, viewHeight / 2 - radius, 0, viewHeight / 2 + radius, Color.WHITE, Color.parseColor("#e2e3e4"), Shader.TileMode.MIRROR);
            }
            if (backgroundShader == null) {
                backgroundShader = new LinearGradient(shadowRadius, 0, viewWidth - shadowRadius, 0, AndroidUtils.getColor(R.color.leftSignIn), AndroidUtils.getColor(R.color.rightSignIn), Shader.TileMode.MIRROR);
            }
        }
        buttonPaint.setShader(buttonShader);
        // scaleDown gets radius / 0.8, that is 50 for a radius of 40, and its result replaces the
        // field, so a later size change starts from this bitmap.
        bitmapOnOff = BitmapUtils.scaleDown(bitmapOnOff, (float) (radius / 0.8), true);
        bitmapLoading = BitmapUtils.scaleDown(bitmapLoading, (float) (radius / 0.8), true);
        currentBitmap = position == middle ? bitmapLoading : bitmapOnOff;
        // The knob already sits in the middle slot, so only the spin is restarted.
        if (position == middle) {
            animatorSet = new AnimatorSet();
            animatorSet.play(degreeAnimator);
            animatorSet.start();
        }
    }

    /**
     * The spin repeats without end, so it stops with the rest of the set while the view is
     * detached, and starts again if the view is attached again in the middle.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isStarted keeps the spin from being started twice when a size change has already started
        // it.
        if (position == middle && !animatorSet.isStarted()) {
            animatorSet.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        animatorSet.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float viewHeight = getHeight();
        // Before layout or the first move currentPosition is 0; this puts the knob in the left
        // slot.
        if (currentPosition == 0) {
            currentPosition = leftPosition;
        }
        // Left and middle get a grey track and icon. Right gets the gradient track and a green icon.
        if (position == left) {
            backgroundPaint.setColor(AndroidUtils.getColor(R.color.silver));
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setShader(null);
            imagePaint.setColorFilter(colorImageOff);
            canvas.drawBitmap(currentBitmap, currentPosition - (currentBitmap.getWidth() / 2), (viewHeight / 2f) - (currentBitmap.getHeight() / 2), imagePaint);
        } else if (position == middle) {
            imagePaint.setColorFilter(colorImageOff);
            backgroundPaint.setColor(AndroidUtils.getColor(R.color.silver));
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setShader(null);
            canvas.drawBitmap(currentBitmap, currentPosition - (currentBitmap.getWidth() / 2), (viewHeight / 2f) - (currentBitmap.getHeight() / 2), imagePaint);
        } else if (position == right) {
            // No silver color is set for right; the gradient shader supplies the track colors.
            backgroundPaint.setShader(backgroundShader);
            imagePaint.setColorFilter(colorImageOn);
        }
        // Paint order is track, then the shadow circle 1dp smaller than the knob, then the knob,
        // so the knob covers the track.
        canvas.drawRoundRect(backgroundRect, radius, radius, backgroundPaint);
        canvas.drawCircle(currentPosition, viewHeight / 2f, radius - AndroidUtils.dpToPx(1), buttonShadowPaint);
        canvas.drawCircle(currentPosition, viewHeight / 2f, radius, buttonPaint);
        canvas.save();
        // Only the icon is rotated, around the knob centre; save and restore keep the rotation off
        // any later drawing.
        canvas.rotate(degree, currentPosition, viewHeight / 2);
        float dx = currentPosition - currentBitmap.getWidth() / 2;
        float dy = viewHeight / 2f - currentBitmap.getHeight() / 2;
        // The icon is centred only when the knob rests exactly at the middle slot; elsewhere,
        // including during a slide, it is drawn 2dp higher.
        if (currentPosition == middlePosition) {
            canvas.drawBitmap(currentBitmap, dx, dy, imagePaint);
        } else {
            canvas.drawBitmap(currentBitmap, dx, dy - AndroidUtils.dpToPx(2), imagePaint);
        }
        canvas.restore();
    }

    // The setters are public, so that ObjectAnimator finds them by reflection.
    public void setCurrentPosition(float position) {
        this.currentPosition = position;
        invalidate();
    }

    public void setDegree(float degree) {
        this.degree = degree;
        invalidate();
    }

    public int getPosition() {
        return position;
    }

    @Override
    public boolean hasOverlappingRendering() {
        // False lets the framework apply view alpha while drawing, without an offscreen buffer.
        return false;
    }

    /**
     * onStateChanged fires on every real slot change, from touch or from outside; onClick fires
     * only after a tap on the knob or a drag that changed the slot.
     */
    public interface Listener {
        void onStateChanged(int position);

        void onClick(int position);
    }
}
