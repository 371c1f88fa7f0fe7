// Stand-in for the vendor framework's cover (phone case) state (absent from AOSP), written from
// EmergencyModeCocktailProvider's calls. Built only by CoverManager.
package com.samsung.android.cover;

public class CoverState {
    private final boolean mSwitchState;
    private final int mType;

    CoverState(boolean switchState, int type) {
        mSwitchState = switchState;
        mType = type;
    }

    /** True while the cover is open, false while it is closed. */
    public boolean getSwitchState() {
        return mSwitchState;
    }

    /** The kind of cover attached; the provider reacts only to type 1, a flip cover. */
    public int getType() {
        return mType;
    }
}
