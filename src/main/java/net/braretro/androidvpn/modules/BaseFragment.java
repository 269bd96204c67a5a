package net.braretro.androidvpn.modules;

import android.app.Activity;
import android.app.Fragment;

/**
 * A fragment whose parentView is its host activity. The presenter is injected (initDI) once the
 * fragment is attached, before onCreateView, and released (destroyDI) when it is destroyed.
 */
public abstract class BaseFragment<V> extends Fragment {

    protected V parentView;

    protected abstract void initDI();

    protected abstract void destroyDI();

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentView = (V) activity;
        initDI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyDI();
    }
}
