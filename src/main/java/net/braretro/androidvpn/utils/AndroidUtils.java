/*
 * Static helpers that convert sizes, load colours, strings and drawables, and check the locale,
 * the network state and the email format. All of them work through the application object from
 * App.getInstance(), so each relies on it returning the running application.
 */
package net.braretro.androidvpn.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;

import java.util.Locale;

import net.braretro.androidvpn.App;

public class AndroidUtils
{

    private static final String DRAWABLE_IDENTIFIER = "drawable";

    public static int spToPx(float sp)
    {
        // Scales by the font-scaled density and then truncates: with a scale of 2.5, 15 sp is 37.5
        // and returns 37.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, App.getInstance().getResources().getDisplayMetrics());
    }

    public static int dpToPx(int dp)
    {
        // Uses the screen's logical density. At a density of 2, 10 dp gives 20 px.
        float px = dp * App.getInstance().getResources().getDisplayMetrics().density;
        // Rounds to the nearest value, so at density 1.5, 3 dp (4.5 px) becomes 5.
        return Math.round(px);
    }

    public static int getColor(int resId)
    {
        return ContextCompat.getColor(App.getInstance(), resId);
    }

    public static String getString(int resId)
    {
        return App.getInstance().getResources().getString(resId);
    }

    public static void setTintDrawable(Drawable drawable, int color)
    {
        DrawableCompat.setTint(drawable, color);
    }

    public static Bitmap getBitmapFromVectorDrawable(int id)
    {
        return BitmapUtils.drawableToBitmap(getVectorDrawable(id));
    }

    public static Drawable getDrawable(int drawableRes)
    {
        Drawable drawable;
        // From Lollipop on, the theme-aware overload is used with no theme; older versions only
        // have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            drawable = App.getInstance().getResources().getDrawable(drawableRes, null);
        } else
        {
            drawable = App.getInstance().getResources().getDrawable(drawableRes);
        }
        return drawable;
    }

    public static Drawable getVectorDrawable(int vectorDrawableId)
    {
        // Loads the resource through the support library so vector drawables work on older
        // versions; no theme is applied.
        return VectorDrawableCompat.create(App.getInstance().getResources(), vectorDrawableId, null);
    }

    public static ColorStateList getColorStateList(int colorStateListId)
    {
        return ContextCompat.getColorStateList(App.getInstance(), colorStateListId);
    }

    /**
     * Compares only the language of the default locale, so Russian with any region matches.
     */
    public static boolean isRuLocale()
    {
        Locale myLocale = Locale.getDefault();
        Locale ruLocale = new Locale("ru");
        return myLocale.getLanguage().equals(ruLocale.getLanguage());
    }

    public static Drawable getVectorDrawableForName(String name)
    {
        // The drawable is looked up by resource name in the app's own package; getIdentifier gives
        // 0 for an unknown name.
        return getVectorDrawable(App.getInstance().getResources().getIdentifier(name, DRAWABLE_IDENTIFIER, App.getInstance().getPackageName()));
    }

    public static boolean isConnected()
    {
        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        return isConnected;
    }

    public static boolean isValidEmail(String value)
    {
        // Null or empty text is rejected before the pattern is applied.
        return !TextUtils.isEmpty(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }
}
