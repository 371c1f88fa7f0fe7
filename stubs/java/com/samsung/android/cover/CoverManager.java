// Stand-in for the vendor framework's cover manager (absent from AOSP), written from
// EmergencyModeCocktailProvider's calls. The cover is a device: the host's part attaches, closes
// and opens it with setCover, which notifies every registered listener on the caller's thread.
// Until then no cover is attached and getCoverState returns null. A new application (a new run of
// the device, e.g. the next Robolectric test) starts with no cover and no listeners.
package com.samsung.android.cover;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CoverManager {
    public interface StateListener {
        void onCoverStateChanged(CoverState state);
    }

    private static Context sDevice;
    private static CoverState sState;
    private static final List<StateListener> sListeners = new ArrayList<>();

    private final Context mApp;

    public CoverManager(Context context) {
        mApp = context.getApplicationContext();
    }

    public void registerListener(StateListener listener) {
        synchronized (CoverManager.class) {
            forDevice(mApp);
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public CoverState getCoverState() {
        synchronized (CoverManager.class) {
            forDevice(mApp);
            return sState;
        }
    }

    /** Host side (launcher, tests): a cover of the given type (1 = flip cover) is now open or closed. */
    public static void setCover(Context context, int type, boolean open) {
        CoverState state = new CoverState(open, type);
        List<StateListener> listeners;
        synchronized (CoverManager.class) {
            forDevice(context.getApplicationContext());
            sState = state;
            listeners = new ArrayList<>(sListeners);
        }
        for (StateListener listener : listeners) {
            listener.onCoverStateChanged(state);
        }
    }

    private static void forDevice(Context app) {
        if (app != sDevice) {
            sDevice = app;
            sState = null;
            sListeners.clear();
        }
    }
}
