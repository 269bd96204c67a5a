/*
 * Checks the forgotten-password screen. A known address reached from sign-in shows a success
 * dialog whose OK closes the screen. An invalid or unknown address is reported by a toast while
 * the screen stays open. A reply arriving after the screen is closed shows no dialog. forgot types
 * the address into email_input and presses forgot_button.
 */
package net.braretro.androidvpn.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import net.braretro.androidvpn.AppTestSupport;
import net.braretro.androidvpn.R;
import net.braretro.androidvpn.modules.forgot.ForgotActivity;
import net.braretro.androidvpn.modules.signin.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ForgotTest extends AppTestSupport {

    private static void forgot(ForgotActivity activity, String email) {
        ((EditText) activity.findViewById(R.id.email_input)).setText(email);
        activity.findViewById(R.id.forgot_button).performClick();
    }

    @Test
    public void knownEmailFromSignInShowsTheSuccessDialogWhoseOkClosesTheScreen() throws Exception {
        account(0, null, 0);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.forgot_password).performClick();
        ForgotActivity activity = next(ForgotActivity.class);
        // The address is typed with a capital first letter, and the test still expects the success
        // dialog.
        forgot(activity, "Alice@example.org");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.forgot_password_success_message),
                dialog.<TextView>findViewById(android.R.id.message).getText().toString());
        // The screen must still be open while the dialog shows; only the positive button finishes
        // it.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
    }

    @Test
    public void forgotResultIsDroppedWhenTheScreenIsClosedBeforeItRuns() throws Exception {
        account(0, null, 0);
        ActivityController<ForgotActivity> screen = Robolectric.buildActivity(ForgotActivity.class).setup();
        forgot(screen.get(), "alice@example.org");
        // After destroyOncePosted, no AlertDialog may appear from the request sent just before.
        destroyOncePosted(screen);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void invalidAndUnknownEmailsAreToldAndTheScreenStays() throws Exception {
        account(0, null, 0);
        ForgotActivity activity = Robolectric.buildActivity(ForgotActivity.class).setup().get();
        // "alice@" fails the check made on the device, so the toast is asserted at once, without
        // waiting, and no dialog exists.
        forgot(activity, "alice@");
        assertEquals(activity.getString(R.string.email_invalid_signup), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Clearing the earlier invalid-email toast means the wait below can only end on the reply
        // for the unknown address.
        ShadowToast.reset();
        forgot(activity, "bob@example.org");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("There is no user with e-mail \"bob@example.org\".", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(activity.isFinishing());
    }
}
