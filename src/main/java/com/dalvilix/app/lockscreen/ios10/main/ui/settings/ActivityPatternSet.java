/*
 * Lets the user draw and store a new lock pattern, using the pattern-setting screen from the
 * patternlock library over the blurred wallpaper.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import me.zhanghai.android.patternlock.PatternView;
import me.zhanghai.android.patternlock.SetPatternActivity;

public class ActivityPatternSet extends SetPatternActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri blurredWallpaperUri = Uri.parse(PreferenceUtil.getBlurWallpaperUri(getApplicationContext()));
        // If the blurred wallpaper cannot be opened, the screen finishes instead of showing the
        // pattern setter.
        try (InputStream inputStream = getContentResolver().openInputStream(blurredWallpaperUri)) {
            backgroundWallpaperBlur.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
            backgroundWallpaperBlur.setImage(ImageSource.bitmap(BitmapFactory.decodeStream(inputStream, null, Utils.getBitmapOptions())));
        } catch (IOException e) {
            e.printStackTrace();

            // Fail: Finish activity...
            finish();
        }
    }

    @Override
    protected void onSetPattern(List<PatternView.Cell> pattern) {
        // Utils.setPattern stores the drawn cells. ActivityPatternConfirm later checks a drawing
        // against Utils.getPattern as a SHA-1 string, so what is stored here must read back in
        // that form.
        Utils.setPattern(pattern, this);
    }
}
