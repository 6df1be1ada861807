// Stand-in for the Vungle ad SDK (not served by any registry): holds the ad settings.
package com.vungle.publisher;

public class AdConfig {

    private boolean mSoundEnabled;
    private Orientation mOrientation;
    private boolean mIncentivized;
    private String mIncentivizedUserId;

    public void setSoundEnabled(boolean soundEnabled) {
        mSoundEnabled = soundEnabled;
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public void setIncentivized(boolean incentivized) {
        mIncentivized = incentivized;
    }

    public void setIncentivizedUserId(String userId) {
        mIncentivizedUserId = userId;
    }
}
