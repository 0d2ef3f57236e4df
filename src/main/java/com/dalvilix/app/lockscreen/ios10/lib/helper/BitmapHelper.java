package com.dalvilix.app.lockscreen.ios10.lib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.main.util.Constants;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Blurred wallpapers and album art.
 */
public class BitmapHelper {

    private static final String TAG = "BitmapHelper";

    /**
     * The wallpaper is blurred at 1/4 of its size, which keeps the blur fast and makes it stronger,
     * then scaled back to its size so that it covers the screen as the wallpaper does.
     */
    private static final int WALLPAPER_BLUR_SAMPLE_SIZE = 4;
    private static final int WALLPAPER_BLUR_RADIUS = 20;
    private static final String WALLPAPER_BLUR_FILE_NAME = "background_wallpaper_blur.jpg";

    private static final long BLUR_FADE_DURATION = 300;

    /**
     * Writes a blurred copy of the image next to it and stores the copy's file:// URI as the
     * blurred wallpaper. imageUri may be a plain path or a file:// or content:// URI; for a
     * content:// URI the copy goes to the app's external files folder.
     */
    public static void saveBlurredBitmap(Activity activity, String imageUri) {
        Uri uri = Uri.parse(imageUri);
        InputStream in = null;
        OutputStream out = null;
        try {
            File folder;
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                File source = new File(uri.getPath());
                folder = source.getParentFile();
                in = new FileInputStream(source);
            } else {
                folder = activity.getExternalFilesDir(null);
                in = activity.getContentResolver().openInputStream(uri);
            }

            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                Log.e(TAG, "saveBlurredBitmap: Image could not be decoded " + imageUri);
                return;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / WALLPAPER_BLUR_SAMPLE_SIZE),
                    Math.max(1, height / WALLPAPER_BLUR_SAMPLE_SIZE), true);

            File blurFile = new File(folder, WALLPAPER_BLUR_FILE_NAME);
            out = new FileOutputStream(blurFile);
            Bitmap.createScaledBitmap(blur(small, WALLPAPER_BLUR_RADIUS), width, height, true)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);

            PreferenceUtil.saveWallpaperBlurUriPref(activity, Uri.fromFile(blurFile).toString());
        } catch (Exception e) {
            Log.e(TAG, "saveBlurredBitmap: Failed to save blurred wallpaper");
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Fades the blurred wallpaper layer in (blur) or out. Only its alpha changes, as the pager's
     * BlurringThread does.
     */
    public static void setBlur(SubsamplingScaleImageView blurView, boolean blur) {
        blurView.animate().cancel();
        blurView.animate()
                .alpha(blur ? 1.0f : 0.0f)
                .setDuration(BLUR_FADE_DURATION)
                .start();
    }

    public static void setAlbumArt(Context context, String songPath, ImageView imageView) {
        Bitmap albumArt = getAlbumArt(songPath);
        if (albumArt != null) {
            imageView.setImageBitmap(albumArt);
        } else {
            imageView.setImageResource(R.drawable.music_default_album);
        }
    }

    /**
     * Shows the song's picture, blurred and scaled up to cover the screen, as the wallpaper. A song
     * without one asks the lock screen to reload the stored wallpaper instead.
     */
    public static void setFullScreenAlbumArt(Context context, String songPath, SubsamplingScaleImageView wallpaper) {
        Bitmap albumArt = getAlbumArt(songPath);
        if (albumArt != null) {
            wallpaper.setImage(ImageSource.bitmap(coverScreen(context, blur(albumArt, (int) Constants.MUSIC_ALBUM_WALLPAPER_BLUR))));
        } else {
            context.sendBroadcast(new Intent(Constants.INTENT_ACTION_MUSIC_WALLPAPER));
        }
    }

    /**
     * The picture scaled up, keeping its shape, until it covers the screen: the wallpaper view never
     * zooms a picture past its maximum scale.
     */
    private static Bitmap coverScreen(Context context, Bitmap picture) {
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        float scale = Math.max((float) screen.widthPixels / picture.getWidth(), (float) screen.heightPixels / picture.getHeight());
        if (scale <= 1) {
            return picture;
        }
        return Bitmap.createScaledBitmap(picture, Math.round(picture.getWidth() * scale),
                Math.round(picture.getHeight() * scale), true);
    }

    /**
     * The picture embedded in the song file, or null when it has none or cannot be read.
     */
    private static Bitmap getAlbumArt(String songPath) {
        if (songPath == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(songPath);
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null) {
                return BitmapFactory.decodeByteArray(picture, 0, picture.length);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getAlbumArt: Failed to read " + songPath);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns a blurred copy: three passes of a box blur across and down approach a gaussian blur.
     */
    private static Bitmap blur(Bitmap source, int radius) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel with the radius pixels on either side along rows (horizontal) or
     * columns, with a running sum per channel. Pixels past an edge repeat the edge pixel.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int div = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + Math.min(Math.max(i, 0), length - 1) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int add = in[start + Math.min(i + radius + 1, length - 1) * step];
                int remove = in[start + Math.max(i - radius, 0) * step];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                b += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
