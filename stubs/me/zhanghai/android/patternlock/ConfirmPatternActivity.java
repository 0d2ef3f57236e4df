// Stand-in for me.zhanghai.android.patternlock.ConfirmPatternActivity (the pattern-lock library's
// check screen): asks for the pattern; a correct one returns RESULT_OK, a wrong one is shown in red
// and cleared for another try; Cancel returns RESULT_CANCELED.
package me.zhanghai.android.patternlock;

import android.os.Bundle;
import android.view.View;

import java.util.List;

public abstract class ConfirmPatternActivity extends BasePatternActivity
        implements PatternView.OnPatternListener {

    private final Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
            messageText.setText("Draw your unlock pattern");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageText.setText("Draw your unlock pattern");
        patternView.setInStealthMode(isStealthModeEnabled());
        patternView.setOnPatternListener(this);
        rightButton.setVisibility(View.GONE);
    }

    protected boolean isStealthModeEnabled() {
        return false;
    }

    protected abstract boolean isPatternCorrect(List<PatternView.Cell> pattern);

    protected void onConfirmed() {
        setResult(RESULT_OK);
        finish();
    }

    // The screen offers no forgot-pattern control (leaving this screen unlocks), so nothing here
    // calls it.
    protected void onForgotPassword() {
    }

    @Override
    public void onPatternStart() {
        patternView.removeCallbacks(clearPatternRunnable);
        messageText.setText("Release your finger when done");
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        if (isPatternCorrect(pattern)) {
            onConfirmed();
        } else {
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            messageText.setText("Wrong pattern, try again");
            patternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
        }
    }
}
