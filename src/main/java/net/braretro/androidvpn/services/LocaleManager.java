package net.braretro.androidvpn.services;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the app's language. It uses only the context it is given, since App calls it from
 * attachBaseContext, before App.getInstance() is set.
 */
public class LocaleManager {

    private final Context context;

    public LocaleManager(Context context) {
        this.context = context;
    }

    /**
     * The language code the given context currently shows, such as "en".
     */
    public String getLanguage() {
        Locale locale = context.getResources().getConfiguration().locale;
        return (locale != null ? locale : Locale.getDefault()).getLanguage();
    }

    /**
     * Sets the default locale and updates the resources of the given context and of the
     * application in place. Returns the given context.
     */
    public Context changeLanguage(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        updateResources(context.getResources(), locale);
        Context application = context.getApplicationContext();
        if (application != null && application.getResources() != context.getResources()) {
            updateResources(application.getResources(), locale);
        }
        return context;
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
