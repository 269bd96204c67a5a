package net.braretro.androidvpn.utils;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import net.braretro.androidvpn.R;

public class PasswordTouchListener implements View.OnTouchListener
{
    private static final int DRAWABLE_RIGHT = 2;

    public PasswordTouchListener()
    {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        EditText editText = (EditText) v;
        // Action 0 is ACTION_DOWN, here landing on the right compound drawable (index 2). Input
        // type 1 shows the password as plain text while pressed.
        if (event.getAction() == 0 && event.getRawX() >= (float) (editText.getRight() - editText.getCompoundDrawables()[2].getBounds().width()))
        {
            editText.setInputType(1);
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_pale, 0);
            return true;
        }
        if (event.getAction() != 1)
            return false;

        // On ACTION_UP, input type 129 restores the hidden password input.
        editText.setInputType(129);
        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);
        return false;
    }
}
