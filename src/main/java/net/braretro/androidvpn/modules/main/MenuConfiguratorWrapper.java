/*
 * Builds the side navigation drawer. configure inflates the header layout and lets a subclass set
 * the logo through configureUserLogoImageView. It then fills the name, email and active protocol
 * from UserRepository, attaches the header and adds six fixed menu entries. The entry constants
 * serve as both item id and sort order, so a click handler can compare against them. Repository
 * values are read once per configure call, so the header does not update itself when the user or
 * protocol changes later.
 */
package net.braretro.androidvpn.modules.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.braretro.androidvpn.Constants;
import net.braretro.androidvpn.R;
import net.braretro.androidvpn.data.repository.user.UserRepository;

public abstract class MenuConfiguratorWrapper {

    /**
     * Each constant is passed as both the item id and the order of its entry. Entries therefore
     * appear in this numeric order, and click handlers compare the clicked item's id with these
     * values.
     */
    static final int SETTINGS = 0;
    static final int SELECT_SUBSCRIPTION = 1;
    static final int CONTACTS = 2;
    static final int FAQ = 3;
    static final int PRIVACY_POLICY = 4;
    static final int LOG_OUT = 5;

    private final Activity activity;
    private final UserRepository userRepository;

    MenuConfiguratorWrapper(Activity activity, UserRepository userRepository) {
        this.activity = activity;
        this.userRepository = userRepository;
    }

    /**
     * Each call inflates and adds another header and another six entries instead of replacing
     * existing ones, so it is meant to run once per NavigationView.
     */
    void configure(NavigationView navigationView) {
        // The decor root is passed only so the header gets layout parameters. attachToRoot is
        // false, and addHeaderView attaches the header further down.
        @SuppressLint("InflateParams")
        View headerView = LayoutInflater.from(activity)
            .inflate(R.layout.nav_header_main, (ViewGroup) activity.getWindow().getDecorView().getRootView(), false);

        configureUserLogoImageView(headerView);

        TextView email = headerView.findViewById(R.id.email);
        TextView name = headerView.findViewById(R.id.username);
        name.setText(userRepository.getUsername());
        email.setText(userRepository.getEmail());

        TextView currentProtocolTextView = headerView.findViewById(R.id.active_protocol);
        // Only two values can show: a false isTCP always displays the UDP enum name.
        String protocol = userRepository.isTCP() ? Constants.Protocols.TCP.name() : Constants.Protocols.UDP.name();
        String currentProtocolText = String.format(activity.getString(R.string.current_protocol_is), protocol);
        currentProtocolTextView.setText(currentProtocolText);

        navigationView.addHeaderView(headerView);

        Menu menu = navigationView.getMenu();
        menu.add(Menu.NONE, SETTINGS, SETTINGS, activity.getString(R.string.settings_title));
        menu.add(Menu.NONE, SELECT_SUBSCRIPTION, SELECT_SUBSCRIPTION, activity.getString(R.string.my_subscriptions));
        menu.add(Menu.NONE, CONTACTS, CONTACTS, activity.getString(R.string.support_menu_label));
        menu.add(Menu.NONE, FAQ, FAQ, activity.getString(R.string.faq_menu_label, activity.getString(R.string.app_brand)));
        menu.add(Menu.NONE, PRIVACY_POLICY, PRIVACY_POLICY, activity.getString(R.string.policy_menu_label));
        // Uses the add overload that takes a string resource id, where the other entries resolve
        // their titles with getString first.
        menu.add(Menu.NONE, LOG_OUT, LOG_OUT, R.string.log_out);
    }

    /**
     * Hook run on the newly inflated header before its text views are filled.
     */
    public abstract void configureUserLogoImageView(View headerView);
}
