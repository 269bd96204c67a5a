/*
 * Holds the flag, name and star views of one double-VPN row. The constructor loads the star vector
 * and tints it silver. setFavourite redraws the current star image as a bitmap with a gradient
 * whose two ends are the same colour, so the star comes out a flat light green or silver.
 */
package net.braretro.androidvpn.modules.countries.doublevpn;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.utils.AndroidUtils;
import net.braretro.androidvpn.utils.BitmapUtils;

class DoubleVPNViewHolder extends RecyclerView.ViewHolder {


    // MARK: - Members
    ImageView flagImage;
    TextView serverName;
    ImageView starButton;


    // MARK: - Init
    DoubleVPNViewHolder(View itemView) {
        super(itemView);
        flagImage = itemView.findViewById(R.id.flag_image);
        serverName = itemView.findViewById(R.id.server_name);
        starButton = itemView.findViewById(R.id.star_view);
        starButton.setImageDrawable(AndroidUtils.getVectorDrawable(R.drawable.ic_star_black_24dp));
        Drawable starDrawable = starButton.getDrawable();
        AndroidUtils.setTintDrawable(starDrawable, AndroidUtils.getColor(R.color.silver));
    }


    // MARK: - Methods
    public void setFavourite(boolean isFavourite) {
        // Each call starts from whatever image the star shows now, which after the first call is
        // the bitmap set at the end of this method.
        Drawable drawable = starButton.getDrawable();
        Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
        int fromColor = AndroidUtils.getColor(isFavourite ? R.color.light_green
                : R.color.silver);
        Bitmap starBitmap = BitmapUtils.addGradientToBitmap(bitmap, fromColor, fromColor);
        starButton.setImageBitmap(starBitmap);
    }

}
