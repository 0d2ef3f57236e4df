/*
 * Four-digit PIN pad where ten digit buttons append to a PIN string and fill matching dots, and a
 * delete button removes the last digit. When the fourth digit arrives, input is blocked and a
 * runnable is posted with a 300 ms delay. That runnable hands the PIN to the registered listener,
 * then clears the dots and the PIN. Input stays blocked until a wrong-password shake animation
 * ends or enablePinChanges is called, and clean cancels a submission that has not yet run.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import java.lang.ref.WeakReference;

public class PinView extends RelativeLayout implements View.OnClickListener , SecurityInterface {

    private final String TAG = "PinView";
    private ImageView[] dots;
    private LinearLayout dotsLayout;
    /**
     * Digits typed so far; its length is the index of the next dot to fill.
     */
    private String pin;
    private View deleteView;
    /**
     * Each pad has its own handler and runnable, made by init; clean() removes this pad's runnable.
     */
    private Handler mHandler;
    private AnimationThread animationThread;
    private OnPasswordInsertedListener passwordListener;
    private Animation anim;
    /**
     * Set once four digits are in; while true, digits are ignored but delete still works.
     */
    private boolean blockPin = false;
    private boolean vibrationEnabled;
    private Vibrator vibrator;

    public PinView(Context context) {
        super(context);
        init(context);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_pin, this);

        anim = AnimationUtils.loadAnimation(context, R.anim.dots_animation);

        // Vibration defaults to on when the preference was never stored.
        vibrationEnabled = PreferenceUtil.readBooleanFromSharedPreferences(context.getApplicationContext(), PreferenceUtil.KEY_LOCKSCREEN_VIBRATION, true);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        pin = "";

        ImageView[] buttons = new ImageView[10];
        buttons[0] = (ImageView) findViewById(R.id.iv_zero);
        buttons[1] = (ImageView) findViewById(R.id.iv_one);
        buttons[2] = (ImageView) findViewById(R.id.iv_two);
        buttons[3] = (ImageView) findViewById(R.id.iv_three);
        buttons[4] = (ImageView) findViewById(R.id.iv_four);
        buttons[5] = (ImageView) findViewById(R.id.iv_five);
        buttons[6] = (ImageView) findViewById(R.id.iv_six);
        buttons[7] = (ImageView) findViewById(R.id.iv_seven);
        buttons[8] = (ImageView) findViewById(R.id.iv_eight);
        buttons[9] = (ImageView) findViewById(R.id.iv_nine);

        deleteView = findViewById(R.id.delete_pin_view);
        deleteView.setOnClickListener(this);
        // Hidden until the first tap on any pad button, after which onClick keeps it visible.
        deleteView.setVisibility(INVISIBLE);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutPinDots);
        dots = new ImageView[4];
        dots[0] = (ImageView) findViewById(R.id.iv_dot1);
        dots[1] = (ImageView) findViewById(R.id.iv_dot2);
        dots[2] = (ImageView) findViewById(R.id.iv_dot3);
        dots[3] = (ImageView) findViewById(R.id.iv_dot4);

        for (ImageView button : buttons) {
            button.setOnClickListener(this);
        }

        mHandler = new Handler();
        // Created once per view and reused for every submission; addChar updates its PIN before
        // each post. The weak reference keeps the pending runnable from holding the view alive.
        animationThread = new AnimationThread(pin, new WeakReference<PinView>(this));
    }


    @Override
    public void onClick(View v) {
        vibrate(50);
        switch (v.getId()) {

            case R.id.iv_one:
                addChar('1');
                break;

            case R.id.iv_two:
                addChar('2');
                break;

            case R.id.iv_three:
                addChar('3');
                break;

            case R.id.iv_four:
                addChar('4');
                break;

            case R.id.iv_five:
                addChar('5');
                break;

            case R.id.iv_six:
                addChar('6');
                break;

            case R.id.iv_seven:
                addChar('7');
                break;

            case R.id.iv_eight:
                addChar('8');
                break;

            case R.id.iv_nine:
                addChar('9');
                break;

            case R.id.iv_zero:
                addChar('0');
                break;

            case R.id.delete_pin_view:
                deleteChar();
                break;
        }

        // Any tap, including delete on an empty PIN, reveals the delete button.
        if (deleteView != null && deleteView.getVisibility() != VISIBLE) {
            deleteView.setVisibility(VISIBLE);
        }
    }

    private void deleteChar() {
        if (pin.length() > 0) {
            pin = pin.substring(0, pin.length() - 1);
            // Trimming first makes the new length the index of the removed dot: "123" becomes "12"
            // and dots[2] is emptied.
            dots[pin.length()].setImageResource(R.drawable.pin_empty);
        }
    }

    private void addChar(char c) {
        if (pin.length() <= 4 && !blockPin) {
            pin += c;
            fillDot();
            // Example: after taps 1, 2, 3, 4 the PIN is "1234"; further digits are ignored and the
            // listener gets "1234" 300 ms later.
            if (pin.length() == 4) {
                blockPin = true;
                animationThread.setPin(pin);
                // The runnable runs on the looper of the thread that created this view rather than
                // as a separate thread, since it is posted instead of started.
                mHandler.postDelayed(animationThread, 300);
            }
        }
    }

    private void vibrate(long time) {
        if (vibrationEnabled) {
            vibrator.vibrate(time);
        }
    }

    /**
     * All dots show as filled while the animation plays and are emptied when it ends, and only
     * then are digits accepted again. Each call replaces the listener on the shared animation.
     */
    public void wrongPin() {
        vibrate(500);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                for (ImageView dot : dots) {
                    dot.setImageResource(R.drawable.pin_dot);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                for (ImageView dot : dots) {
                    dot.setImageResource(R.drawable.pin_empty);
                }
                blockPin = false;
            }
        });
        // A view's own id matches in findViewById, so this animates dotsLayout itself.
        dotsLayout.findViewById(R.id.layoutPinDots).startAnimation(anim);
    }

    private void fillDot() {
        if (pin.length() <= 4) {
            // Called right after a digit is appended, so the last filled dot is at length minus
            // one.
            dots[pin.length() - 1].setImageResource(R.drawable.pin_dot);
        }
    }

    public void clearDots() {
        for (ImageView dot : dots) {
            dot.setImageResource(R.drawable.pin_empty);
        }
        // Resets the text but not blockPin, so the pad stays locked after a submission until
        // something unblocks it.
        pin = "";
    }

    public void enablePinChanges() {
        blockPin = false;
    }

    @Override
    public void onWrongPassword() {
        wrongPin();
    }

    @Override
    public void onCorrectPassword() {

    }

    @Override
    public void setPasswordListener(OnPasswordInsertedListener passwordListener) {
        this.passwordListener = passwordListener;
    }

    private static class AnimationThread extends Thread {
        private String pin;
        private WeakReference<PinView> pinViewWeakReference;

        public AnimationThread(String pin, WeakReference<PinView> pinViewWeakReference) {
            this.pin = pin;
            this.pinViewWeakReference = pinViewWeakReference;
        }

        @Override
        public void run() {
            // Does nothing if the view has already been collected.
            PinView pinView = pinViewWeakReference.get();
            if (pinView != null) {
                // The listener must already be set when a fourth digit is entered, as it is called
                // without a null check. Dots and PIN are cleared only after it returns.
                pinView.passwordListener.onPasswordInserted(pinView, pin);
                pinView.clearDots();
            }
        }

        public void setPin(String pin) {
            this.pin = pin;
        }
    }

    public void clean() {
        // Drop a pending PIN submission
        mHandler.removeCallbacks(animationThread);
    }
}
