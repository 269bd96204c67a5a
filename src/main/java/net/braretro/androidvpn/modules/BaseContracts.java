package net.braretro.androidvpn.modules;

/**
 * The view and presenter every screen's contract builds on.
 */
public interface BaseContracts {

    interface View {
        void runOnUiThread(Runnable runnable);
    }

    interface Presenter<V> {
        void bindView(V view);

        void unbindView();
    }
}
