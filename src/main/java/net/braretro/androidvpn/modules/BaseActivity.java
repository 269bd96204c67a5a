package net.braretro.androidvpn.modules;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Injects the screen's presenter (initDI) before the subclass's onCreate body goes on, and
 * releases it (destroyDI) when the activity is destroyed.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract void initDI();

    protected abstract void destroyDI();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initDI();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        destroyDI();
        super.onDestroy();
    }
}
