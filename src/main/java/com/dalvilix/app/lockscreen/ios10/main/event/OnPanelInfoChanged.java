/*
 * Callback interface of five no-argument methods, one per named item, for an implementer to
 * handle.
 */
package com.dalvilix.app.lockscreen.ios10.main.event;

public interface OnPanelInfoChanged {

    void onCameraOpen();

    void onCalendarOpen();

    void onSettingsOpen();

    void onAlarmOpen();

    void onCalculatorOpen();

}
