/*
 * Checks, through Robolectric's captured log, that QuickLog takes its level from the caller's
 * outermost class: calls from an anonymous class inside the WARN-marked test are logged, while
 * calls from the NONE-marked class and the unmarked class give nothing.
 */
package com.nordetia.quicklog;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LogLevel(level = Level.WARN)
public class QuickLogTest {

    @Test
    public void logsAtTheLevelOfTheCallersOutermostClass() {
        new Runnable() {
            @Override
            public void run() {
                QuickLog.message("hello");
                QuickLog.method();
            }
        }.run();
        Silent.log();
        Unmarked.log();

        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.matches("QuickLogTest.*|Silent|Unmarked")) {
                // Warn entries print as W and any other level as its int value, so a wrong level
                // shows up in the assertion text.
                logs.add((item.type == Log.WARN ? "W " : item.type + " ") + item.tag + " " + item.msg);
            }
        }
        // The tag is the anonymous class QuickLogTest$1, not the outer class, and method() logs
        // the calling method's name, run.
        assertEquals("[W QuickLogTest$1 hello, W QuickLogTest$1 run]", logs.toString());
    }
}

@LogLevel(level = Level.NONE)
class Silent {
    static void log() {
        QuickLog.message("silent");
        QuickLog.method();
    }
}

class Unmarked {
    static void log() {
        QuickLog.message("unmarked");
        QuickLog.method();
    }
}
