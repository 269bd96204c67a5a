/*
 * Custom bottom bar with three tabs: auto select, countries and favourites, at positions 0, 1 and
 * 2. Every constructor loads the two color state lists and then inflates the tab layout, caching
 * its icon, label and container views. setActive recolors the tabs so one is highlighted.
 * setOnClickListener hands a single listener to the three containers, so callers tell tabs apart
 * by the clicked view.
 */
package net.braretro.androidvpn.core.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.utils.AndroidUtils;

public class BottomNavigation extends FrameLayout {

    public static final int AUTO_SELECT_POSITION = 0;
    public static final int COUNTRIES_POSITION = 1;
    public static final int FAVOURITES_POSITION = 2;
    private ImageView autoSelectImageView, countriesImageView, favoritesImageView;
    private TextView autoSelectTextView, countriesTextView, favoritesTextView;
    private RelativeLayout autoSelectLayout, countriesLayout, favouritesLayout;
    /**
     * These ints come from field initializers, which run before any constructor body; icons use
     * them as color filters, while labels use the ColorStateList pair.
     */
    private int disabledColor = AndroidUtils.getColor(R.color.textColorTabs);
    private int enabledColor = AndroidUtils.getColor(R.color.light_green);
    private ColorStateList disabledColorStateList;
    private ColorStateList enabledColorStateList;

    public BottomNavigation(Context context) {
        super(context);

        disabledColorStateList = AndroidUtils.getColorStateList(R.color.textColorTabs);
        enabledColorStateList = AndroidUtils.getColorStateList(R.color.light_green);

        initView();
    }

    public BottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);

        disabledColorStateList = AndroidUtils.getColorStateList(R.color.textColorTabs);
        enabledColorStateList = AndroidUtils.getColorStateList(R.color.light_green);

        initView();
    }

    public BottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        disabledColorStateList = AndroidUtils.getColorStateList(R.color.textColorTabs);
        enabledColorStateList = AndroidUtils.getColorStateList(R.color.light_green);

        initView();
    }

    private void initView() {

        // Inflated without a parent, so the root gets explicit MATCH_PARENT params before it is
        // added to this frame.
        View view = inflate(getContext(), R.layout.bottom_navigation, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // findViewById runs on the inflated view, not on this frame, because the view is added
        // only at the end of initView.
        autoSelectImageView = view.findViewById(R.id.auto_select_icon);
        autoSelectImageView.setImageDrawable(AndroidUtils.getVectorDrawable(R.drawable.ic_auto_select));
        autoSelectTextView = view.findViewById(R.id.auto_select_label);
        autoSelectLayout = view.findViewById(R.id.auto_select_layout);

        countriesLayout = view.findViewById(R.id.countries_layout);
        countriesImageView = view.findViewById(R.id.countries_icon);
        countriesImageView.setImageDrawable(AndroidUtils.getVectorDrawable(R.drawable.ic_countries));
        countriesTextView = view.findViewById(R.id.countries_label);

        favouritesLayout = view.findViewById(R.id.favourite_layout);
        favoritesImageView = view.findViewById(R.id.favorites_icon);
        favoritesImageView.setImageDrawable(AndroidUtils.getVectorDrawable(R.drawable.ic_favorites));
        favoritesTextView = view.findViewById(R.id.favorite_label);

        addView(view);
    }

    /**
     * Starts all three tabs in the disabled colors and switches one to enabled. Any position other
     * than 0 or 1 highlights favourites, so 2 and an out-of-range 5 give the same result.
     */
    public void setActive(int position) {

        int autoSelectColor = disabledColor;
        int countriesColor = disabledColor;
        int favoritesColor = disabledColor;

        ColorStateList autoSelectColorStateList = disabledColorStateList;
        ColorStateList countriesColorStateList = disabledColorStateList;
        ColorStateList favoritesColorStateList = disabledColorStateList;

        if (position == AUTO_SELECT_POSITION) {
            autoSelectColor = enabledColor;
            autoSelectColorStateList = enabledColorStateList;
        } else if (position == COUNTRIES_POSITION) {
            countriesColor = enabledColor;
            countriesColorStateList = enabledColorStateList;
        } else {
            favoritesColor = enabledColor;
            favoritesColorStateList = enabledColorStateList;
        }

        autoSelectImageView.setColorFilter(autoSelectColor);
        countriesImageView.setColorFilter(countriesColor);
        favoritesImageView.setColorFilter(favoritesColor);

        autoSelectTextView.setTextColor(autoSelectColorStateList);
        countriesTextView.setTextColor(countriesColorStateList);
        favoritesTextView.setTextColor(favoritesColorStateList);
    }

    /**
     * The frame itself gets no listener; each tab container does, so the View passed to the
     * listener is the tapped container, whose id identifies the tab.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        autoSelectLayout.setOnClickListener(l);
        countriesLayout.setOnClickListener(l);
        favouritesLayout.setOnClickListener(l);
    }

    public void setTextViewsInvisible() {
        // GONE removes the labels from layout, not just from sight.
        autoSelectTextView.setVisibility(GONE);
        countriesTextView.setVisibility(GONE);
        favoritesTextView.setVisibility(GONE);
    }
}
