// Stand-in for me.zhanghai.android.patternlock.PatternView (the pattern-lock library's view): a 3x3
// grid of dots; the cells the finger's path crosses form the pattern, drawn as a line between them.
package me.zhanghai.android.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {

    private static final int SIZE = 3;
    // A point closer to a cell's centre than this share of the cell's side hits the cell.
    private static final float HIT_FACTOR = 0.35f;

    public static final class Cell {

        private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

        static {
            for (int row = 0; row < SIZE; row++) {
                for (int column = 0; column < SIZE; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        final int row;
        final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Out-of-range indexes throw ArrayIndexOutOfBoundsException here, and the method is
         * package-private, unlike the library's public Cell.of, which checks the range and throws
         * IllegalArgumentException.
         */
        static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    /**
     * Only Correct and Wrong exist in this stub; the library's view also has an Animate mode.
     */
    public enum DisplayMode {
        Correct,
        Wrong
    }

    /**
     * Only the start and detected callbacks exist in this stub; the library's listener also has
     * onPatternCleared and onPatternCellAdded.
     */
    public interface OnPatternListener {

        void onPatternStart();

        void onPatternDetected(List<Cell> pattern);
    }

    private final List<Cell> pattern = new ArrayList<>();
    private final boolean[][] selected = new boolean[SIZE][SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;
    private boolean drawing;
    private float fingerX;
    private float fingerY;
    private OnPatternListener onPatternListener;

    /**
     * This stub has only the Context constructor, unlike the library's view, which also takes an
     * AttributeSet so it can be inflated from layout XML.
     */
    public PatternView(Context context) {
        super(context);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                selected[row][column] = false;
            }
        }
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    // The grid is the largest square that fits, centred.
    private float cellSide() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(width, height) / (float) SIZE;
    }

    private float centerX(int column) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (width - SIZE * cellSide()) / 2 + cellSide() * (column + 0.5f);
    }

    private float centerY(int row) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return getPaddingTop() + (height - SIZE * cellSide()) / 2 + cellSide() * (row + 0.5f);
    }

    private void hitCellAt(float x, float y) {
        float side = cellSide();
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                if (!selected[row][column]
                        && Math.hypot(x - centerX(column), y - centerY(row)) < side * HIT_FACTOR) {
                    selected[row][column] = true;
                    pattern.add(Cell.of(row, column));
                }
            }
        }
    }

    // Follows the finger from its last point to (x, y) in small steps, so a fast move still hits
    // every cell on its way.
    private void traceTo(float x, float y) {
        float step = Math.max(1f, cellSide() / 8);
        int steps = (int) Math.ceil(Math.hypot(x - fingerX, y - fingerY) / step);
        for (int i = 1; i <= steps; i++) {
            hitCellAt(fingerX + (x - fingerX) * i / steps, fingerY + (y - fingerY) * i / steps);
        }
        fingerX = x;
        fingerY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                drawing = true;
                fingerX = event.getX();
                fingerY = event.getY();
                if (onPatternListener != null) onPatternListener.onPatternStart();
                hitCellAt(fingerX, fingerY);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!drawing) return false;
                for (int i = 0; i < event.getHistorySize(); i++) {
                    traceTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                traceTo(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!drawing) return false;
                traceTo(event.getX(), event.getY());
                drawing = false;
                invalidate();
                if (!pattern.isEmpty() && onPatternListener != null) {
                    onPatternListener.onPatternDetected(new ArrayList<>(pattern));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                clearPattern();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = cellSide();
        int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.WHITE;

        if (!inStealthMode && !pattern.isEmpty()) {
            Path path = new Path();
            Cell first = pattern.get(0);
            path.moveTo(centerX(first.column), centerY(first.row));
            for (Cell cell : pattern) {
                path.lineTo(centerX(cell.column), centerY(cell.row));
            }
            if (drawing) path.lineTo(fingerX, fingerY);
            pathPaint.setColor(color);
            pathPaint.setAlpha(160);
            pathPaint.setStrokeWidth(side / 14);
            canvas.drawPath(path, pathPaint);
        }

        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean lit = selected[row][column] && !inStealthMode;
                dotPaint.setColor(lit ? color : Color.LTGRAY);
                canvas.drawCircle(centerX(column), centerY(row), lit ? side / 7 : side / 12, dotPaint);
            }
        }
    }
}
