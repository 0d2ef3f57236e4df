/*
 * Tests the security part of the settings screen and the PIN and pattern setup screens in
 * Robolectric. Each test marks the first run as done, picks a security type by its index in the
 * dialog, and checks which setup screen was started for result with which code. Setup screens are
 * then built separately and driven by taps and touch events, and their result is handed back to
 * the settings with receiveResult. The PIN pad and the shake animation act on delayed tasks, so
 * the main looper is advanced by time. The static helpers are public so other tests can use them;
 * ActivitySettingsTest uses find.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dalvilix.app.lockscreen.ios10.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

import me.zhanghai.android.patternlock.PatternView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings side: the security type row, the change rows, setting a PIN and a pattern. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SecuritySettingsTest {

    /**
     * Prefix of every key these tests read and write in the one preferences file.
     */
    private static final String P = "COM_TFD_APP_LOCKSCREEN_IOS10.PREF.";
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("COM_TFD_APP_LOCKSCREEN_IOS10.PREF", Context.MODE_PRIVATE);
        // Committed before any settings screen is built, so each launch treats the first run as
        // already done.
        prefs.edit().putBoolean(P + "firsttime", false).commit();
    }

    public static void idle(long millis) {
        // Moves the main looper clock forward by millis and runs every task due by then; idle(0)
        // runs only tasks that are due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ActivitySettings settings() {
        ActivitySettings s = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        idle(0);
        return s;
    }

    /** Taps the security type row and picks choice {@code which} in its dialog. */
    private void chooseType(ActivitySettings s, int which) {
        s.findViewById(R.id.textSecurityType).performClick();
        idle(0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // No scrolling here, so which must be an item already laid out; otherwise the holder
        // lookup returns null.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(which).itemView.performClick();
        idle(0);
    }

    private static void assertStarted(Activity from, Class<?> type, int requestCode) {
        // Pops the next start for result and checks both its target class and its request code.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
    }

    /** Sends what the finished setup screen returned back to the settings, as Android would. */
    private static void returnTo(ActivitySettings s, Activity setup, int requestCode) {
        // The result intent only names the setup class; the result code is the one the setup
        // screen set before finishing, and no data is passed.
        shadowOf(s).receiveResult(new Intent(s, setup.getClass()), shadowOf(setup).getResultCode(), null);
        idle(0);
    }

    public static void tapPin(View root, String digits) {
        int[] ids = {R.id.iv_zero, R.id.iv_one, R.id.iv_two, R.id.iv_three, R.id.iv_four, R.id.iv_five,
                R.id.iv_six, R.id.iv_seven, R.id.iv_eight, R.id.iv_nine};
        // c - '0' turns a digit character into its index, so '2' taps iv_two; a character that is
        // not a digit falls outside the array and throws.
        for (char c : digits.toCharArray()) root.findViewById(ids[c - '0']).performClick();
        idle(300); // the pad hands the PIN over 300 ms after the fourth digit
    }

    public static <T extends View> T find(View v, Class<T> type, String text) {
        // Pre-order depth-first search that returns the first match. When text is given, the
        // matching type must be a TextView kind, because the view is cast to read its text.
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The pattern screen shows itself as an overlay window. */
    public static View overlay() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Scans every root view the shadow window manager holds and returns the first one
        // containing a PatternView, or null if none does.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (find(v, PatternView.class, null) != null) return v;
        return null;
    }

    /** Draws through the given cells (row * 3 + column, neighbours only) with one finger. */
    public static void draw(View screen, int... cells) {
        PatternView view = find(screen, PatternView.class, null);
        // The grid is taken as a centred square whose side is the shorter edge. For a 300 by 360
        // view: side 100, left 0, top 30; cell 7 is column 1, row 2, touched at x 150, y 280.
        float side = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - 3 * side) / 2, top = (view.getHeight() - 3 * side) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = left + side * (cells[i] % 3 + 0.5f), y = top + side * (cells[i] / 3 + 0.5f);
            // All events share down time t, and event i is stamped t + i. The first cell sends
            // DOWN, later cells MOVE, and UP is sent at the last cell's point.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(0);
    }

    @Test
    public void typeNoneClearsPinAndPatternAndHidesBothRows() {
        // Seeds a PIN and a pattern so choosing none must both disable them and remove their keys.
        prefs.edit().putInt(P + "securitytypekey", 1).putBoolean(P + "pinenabledkey", true).putString(P + "pinkey", "1234")
                .putBoolean(P + "patternenabledkey", true).putString(P + "patternkey", "abc").commit();
        ActivitySettings s = settings();
        assertEquals(View.VISIBLE, s.findViewById(R.id.security_type_pin_wrapper).getVisibility());

        chooseType(s, 0);

        assertEquals(0, prefs.getInt(P + "securitytypekey", -1));
        assertFalse(prefs.getBoolean(P + "pinenabledkey", true));
        assertFalse(prefs.getBoolean(P + "patternenabledkey", true));
        assertFalse(prefs.contains(P + "pinkey"));
        assertFalse(prefs.contains(P + "patternkey"));
        assertEquals(View.GONE, s.findViewById(R.id.security_type_pin_wrapper).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.security_type_pattern_wrapper).getVisibility());
        assertEquals("NONE", ((TextView) s.findViewById(R.id.security_type_status)).getText().toString());
    }

    @Test
    public void typePinOpensPinScreenAndStoresTypeOnlyOnOk() {
        ActivitySettings s = settings();
        chooseType(s, 1);
        assertStarted(s, ActivityPin.class, 901);

        // Backing out of the PIN screen leaves the type as it was.
        shadowOf(s).receiveResult(new Intent(s, ActivityPin.class), Activity.RESULT_CANCELED, null);
        // Default 0 is used here, so the check passes whether the key is absent or 0.
        assertEquals(0, prefs.getInt(P + "securitytypekey", 0));

        // A new PIN: a different confirmation shakes the dots and asks for a new PIN again.
        ActivityPin pin = Robolectric.buildActivity(ActivityPin.class).setup().get();
        // A new screen with no stored PIN starts by asking for a new PIN.
        TextView instructions = pin.findViewById(R.id.textPinInstructions);
        assertEquals(pin.getString(R.string.pin_new_message), instructions.getText().toString());
        tapPin(pin.findViewById(R.id.pin_view_settings), "1234");
        assertEquals(pin.getString(R.string.pin_confirm_message), instructions.getText().toString());
        tapPin(pin.findViewById(R.id.pin_view_settings), "9999");
        assertEquals(1, shadowOf((View) pin.findViewById(R.id.layoutPinDots)).getAnimations().size()); // the shake
        assertEquals(pin.getString(R.string.pin_new_message), instructions.getText().toString());
        assertFalse(pin.isFinishing());
        idle(1000); // the shake ends and the pad takes digits again

        tapPin(pin.findViewById(R.id.pin_view_settings), "2580");
        // The PIN is entered once and then confirmed; a match finishes with RESULT_OK and stores
        // the digits.
        tapPin(pin.findViewById(R.id.pin_view_settings), "2580");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals("2580", prefs.getString(P + "pinkey", null));

        returnTo(s, pin, 901);
        // After RESULT_OK the settings enable the PIN, disable the pattern, store type 1 and show
        // the PIN row.
        assertTrue(prefs.getBoolean(P + "pinenabledkey", false));
        assertFalse(prefs.getBoolean(P + "patternenabledkey", true));
        assertEquals(1, prefs.getInt(P + "securitytypekey", 0));
        assertEquals(View.VISIBLE, s.findViewById(R.id.security_type_pin_wrapper).getVisibility());
    }

    @Test
    public void pinRowOpensThePadWithNoActionBar() {
        prefs.edit().putInt(P + "securitytypekey", 1).commit();
        ActivitySettings s = settings();
        s.findViewById(R.id.textSecurityTypePin).performClick();
        // Built from the intent the PIN row actually started, so the screen gets the same extras
        // the settings sent.
        ActivityPin pin = Robolectric.buildActivity(ActivityPin.class, shadowOf(s).getNextStartedActivityForResult().intent).setup().get();
        assertNull(pin.getSupportActionBar());
        assertTrue(pin.findViewById(R.id.pin_view_settings).isShown());
    }

    @Test
    public void pinScreenAsksForCurrentPinBeforeChangingIt() {
        // With a PIN stored, the screen first asks for it. A wrong entry shakes and asks again;
        // the right one moves on to entering a new PIN twice.
        prefs.edit().putString(P + "pinkey", "1234").commit();
        ActivityPin pin = Robolectric.buildActivity(ActivityPin.class).setup().get();
        View pad = pin.findViewById(R.id.pin_view_settings);
        TextView instructions = pin.findViewById(R.id.textPinInstructions);
        assertEquals(pin.getString(R.string.pin_current_message), instructions.getText().toString());

        tapPin(pad, "4321");
        assertEquals(1, shadowOf((View) pin.findViewById(R.id.layoutPinDots)).getAnimations().size()); // the shake
        assertEquals(pin.getString(R.string.pin_current_message), instructions.getText().toString());
        idle(1000);

        tapPin(pad, "1234");
        assertEquals(pin.getString(R.string.pin_new_message), instructions.getText().toString());
        tapPin(pad, "5678");
        tapPin(pad, "5678");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals("5678", prefs.getString(P + "pinkey", null));
    }

    @Test
    public void typePatternStoresTheDrawnPatternAsSha1() {
        ActivitySettings s = settings();
        chooseType(s, 2);
        assertStarted(s, ActivityPatternSet.class, 902);

        ActivityPatternSet set = Robolectric.buildActivity(ActivityPatternSet.class).setup().get();
        idle(0);
        View screen = overlay();
        // Cells 0, 3 and 6 are the left column from top to bottom; 7 and 8 complete the bottom
        // row.
        draw(screen, 0, 3, 6, 7, 8);
        find(screen, Button.class, "Continue").performClick();
        // The same pattern is drawn again on the confirmation step before Confirm is pressed.
        draw(screen, 0, 3, 6, 7, 8);
        find(screen, Button.class, "Confirm").performClick();
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        // SHA-1 of the cell bytes 0,3,6,7,8
        assertEquals("c8c0b24a15dc8bbfd411427973574695230458f0", prefs.getString(P + "patternkey", null));

        returnTo(s, set, 902);
        // After RESULT_OK the settings store type 2, enable the pattern, disable the PIN and show
        // only the pattern row.
        assertEquals(2, prefs.getInt(P + "securitytypekey", 0));
        assertTrue(prefs.getBoolean(P + "patternenabledkey", false));
        assertFalse(prefs.getBoolean(P + "pinenabledkey", true));
        assertEquals(View.VISIBLE, s.findViewById(R.id.security_type_pattern_wrapper).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.security_type_pin_wrapper).getVisibility());
    }

    @Test
    public void changeRowsReopenTheSetupScreens() {
        prefs.edit().putInt(P + "securitytypekey", 1).commit();
        ActivitySettings s = settings();
        s.findViewById(R.id.textSecurityTypePin).performClick();
        assertStarted(s, ActivityPin.class, 901);

        // A new settings instance reads type 2 and shows the pattern row, whose tap starts the
        // pattern screen with code 902.
        prefs.edit().putInt(P + "securitytypekey", 2).commit();
        s = settings();
        s.findViewById(R.id.textSecurityTypePattern).performClick();
        assertStarted(s, ActivityPatternSet.class, 902);
    }
}
