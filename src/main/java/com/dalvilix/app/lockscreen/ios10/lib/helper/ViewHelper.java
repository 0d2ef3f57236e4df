/*
 * Shared view utilities: bitmap cropping, MaterialDialog error and alert dialogs, screen and
 * navigation bar measurements, a font color read from preferences, and slide animations for top
 * and bottom toast layouts. It also sizes text against the screen width and shows a snackbar. All
 * members are static and keep no state. Text sizing builds on the screen width helpers, and the
 * int-content alert dialog is what the connectivity check shows when it fails.
 */
package com.dalvilix.app.lockscreen.ios10.lib.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class ViewHelper {

    /**
     * Scales the source so it covers the whole target, centers it and crops the overflow; note the
     * height parameter comes before the width. For a 200x100 source into 100x100, xScale is 0.5
     * and yScale 1.0, so scale 1.0 keeps 200x100 and left is -50, drawing the middle 100 columns.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        // Taking the larger factor makes both scaled sides at least as large as the target, so no
        // empty border is left.
        float scale = Math.max(xScale, yScale);
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        // The output uses the source's pixel config and is a new bitmap; the source is only drawn
        // from.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);
        return dest;
    }

    /**
     * Error dialog that cannot be cancelled; besides OK it offers a button that opens a mail
     * chooser addressed to the developer.
     */
    public static void displayErrorDialog(final Context context, int title, int content) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .iconRes(R.drawable.dialog_status_error)
                .cancelable(false)
                .positiveText(R.string.dialog_button_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                })
                .neutralText(R.string.dialog_button_contact_dev)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent emailActivity = new Intent(Intent.ACTION_SEND);
                        // EXTRA_EMAIL expects an array of addresses, hence the one-element array.
                        emailActivity.putExtra(Intent.EXTRA_EMAIL, new String [] { context.getString(R.string.dev_email) });
                        // The subject is the error subject resource formatted with the app name.
                        emailActivity.putExtra(Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.app_email_subject_error), context.getString(R.string.app_name)));
                        emailActivity.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_email_body_error));
                        // The message/rfc822 type limits the chooser to apps that handle mail.
                        emailActivity.setType("message/rfc822");
                        context.startActivity(Intent.createChooser(emailActivity, context.getString(R.string.app_complete_action)));
                    }
                })
                .show();
    }

    /**
     * Non-cancelable alert whose OK dismisses it; the overloads differ in taking the content as a
     * resource or a plain string, or in a custom button label.
     */
    public static void displayAlertDialog(Context context, int title, int content, int icon) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .iconRes(icon)
                .cancelable(false)
                .positiveText(R.string.dialog_button_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same as above but with already-resolved content text.
     */
    public static void displayAlertDialog(Context context, int title, String content, int icon) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .iconRes(icon)
                .cancelable(false)
                .positiveText(R.string.dialog_button_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same as the first overload, with the button label given as a resource.
     */
    public static void displayAlertDialog(Context context, int title, int content, int icon, int buttonText) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .iconRes(icon)
                .cancelable(false)
                .positiveText(buttonText)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    // Get Height for Bottom Nav Bar
    public static int getNavBarHeight(Context c) {
        // Stays 0 when the device has a hardware menu or back key, taken as having no on-screen
        // bar, or when the platform dimension is missing.
        int result = 0;
        boolean hasMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if(!hasMenuKey && !hasBackKey) {
            //The device has a navigation bar
            Resources resources = c.getResources();
            int orientation = c.getResources().getConfiguration().orientation;
            int resourceId;
            // In any orientation other than portrait, the platform's bar width dimension is read
            // instead of its height.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            } else {
                resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
            }
            // getIdentifier returns 0 when no such resource exists.
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    public static int fontColor(Context context) {
        int color;
        // Stored value 1 selects black; 0 and any other value give white.
        int fontColor = PreferenceUtil.readIntFromSharedPreferences(context, PreferenceUtil.KEY_FONT_COLOR);
        switch (fontColor) {
            case 1:
                color = Color.parseColor("#000000");
                break;
            case 0:
                color = Color.parseColor("#ffffff");
                break;
            default:
                color = Color.parseColor("#ffffff");
                break;
        }
        return color;
    }

    /**
     * Slides the top toast down into view.
     *
     * @param topRl the relative layout
     */
    public static void showTopToast(Context context, RelativeLayout topRl) {
        // Starts one toast height above its place and slides down to it after a 500 ms delay;
        // fillAfter keeps it at the end position. Unlike the bottom variant it does not change
        // visibility.
        TranslateAnimation anim = new TranslateAnimation(0, 0, -(int) context.getResources().getDimension(R.dimen.top_toast_height), 0);
        anim.setDuration(500);
        anim.setStartOffset(500);
        anim.setFillAfter(true);
        topRl.startAnimation(anim);
    }

    public static void dismissTopToast(Context context, RelativeLayout topRl) {
        // Slides up by one toast height with no delay and stays there, off its resting place.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -(int) context.getResources().getDimension(R.dimen.top_toast_height));
        anim.setDuration(500);
        anim.setFillAfter(true);
        topRl.startAnimation(anim);
    }

    @SuppressWarnings("unused")
    public static void showBottomToast(Context context, RelativeLayout botRl) {
        botRl.setVisibility(View.VISIBLE);
        // Made visible first, then slid up from one toast height below over 500 ms after a 500 ms
        // delay.
        TranslateAnimation anim = new TranslateAnimation(0, 0, (int) context.getResources().getDimension(R.dimen.bottom_toast_height), 0);
        anim.setDuration(500);
        anim.setStartOffset(500);
        anim.setFillAfter(true);
        botRl.startAnimation(anim);
    }

    @SuppressWarnings("unused")
    public static void dismissBottomToast(Context context, final RelativeLayout botRl) {
        // Moves 2.5 toast heights down, further than its own height, before it is hidden.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
                (int) (context.getResources().getDimension(R.dimen.bottom_toast_height) * 2.5));
        anim.setDuration(500);
        anim.setStartOffset(500);
        anim.setFillAfter(true);
        botRl.startAnimation(anim);
        // Hidden once the slide-out (500 ms offset + 500 ms) has played.
        botRl.postDelayed(new Runnable() {
            @Override
            public void run() {
                botRl.setVisibility(View.GONE);
            }
        }, 1000);
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Display.getSize reports the display size available to the app, in pixels.
        return size.x;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static int widthScreenPercentage(Context context, float percentage) {
        // percentage is a fraction and the result is truncated, e.g. 0.5 of a 1080 px width gives
        // 540.
        return (int) (getScreenWidth(context) * percentage);
    }

    /**
     * Steps the text size up by 2 from 20 and returns the first size at which the
     * measured text is wider than the given share of the screen width.
     *
     * @param context            The {@link Context} where the font will be displayed.
     * @param text               The desired text to be measured.
     * @param typeface           The desired {@link Typeface} to be test.
     * @param percentageOfScreen The share of the screen width to compare against.
     *
     * @return The first text size wider than the desired bounds.
     */
    public static float calculateTextSize(Context context, String text, Typeface typeface, float percentageOfScreen) {
        final Paint paint = new Paint();

        // The first size actually measured is 22, since the loop adds 2 before measuring.
        float textSize = 20;
        int maxTextWidth = ViewHelper.widthScreenPercentage(context, percentageOfScreen);

        paint.setTypeface(typeface);
        paint.setTextSize(textSize);

        boolean sizeNotCorrect = true;

        // For a 540 px limit, sizes 22, 24, 26 and so on are tried, and the first whose measured
        // width exceeds 540 is returned, so the text ends slightly wider than the limit.
        while (sizeNotCorrect) {
            textSize = textSize + 2;

            paint.setTextSize(textSize);

            if (paint.measureText(text) > maxTextWidth) {
                sizeNotCorrect = false;
            }
        }

        return textSize;
    }

    public static void showSnack(Context context, View snackbase, String message) {
        // The empty listener only gives the snackbar a dismiss-labeled action; tapping an action
        // closes a Snackbar by itself.
        Snackbar.make(snackbase, message, Snackbar.LENGTH_LONG).setAction(context.getString(R.string.snack_action_dismiss), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).show();
    }
}
