/*
 * Builder for a captcha dialog whose submit button stays disabled until the typed text passes
 * Captcha.checkAnswer. The constructor sets the title, inflates a view with a captcha image, a
 * text field and a refresh button, and adds the buttons. show must be used, because it fetches and
 * disables the positive button that the text watcher later toggles.
 */
package net.braretro.androidvpn.core.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.utils.Captcha;

public class CaptchaDialog extends android.support.v7.app.AlertDialog.Builder implements View.OnClickListener {
    private Button positiveButton;
    private Captcha captcha;
    private ImageView captchaImageView;

    private CaptchaDialogListener listener;

    public CaptchaDialog(Context context, CaptchaDialogListener listener) {
        super(context);

        this.listener = listener;

        this.setTitle(R.string.enter_symbols);

        this.setView();
        this.setButtons();
    }

    private void setButtons() {
        this.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reached only when the button is enabled, so the listener is told only of a
                // correct answer; the dialog closes on its own after this click.
                listener.onEnterRightCaptcha();
            }
        });

        this.setNegativeButton(R.string.cancel, null);
    }

    private void setView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        final View layout = inflater.inflate(R.layout.dialog_captcha, null);

        this.setView(layout);

        captchaImageView = layout.findViewById(R.id.captchaImageView);
        this.setCapthca();

        ((EditText) layout.findViewById(R.id.captchaEditText)).addTextChangedListener(new CaptchaTextWather());
        layout.findViewById(R.id.updateButton).setOnClickListener(this);
    }

    @Override
    public android.support.v7.app.AlertDialog show() {
        android.support.v7.app.AlertDialog dialog = super.show();
        // positiveButton is null before this, but the text field can only be typed into once the
        // dialog is shown.
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
        positiveButton.setAlpha(0.4f);
        return dialog;
    }

    private void setCapthca() {
        // Each call makes a new captcha and image, replacing the one the watcher checks against.
        captcha = new Captcha(300, 100, 5);
        captchaImageView.setImageBitmap(captcha.getImage());
    }

    @Override
    public void onClick(View v) {
        // Text already entered is not rechecked, so the submit state changes only on the next
        // edit.
        this.setCapthca();
    }

    public interface CaptchaDialogListener {
        void onEnterRightCaptcha();
    }

    public class CaptchaTextWather implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean ready = captcha.checkAnswer(s.toString());
            positiveButton.setAlpha(ready ? 1f : 0.4f);
            positiveButton.setEnabled(ready);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
