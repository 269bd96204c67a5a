/*
 * Checks sign-up: the checks made on the device and their order, a taken name reported by the
 * server, and a successful sign-up passing through the splash to a main screen without a
 * subscription. It also checks that the splash sign-in stores the token that configs need, that
 * the terms links follow the language, and the password eye. signUp fills the four fields and
 * presses signup_button. signUpBob ticks the terms, signs up and returns the splash intent.
 * splashToMain runs that splash and waits until the main screen has a fragment in vpn_container.
 */
package net.braretro.androidvpn.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.Arrays;
import java.util.Set;

import net.braretro.androidvpn.AppTestSupport;
import net.braretro.androidvpn.R;
import net.braretro.androidvpn.modules.main.MainActivity;
import net.braretro.androidvpn.modules.main.fragments.subscriptions.NoSubscriptionsFragment;
import net.braretro.androidvpn.modules.main.fragments.vpn.ready.VPNReadyFragment;
import net.braretro.androidvpn.modules.main.fragments.vpn.unavailable.VPNUnavailableFragment;
import net.braretro.androidvpn.modules.signin.SignInActivity;
import net.braretro.androidvpn.modules.signup.SignUpActivity;
import net.braretro.androidvpn.modules.splash.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class SignUpTest extends AppTestSupport {

    private static void signUp(SignUpActivity activity, String username, String email, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.username_input)).setText(username);
        ((EditText) activity.findViewById(R.id.email_input)).setText(email);
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        ((EditText) activity.findViewById(R.id.conf_password_input)).setText(confirm);
        activity.findViewById(R.id.signup_button).performClick();
    }

    private static SignUpActivity openSignUp() {
        return Robolectric.buildActivity(SignUpActivity.class).setup().get();
    }

    /** Signs up bob with accepted terms and returns the intent that opens the splash screen. */
    private static Intent signUpBob(SignUpActivity activity) {
        activity.findViewById(R.id.terms_checkbox).performClick();
        signUp(activity, "bob", "bob@example.org", "secret123", "secret123");
        Intent[] started = new Intent[1];
        // The intent is caught inside the condition through a one-slot array, because
        // getNextStartedActivity removes the entry it returns and it cannot be read again.
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(SplashActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static MainActivity splashToMain(Intent splash) {
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        MainActivity main = next(MainActivity.class);
        // Callers assert on the fragment in vpn_container, so the wait ensures one has been added.
        waitUntil(() -> main.getFragmentManager().findFragmentById(R.id.vpn_container) != null);
        return main;
    }

    @Test
    public void signUpFromSignInStoresTheUserAndReachesTheNoSubscriptionScreen() throws Exception {
        account(0, null, 0);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.signup).performClick();
        SignUpActivity activity = next(SignUpActivity.class);
        MainActivity main = splashToMain(signUpBob(activity));

        // The user added by account already holds id 1, so the new user must get 2.
        assertEquals(2, preferences().getInt("USER_ID", -1));
        assertEquals("bob", preferences().getString("USERNAME", null));
        assertEquals("bob@example.org", preferences().getString("EMAIL", null));
        assertTrue(preferences().getBoolean("IS_LOGGED_IN", false));
        // The new address must be in the set stored under this key.
        Set<String> signedUp = preferences().getStringSet("USERS_WHO_SING_UP_IN_APP", null);
        assertTrue(signedUp.contains("bob@example.org"));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.subscription_container) instanceof NoSubscriptionsFragment);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.vpn_container) instanceof VPNUnavailableFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.check_email_message).getVisibility());
    }

    @Test
    public void signUpResultIsDroppedWhenTheScreenIsClosedBeforeItRuns() throws Exception {
        ActivityController<SignUpActivity> screen = Robolectric.buildActivity(SignUpActivity.class).setup();
        screen.get().findViewById(R.id.terms_checkbox).performClick();
        signUp(screen.get(), "bob", "bob@example.org", "secret123", "secret123");
        destroyOncePosted(screen);
        assertTrue(preferences().getBoolean("IS_LOGGED_IN", false));
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void theSplashSignInAfterSignUpStoresTheTokenThatConfigsNeed() throws Exception {
        Intent splash = signUpBob(openSignUp());
        String id = String.valueOf(preferences().getInt("USER_ID", -1));
        // The package line is added after sign-up because it needs the id that the sign-up
        // produced.
        addLine("package", id, "10", "1", "Premium", "1700000000", String.valueOf(YEAR_AHEAD));
        preferences().edit().putBoolean("IS_ALLOWED_VPN", true).commit();
        MainActivity main = splashToMain(splash);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.vpn_container) instanceof VPNReadyFragment);

        // VPN permission was given before (IS_ALLOWED_VPN), so the system asks nothing; the user taps the knob.
        ShadowVpnService.setPrepareResult(null);
        tapSwitcher(main);
        // The engine is started with a profile only once the stand-in has served a config.
        assertEquals(OpenVPNService.class.getName(), engineStart().getComponent().getClassName());
    }

    @Test
    public void clientChecksComeInOrderAndTheServerMessageIsShown() throws Exception {
        account(0, null, 0);
        SignUpActivity activity = openSignUp();
        // Each call fixes the field named by the previous toast, so the toasts must come in order:
        // username, password, email, terms, then the confirmation.
        signUp(activity, "b", "bad", "short", "x");
        assertEquals(activity.getString(R.string.username_invalid_signup), ShadowToast.getTextOfLatestToast());
        signUp(activity, "bob", "bad", "short", "x");
        assertEquals(activity.getString(R.string.password_invalid_signup), ShadowToast.getTextOfLatestToast());
        signUp(activity, "bob", "bad", "secret123", "x");
        assertEquals(activity.getString(R.string.email_invalid_signup), ShadowToast.getTextOfLatestToast());
        signUp(activity, "bob", "bob@example.org", "secret123", "x");
        assertEquals(activity.getString(R.string.accept_terms), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.terms_checkbox).performClick();
        signUp(activity, "bob", "bob@example.org", "secret123", "secret124");
        assertEquals(activity.getString(R.string.confirmPasswordInvalidSignup), ShadowToast.getTextOfLatestToast());

        // Cleared so the wait below ends only on the server's reply.
        ShadowToast.reset();
        // Every check on the device passes here, so the quoted rejection of the name comes from
        // the server, and nothing is stored or started.
        signUp(activity, "Alice", "bob@example.org", "secret123", "secret123");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Username \"Alice\" has already been taken.", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences().getBoolean("IS_LOGGED_IN", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static String[] links(Activity activity) {
        // Collects the URL of every URLSpan in terms_text, in span order.
        Spanned text = (Spanned) activity.<TextView>findViewById(R.id.terms_text).getText();
        return Arrays.stream(text.getSpans(0, text.length(), URLSpan.class)).map(URLSpan::getURL).toArray(String[]::new);
    }

    @Test
    public void termsLinksFollowTheLanguageAndTheEyeShowsThePassword() {
        // APPLICATION_LANGUAGE is set before each screen is built: the sign-in and sign-up screens
        // built under ru get the ru links, and a screen built after switching to en gets the en
        // terms link.
        preferences().edit().putString("APPLICATION_LANGUAGE", "ru").commit();
        String[] ru = {"https://vpnservice.example/ru/terms", "https://vpnservice.example/ru/privacypolicy"};
        assertEquals(Arrays.asList(ru), Arrays.asList(links(Robolectric.buildActivity(SignInActivity.class).setup().get())));
        assertEquals(Arrays.asList(ru), Arrays.asList(links(openSignUp())));
        preferences().edit().putString("APPLICATION_LANGUAGE", "en").commit();
        SignUpActivity activity = openSignUp();
        assertEquals("https://vpnservice.example/en/terms", links(activity)[0]);

        CheckBox checkbox = activity.findViewById(R.id.terms_checkbox);
        // Tapping the terms text toggles the checkbox both ways.
        activity.findViewById(R.id.terms_text).performClick();
        assertTrue(checkbox.isChecked());
        activity.findViewById(R.id.terms_text).performClick();
        assertFalse(checkbox.isChecked());

        EditText password = activity.findViewById(R.id.password_input);
        int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        // A touch at (1, 1) is away from the eye and leaves the password hidden.
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(hidden, password.getInputType());
        // One pixel inside the field's right edge, where the eye is: pressing there shows the text
        // as plain TYPE_CLASS_TEXT, and lifting hides it again.
        float eye = password.getRight() - 1;
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, eye, 1, 0));
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, eye, 1, 0));
        assertEquals(hidden, password.getInputType());
    }
}
