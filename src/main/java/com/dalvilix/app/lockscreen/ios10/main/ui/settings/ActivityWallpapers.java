/*
 * Builds a three-column GridView in code, sizes the thumbnails from the screen width, and fills
 * the grid through WallpaperAdapter using Picasso. A tap returns the chosen ids and finishes the
 * activity. thumbWidth and thumbHeight are set in onCreate before the adapter is attached, because
 * getView reads both. imageIdsBlur needs an entry at every index of imageIds, since a tap reads
 * both arrays at the same position.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.squareup.picasso.Picasso;

/**
 * Grid of the built-in wallpapers. A tap returns the wallpaper and its blurred twin (same index in
 * Utils.imageIds and Utils.imageIdsBlur) to the caller with RESULT_OK.
 */
public class ActivityWallpapers extends AppCompatActivity {

    private static final int COLUMNS = 3;

    private int thumbWidth;
    private int thumbHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Two dp in pixels, used as the gap both between columns and between rows.
        int spacing = (int) Utils.convertDpToPixel(2, this);
        // Thumbnails keep the 9:16 shape of the wallpapers.
        thumbWidth = (Utils.getScreenWidth(this) - spacing * (COLUMNS - 1)) / COLUMNS;
        // On a 1080 px wide screen at density 3, spacing is 6 px, so thumbWidth is (1080 - 12) / 3
        // = 356 and thumbHeight is 356 * 16 / 9 = 632 after integer division.
        thumbHeight = thumbWidth * 16 / 9;

        GridView gridView = new GridView(this);
        gridView.setNumColumns(COLUMNS);
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);
        // Columns stretch to share the grid width, while each cell has a fixed thumbHeight, so
        // rows stay the same height.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setAdapter(new WallpaperAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // position indexes the arrays directly because the adapter lists imageIds in order
                // and getItemId returns the position.
                result.putExtra(Utils.EXTRA_WALLPAPER_ID, Utils.imageIds[position]);
                result.putExtra(Utils.EXTRA_BLUR_ID, Utils.imageIdsBlur[position]);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        setContentView(gridView);
    }

    private class WallpaperAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return Utils.imageIds.length;
        }

        @Override
        public Object getItem(int position) {
            return Utils.imageIds[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is always an ImageView, since getView never returns anything else,
            // so the cast holds and a new view needs its layout and scale type only once.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(ActivityWallpapers.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, thumbHeight));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // Decoded at thumbnail size, so the full-size wallpapers are never held in memory.
            Picasso.with(ActivityWallpapers.this)
                    .load(Utils.imageIds[position])
                    .resize(thumbWidth, thumbHeight)
                    .centerCrop()
                    .into(imageView);
            // Picasso's into() cancels any earlier request for the same recycled view, so a fast
            // scroll cannot leave an old thumbnail in a reused cell.
            return imageView;
        }
    }
}
