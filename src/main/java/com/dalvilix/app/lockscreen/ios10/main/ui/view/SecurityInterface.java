/*
 * Contract for a PIN-style entry view: password outcome hooks and listener registration.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.view;

public interface SecurityInterface {

    public void onWrongPassword();

    public void onCorrectPassword();

    public void setPasswordListener(OnPasswordInsertedListener passwordListener);

}
