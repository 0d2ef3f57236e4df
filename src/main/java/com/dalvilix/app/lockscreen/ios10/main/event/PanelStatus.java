/*
 * Groups a three-value panel state enum with a listener that receives the new state.
 */
package com.dalvilix.app.lockscreen.ios10.main.event;

public class PanelStatus {
    public interface PanelStateListener{
        void onPanelStateChanged(PanelState panelState);
    }

    public enum PanelState{
        EXPANDED,
        ANCHORED,
        COLLAPSED
    }
}
