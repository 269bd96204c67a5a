/*
 * Lets the user hold the eye icon at the right of an EditText to reveal the password, swapping the
 * input type and the icon, and hides it again when the touch ends.
 */
package net.braretro.androidvpn.utils;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import net.braretro.androidvpn.R;

public class PasswordTouchListener implements View.OnTouchListener
{
    /**
     * Index of the right drawable in getCompoundDrawables(), which lists left, top, right, bottom.
     */
    private static final int DRAWABLE_RIGHT = 2;

    public PasswordTouchListener()
    {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The view must be an EditText with a right drawable, or the cast or the width lookup
        // throws.
        EditText editText = (EditText) v;
        // A press on the right compound drawable shows the password as plain text while pressed.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() >= editText.getRight() - editText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())
        {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_pale, 0);
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP)
            return false;

        // On ACTION_UP the hidden password input is restored.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);
        return false;
    }
}
