/*
 * Opens a URL by starting whatever activity handles an ACTION_VIEW intent for it, using the given
 * context.
 */
package net.braretro.androidvpn.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Browser
{
    private final Context context;

    public Browser(Context context)
    {
        this.context = context;
    }

    public void open(String url)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }
}
