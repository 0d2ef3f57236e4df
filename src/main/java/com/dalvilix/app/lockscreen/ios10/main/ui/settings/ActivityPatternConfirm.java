/*
 * Asks the user to redraw the saved lock pattern over the blurred wallpaper, full screen. A drawn
 * pattern counts as correct when its SHA-1 string from PatternUtils equals the string
 * Utils.getPattern returns. Back and cancel both go through cancelPattern, which restarts
 * ActivityLockScreen and sets isCancel before finishing. onDestroy reads isCancel. A finish
 * without cancel vibrates and plays the unlock sound if the launching intent enabled them, while a
 * cancelled one only releases the sound player.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.ui.Dispatcher;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.ui.ActivityLockScreen;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import me.zhanghai.android.patternlock.ConfirmPatternActivity;
import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;
import com.dalvilix.app.lockscreen.ios10.main.util.Constants;

public class ActivityPatternConfirm extends ConfirmPatternActivity {
    private boolean isUnlockSoundEnabled;
    private boolean isVibrateEnabled;
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    /**
     * Set only by cancelPattern; tells onDestroy to skip the unlock feedback.
     */
    private boolean isCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isCancel = false;


        Intent intent = getIntent();
        isVibrateEnabled = intent.getBooleanExtra(Constants.KEY_INTENT_VIBRATE, false);
        // The vibrator is fetched only when the extra is true, and onDestroy touches it only under
        // the same flag.
        if (isVibrateEnabled)
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        isUnlockSoundEnabled = intent.getBooleanExtra(Constants.KEY_INTENT_UNLOCK_SOUND, false);
        if (isUnlockSoundEnabled) {
            // Prepared here but started only in onDestroy, so the sound plays as the screen
            // closes.
            mediaPlayer = MediaPlayer.create(this, R.raw.unlock);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(Utils.releaseWhenPlayed);
        }

        // Set blurred wallpaper...

        Uri blurredWallpaperUri = Uri.parse(PreferenceUtil.getBlurWallpaperUri(getApplicationContext()));

        // try-with-resources closes the stream. A URI that cannot be opened throws
        // FileNotFoundException, an IOException, and the activity finishes.
        try (InputStream inputStream = getContentResolver().openInputStream(blurredWallpaperUri)) {
            backgroundWallpaperBlur.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
            backgroundWallpaperBlur.setImage(ImageSource.bitmap(BitmapFactory.decodeStream(inputStream, null, Utils.getBitmapOptions())));
        } catch (IOException e) {
            e.printStackTrace();

            // Fail: Finish activity...
            finish();
        }

        enableImmersiveMode();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Return to the lock screen
        cancelPattern();
    }

    @Override
    protected boolean isStealthModeEnabled() {
        return false;
    }

    @Override
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        String realPattern = Utils.getPattern(getApplicationContext());
        // TextUtils.equals tolerates a null stored value instead of throwing.
        return TextUtils.equals(PatternUtils.patternToSha1String(pattern), realPattern);
    }

    @Override
    protected void onForgotPassword() {
        super.onForgotPassword();
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        cancelPattern();
    }

    private void enableImmersiveMode() {
        // Applied only when Utils.checkIsKitkat() is true; the sticky flag lets a swipe show the
        // bars briefly before they hide again.
        if (Utils.checkIsKitkat())
            patternScreenView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onDestroy() {
        // Any finish that did not go through cancelPattern gets a 200 ms vibration and the unlock
        // sound when each is enabled.
        if (!isCancel) {
            if (isVibrateEnabled) {
                vibrator.vibrate(200);
            }
            if (isUnlockSoundEnabled) {
                mediaPlayer.start();
            }
        } else if (isUnlockSoundEnabled) {
            // A cancelled screen never started the player, so it is released here directly.
            mediaPlayer.release();
        }
        patternScreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // The pattern view is removed from the window manager only while it is still on screen.
        if (patternScreenView != null && patternScreenView.isShown())
            windowManager.removeView(patternScreenView);
        super.onDestroy();
    }

    private void cancelPattern() {

        // Relaunches ActivityLockScreen so back or cancel returns to it.
        Dispatcher.startLockScreenActivity(ActivityLockScreen.class, getApplicationContext(), true);

        // Must be set before finish so onDestroy, which runs after, skips the vibration and sound.
        isCancel = true;
        finish();
    }
}
