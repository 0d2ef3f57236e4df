/*
 * Checks that a stored notification type survives start-up of the settings activity only while the
 * app's notification listener is listed in the secure setting. Without the listener, a stored 3 is
 * rewritten to 0 and the status reads DISABLED. With the listener, a stored 2 stays and its label
 * is shown. Both starts share the application's preferences, so the second half depends on saving
 * 2 over the first half's reset.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.app.Application;
import android.content.ComponentName;
import android.provider.Settings;
import android.widget.TextView;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.service.NotificationService;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** Without the notification listener permission the settings force the notification type to disabled. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured on first start
public class ActivitySettingsNotificationAccessTest {

    /**
     * Must match the key the activity reads exactly, because the value is written here through
     * PreferenceUtil rather than through the screen.
     */
    private static final String TYPE = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationtype";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void noListenerPermissionForcesDisabled() {
        PreferenceUtil.saveIntInSharedPreferences(app, TYPE, 3);
        // setup() runs the whole start-up, so the type has already been rewritten when the next
        // assertions read it.
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertEquals(0, PreferenceUtil.readIntFromSharedPreferences(app, TYPE));
        assertEquals("DISABLED", ((TextView) settings.findViewById(R.id.textNotificationType)).getText().toString());

        // The host counts the listener as granted when its flattened component name appears in
        // this secure setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        PreferenceUtil.saveIntInSharedPreferences(app, TYPE, 2);
        settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertEquals(2, PreferenceUtil.readIntFromSharedPreferences(app, TYPE));
        assertEquals("ALL (EXCEPT ON-GOING)", ((TextView) settings.findViewById(R.id.textNotificationType)).getText().toString());
    }
}
