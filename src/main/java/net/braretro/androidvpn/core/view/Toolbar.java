/*
 * A toolbar that inflates its content from a layout, tops it with a strip as tall as the system
 * status bar, and starts with title, subtitle, left button and logo all hidden. Callers choose a
 * look with showMainBar, showAdditionalBar or showSettingsBar, fill the text with setTitle and
 * setSubTitle, and slide the two text lines with showSubTitle and hideSubTitle. Listeners passed
 * to setOnClickListener go to the left button.
 */
package net.braretro.androidvpn.core.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.utils.AndroidUtils;

public class Toolbar extends FrameLayout {
    private ImageView logoTextImageView;
    private ImageView leftImageView;
    private LinearLayout logoLayout;
    private TextView toolbarTitle;
    private TextView toolbarSubTitle;

    public Toolbar(Context context) {
        super(context);
        initView();
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View layout = inflate(getContext(), R.layout.toolbar, null);

        int statusBarHeight = getStatusBarHeight();

        FrameLayout statusBar = layout.findViewById(R.id.status_bar_background);
        // The background strip is given exactly the system status bar height.
        statusBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight));

        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        logoLayout = layout.findViewById(R.id.logo_layout);
        logoTextImageView = layout.findViewById(R.id.logo_text_icon);
        leftImageView = layout.findViewById(R.id.left_button);
        toolbarTitle = layout.findViewById(R.id.toolbar_title);

        // Runs once, after the first layout gives the title a height, and moves the subtitle one
        // title-height down; the listener removes itself so later layouts don't reset the offsets
        // that the animations set.
        toolbarTitle.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        toolbarSubTitle.setTranslationY(toolbarTitle.getHeight());
                        toolbarTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // toolbarSubTitle is assigned after the listener is registered but before any layout pass
        // can run it.
        toolbarSubTitle = layout.findViewById(R.id.toolbar_subtitle);
        setInvisible(toolbarTitle, toolbarSubTitle, leftImageView, logoLayout);
        addView(layout);
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and the height then
        // stays 0.
        if (resourceId > 0) {
            result = getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void showMainBar() {
        Drawable drawable = AndroidUtils.getVectorDrawable(R.drawable.ic_menu_black_24dp);
        AndroidUtils.setTintDrawable(drawable, AndroidUtils.getColor(android.R.color.white));
        leftImageView.setImageDrawable(drawable);
        setVisible(logoTextImageView, leftImageView, logoLayout);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The toolbar itself gets no click listener; only the left button does.
        leftImageView.setOnClickListener(listener);
    }

    private void setInvisible(View... views) {
        for (View view : views) {
            view.setVisibility(GONE);
        }
    }

    private void setVisible(View... views) {
        for (View view : views) {
            view.setVisibility(VISIBLE);
        }
    }

    public void showAdditionalBar() {
        // Neither this nor showSettingsBar hides the logo or changes the left icon, so both show
        // the same views and keep whatever showMainBar set.
        setVisible(leftImageView, toolbarTitle, toolbarSubTitle);
    }

    public void showSettingsBar() {
        setVisible(leftImageView, toolbarTitle, toolbarSubTitle);
    }

    public void setTitle(String title) {
        toolbarTitle.setText(title);
    }

    public void setSubTitle(String subTitle) {
        toolbarSubTitle.setText(subTitle);
    }

    public void showSubTitle() {
        ObjectAnimator title = new ObjectAnimator();
        title.setDuration(400);
        title.setTarget(toolbarTitle);
        // With a single value the animator runs from the current translation. Integer division
        // truncates, so a 50 px title moves to -12, while the subtitle goes to a quarter of its
        // own height.
        title.setFloatValues(-toolbarTitle.getHeight() / 4);
        title.setProperty(View.TRANSLATION_Y);
        title.start();
        ObjectAnimator subtitle = new ObjectAnimator();
        subtitle.setDuration(400);
        subtitle.setTarget(toolbarSubTitle);
        subtitle.setFloatValues(toolbarSubTitle.getHeight() / 4);
        subtitle.setProperty(View.TRANSLATION_Y);
        subtitle.start();
    }

    public void hideSubTitle() {
        ObjectAnimator title = new ObjectAnimator();
        title.setDuration(400);
        title.setTarget(toolbarTitle);
        title.setFloatValues(0);
        title.setProperty(View.TRANSLATION_Y);
        title.start();
        ObjectAnimator subtitle = new ObjectAnimator();
        subtitle.setDuration(400);
        subtitle.setTarget(toolbarSubTitle);
        // The subtitle returns to its own height, whereas its first offset used the title's
        // height: with a 40 px title and a 30 px subtitle it starts at 40, moves to 7 on show and
        // to 30 on hide.
        subtitle.setFloatValues(toolbarSubTitle.getHeight());
        subtitle.setProperty(View.TRANSLATION_Y);
        subtitle.start();
    }
}
