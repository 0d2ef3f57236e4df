/*
 * save() draws the root view into a bitmap, writes it as a PNG under target/ and prints the file
 * path. It then walks the view tree with printTexts, printing each visible non-empty text in tree
 * order.
 */
package com.dalvilix.app.lockscreen.ios10;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves what a view draws as a PNG under target/ (needs @GraphicsMode(NATIVE)), so that a screen
 * can be looked at, and prints the texts that are visible on it.
 */
public final class Screens {

    private Screens() {
    }

    public static File save(View root, String path) throws IOException {
        // A view not yet laid out has width or height 0, which createBitmap rejects, so each side
        // is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", path + ".png");
        // Paths with slashes such as start/1-X need their subfolders under target/ created before
        // writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
        printTexts(root);
        return file;
    }

    private static void printTexts(View view) {
        // isShown() is false when this view or any ancestor is not VISIBLE, so a whole hidden
        // subtree is skipped at its top.
        if (!view.isShown()) {
            return;
        }
        // getGlobalVisibleRect() is false for a view with no visible area on screen, so text
        // scrolled or clipped out of view is not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
