/*
 * Checks the splash and sign-in screens. Launching with nothing stored goes to sign-in. A stored
 * login that fails re-authentication is cleared after OK, and an unreachable API brings the
 * connection_error dialog. A correct sign-in stores the user's details and opens the main screen,
 * while repeated failures bring up a captcha. signIn fills the two fields and presses
 * signin_button. field reads a private field by reflection, so the hint-scale and captcha tests
 * can read state the screens do not show.
 */
package net.braretro.androidvpn.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import net.braretro.androidvpn.AppTestSupport;
import net.braretro.androidvpn.R;
import net.braretro.androidvpn.modules.main.MainActivity;
import net.braretro.androidvpn.modules.signin.SignInActivity;
import net.braretro.androidvpn.modules.splash.SplashActivity;
import net.braretro.androidvpn.utils.Captcha;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestSupport {

    private static void signIn(SignInActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.username_input)).setText(login);
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        activity.findViewById(R.id.signin_button).performClick();
    }

    @Test
    public void launchWithoutStoredLoginOpensSignIn() {
        // Nothing is stored in the preferences, so the splash's next activity must be sign-in.
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(SignInActivity.class);
    }

    @Test
    public void signInResultIsDroppedWhenTheScreenIsClosedBeforeItRuns() throws Exception {
        account(0, null, 0);
        ActivityController<SignInActivity> screen = Robolectric.buildActivity(SignInActivity.class).setup();
        // The terms box is ticked first, because the sign-in button starts out disabled.
        screen.get().findViewById(R.id.terms_checkbox).performClick();
        signIn(screen.get(), "alice", "secret123");
        destroyOncePosted(screen);
        // The login is still stored after the screen is closed, but the closed screen must start
        // no activity.
        assertTrue(preferences().getBoolean("IS_LOGGED_IN", false));
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void splashResultIsDroppedWhenTheScreenIsClosedBeforeItRuns() throws Exception {
        // The splash is closed once with nothing stored and once with a stored login, so both of
        // its paths are cut off, and neither may start an activity through the application.
        destroyOncePosted(Robolectric.buildActivity(SplashActivity.class).create());
        account(0, null, 0);
        preferences().edit().putBoolean("IS_LOGGED_IN", true).putString("USERNAME", "alice").putString("PASSWORD", "secret123").commit();
        destroyOncePosted(Robolectric.buildActivity(SplashActivity.class).create());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void splashClearsARejectedLoginAndOffersARetryWhenTheApiIsUnreachable() {
        // No account is added first, and this stored login must lead to the re_auth_message
        // dialog.
        preferences().edit().putBoolean("IS_LOGGED_IN", true).putString("USERNAME", "alice").putString("PASSWORD", "secret123").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(() -> dialogMessage(splash.getString(R.string.re_auth_message)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(SignInActivity.class);
        // Pressing OK leads to sign-in and removes USERNAME from the preferences.
        assertFalse(preferences().contains("USERNAME"));

        // With the API stopped and IS_LOGGED_IN set again, a new splash must show connection_error
        // instead.
        api.stop();
        preferences().edit().putBoolean("IS_LOGGED_IN", true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil(() -> dialogMessage(splash.getString(R.string.connection_error)));
    }

    private static boolean dialogMessage(String expected) {
        // Checks the latest dialog's message and returns false when no dialog exists, so it can be
        // handed to waitUntil before anything is shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && expected.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void signInStoresTheUserAndOpensMain() throws Exception {
        account(0, null, 0);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertFalse(activity.findViewById(R.id.signin_button).isEnabled());
        activity.findViewById(R.id.terms_checkbox).performClick();
        signIn(activity, "alice", "secret123");
        next(MainActivity.class);
        assertTrue(preferences().getBoolean("IS_LOGGED_IN", false));
        // EMAIL and USER_ID come from the API's reply, since only the name and password were
        // typed.
        assertEquals("alice@example.org", preferences().getString("EMAIL", null));
        assertEquals(1, preferences().getInt("USER_ID", -1));
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreToldAndCountTowardsTheCaptcha() throws Exception {
        account(0, null, 0);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.terms_checkbox).performClick();
        signIn(activity, "", "secret123");
        assertEquals(activity.getString(R.string.username_is_empty_label), ShadowToast.getTextOfLatestToast());
        signIn(activity, "alice", "");
        assertEquals(activity.getString(R.string.password_is_empty_label), ShadowToast.getTextOfLatestToast());

        // Two wrong passwords in a row, each with the toast reset and waited for, must each give
        // username_or_password_incorrect and leave IS_LOGGED_IN false.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            signIn(activity, "alice", "wrong-password");
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.username_or_password_incorrect), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(preferences().getBoolean("IS_LOGGED_IN", false));

        // The third attempt asks for the captcha; only its exact answer lets the sign-in go on.
        signIn(activity, "alice", "secret123");
        AlertDialog captcha = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(captcha);
        EditText answerField = captcha.findViewById(R.id.captchaEditText);
        String answer = captchaAnswer(answerField);
        // The answer is typed first with its case flipped: an answer already all lower case
        // becomes upper case, and any other becomes lower case, so "aB3" becomes "ab3". OK must
        // stay disabled, so the match is case-sensitive.
        answerField.setText(answer.toLowerCase().equals(answer) ? answer.toUpperCase() : answer.toLowerCase());
        assertFalse(captcha.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        answerField.setText(answer);
        assertTrue(captcha.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(MainActivity.class);
    }

    @Test
    public void hintOfAnEmptyFieldShrinksOnFocusAndGrowsBackWhenFocusLeaves() throws Exception {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        EditText password = activity.findViewById(R.id.password_input);
        password.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        // While the empty password field has focus its hint scale is 0.7; idling the looper lets
        // the focus change be handled first.
        assertEquals(0.7f, field(password, "scale"));
        activity.findViewById(R.id.username_input).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, field(password, "scale"));
    }

    @Test
    public void captchaOfEightOrMoreLettersIsMade() throws Exception {
        // Made on a thread of its own, so that a captcha that never ends fails the test.
        Captcha[] made = new Captcha[1];
        Thread maker = new Thread(() -> made[0] = new Captcha(300, 100, 9));
        // A daemon thread, so a maker still running after the 10-second join does not keep the
        // test JVM alive; the answer must have exactly the 9 letters asked for.
        maker.setDaemon(true);
        maker.start();
        maker.join(10000);
        assertNotNull(made[0]);
        assertEquals(9, ((String) field(made[0], "answer")).length());
    }

    /**
     * Reads the answer of the captcha that the dialog's text watcher checks against.
     */
    private static String captchaAnswer(EditText answerField) throws Exception {
        // The first watcher on the field is an inner-class instance whose this$0 holds the
        // enclosing captcha dialog. That dialog's captcha field in turn holds the answer.
        Object watcher = shadowOf(answerField).getWatchers().get(0);
        Object dialog = field(watcher, "this$0");
        return (String) field(field(dialog, "captcha"), "answer");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses, so the field
        // must be declared there; setAccessible lets private fields be read.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
