/*
 * Callback that receives a completed PIN and the view it came from.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.view;

public interface OnPasswordInsertedListener {

    public void onPasswordInserted(SecurityInterface securityView, String pin);

}
