/*
 * Concrete menu configurator. Its only addition to MenuConfiguratorWrapper is the navigation
 * header's logo, set to the app's ic_logo drawable. The parent's configure builds the rest of the
 * header and menu.
 */
package net.braretro.androidvpn.modules.main;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.utils.AndroidUtils;

public class MenuConfigurator extends MenuConfiguratorWrapper {

    public MenuConfigurator(Activity activity, UserRepository userRepository) {
        super(activity, userRepository);
    }

    @Override
    public void configureUserLogoImageView(View headerView) {
        // Looked up in the header passed in, which configure has inflated but not yet attached.
        ImageView imageView = headerView.findViewById(R.id.user_logo);
        Drawable drawable = AndroidUtils.getDrawable(R.drawable.ic_logo);
        imageView.setImageDrawable(drawable);
    }
}
