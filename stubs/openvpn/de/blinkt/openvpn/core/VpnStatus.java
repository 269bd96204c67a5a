// Stand-in for the OpenVPN engine's VpnStatus, not the real library: the current state and the
// state listeners, in this process. Log lines go to Android's log.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VpnStatus {

    private static final String TAG = "VpnStatus";

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    private static final List<StateListener> stateListeners = new ArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId = 0;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    /** True while a tunnel is up or coming up (including while waiting for a password). */
    public static synchronized boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static void clearLog() {
        // Log lines go to Android's log, which this class does not keep or clear.
    }

    public static void logException(Exception e) {
        Log.e(TAG, "Exception", e);
    }

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        List<StateListener> listeners;
        synchronized (VpnStatus.class) {
            lastState = state;
            lastMessage = msg;
            lastResId = resId;
            lastLevel = level;
            // A copy, so that a listener may remove itself while it is being called.
            listeners = new ArrayList<>(stateListeners);
        }
        Log.i(TAG, "State " + state + " " + level + " " + msg);
        for (StateListener listener : listeners) {
            listener.updateState(state, msg, resId, level);
        }
    }

    static void setConnectedVPN(String uuid) {
        List<StateListener> listeners;
        synchronized (VpnStatus.class) {
            listeners = new ArrayList<>(stateListeners);
        }
        for (StateListener listener : listeners) {
            listener.setConnectedVPN(uuid);
        }
    }

    /** Registers the listener once and tells it the current state. */
    public static void addStateListener(StateListener listener) {
        String state, msg;
        int resId;
        ConnectionStatus level;
        synchronized (VpnStatus.class) {
            if (stateListeners.contains(listener)) {
                return;
            }
            stateListeners.add(listener);
            state = lastState;
            msg = lastMessage;
            resId = lastResId;
            level = lastLevel;
        }
        listener.updateState(state, msg, resId, level);
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized boolean isContain(StateListener listener) {
        return stateListeners.contains(listener);
    }
}
