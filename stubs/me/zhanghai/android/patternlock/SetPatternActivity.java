// Stand-in for me.zhanghai.android.patternlock.SetPatternActivity (the pattern-lock library's set
// screen): asks for a new pattern, then for the same pattern again; Confirm hands it to
// onSetPattern and returns RESULT_OK; Cancel returns RESULT_CANCELED.
package me.zhanghai.android.patternlock;

import android.os.Bundle;
import android.view.View;

import java.util.List;

public abstract class SetPatternActivity extends BasePatternActivity
        implements PatternView.OnPatternListener {

    private static final int MIN_PATTERN_SIZE = 4;

    // The first pattern drawn, once long enough; null until then.
    private List<PatternView.Cell> firstPattern;
    // False while the first pattern is drawn, true while it is drawn again to confirm it.
    private boolean confirming;

    private final Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
        }
    };

    /**
     * Neither confirming nor firstPattern is saved with the instance state, so recreating the
     * activity, as on rotation, starts again from the first drawing, unlike the library, which
     * saves its stage and pattern.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageText.setText("Draw an unlock pattern");
        patternView.setOnPatternListener(this);
        rightButton.setText("Continue");
        rightButton.setEnabled(false);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!confirming) {
                    confirming = true;
                    patternView.clearPattern();
                    messageText.setText("Draw the pattern again to confirm");
                    rightButton.setText("Confirm");
                    rightButton.setEnabled(false);
                } else {
                    onSetPattern(firstPattern);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    protected abstract void onSetPattern(List<PatternView.Cell> pattern);

    @Override
    public void onPatternStart() {
        patternView.removeCallbacks(clearPatternRunnable);
        rightButton.setEnabled(false);
        if (!confirming) firstPattern = null;
        messageText.setText("Release your finger when done");
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        if (!confirming) {
            if (pattern.size() < MIN_PATTERN_SIZE) {
                showWrong("Connect at least " + MIN_PATTERN_SIZE + " dots, try again");
            } else {
                firstPattern = pattern;
                messageText.setText("Pattern recorded");
                rightButton.setEnabled(true);
            }
        } else if (pattern.equals(firstPattern)) {
            messageText.setText("Your new unlock pattern");
            rightButton.setEnabled(true);
        } else {
            showWrong("The patterns differ, try again");
        }
    }

    private void showWrong(String message) {
        patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
        messageText.setText(message);
        patternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
    }
}
