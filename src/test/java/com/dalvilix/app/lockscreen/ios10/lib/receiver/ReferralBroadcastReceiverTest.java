/*
 * Sends two install-referrer broadcasts to the app's own package and checks what its receiver logs
 * under two tags. In each referrer the parameters are joined by the percent-encoded "&" (%26). The
 * test expects one log line per broadcast under "RefBroadcastReceiver". Under "BRODCAST RECEIVER"
 * it expects one line per parameter, each holding the values read so far, so the second referrer,
 * whose utm_source has no value, contributes an empty part.
 */
package com.dalvilix.app.lockscreen.ios10.lib.receiver;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The install referrer broadcast, delivered to the receiver the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralBroadcastReceiverTest {

    @Test
    public void referrerParametersAreCollectedInOrderAndOneWithNoValueIsEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        for (String referrer : new String[]{"utm_source=a%26utm_medium=b", "utm_source%26utm_medium=b"}) {
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                    .setPackage(app.getPackageName()).putExtra("referrer", referrer));
            // Delivers the queued broadcast before the next one is sent, so the log lines of the
            // two referrers come out in send order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BRODCAST RECEIVER");
        assertEquals(2, ShadowLog.getLogsForTag("RefBroadcastReceiver").size()); // both reached it
        // Each parameter adds one line, so index 1 is the last line of the first referrer.
        assertEquals("_a_b", logs.get(1).msg);
        assertEquals("__b", logs.get(logs.size() - 1).msg);
        assertEquals(4, logs.size()); // "_a", "_a_b" from the first; "_", "__b" from the one with no value
    }
}
