/*
 * Turns touches into marked cells of an even grid laid over the view, and tells the hosting
 * TouchActivity when the grid is complete. setColumns and setRows each rebuild the flat, row-major
 * marked array and clear the count, so changing either size drops earlier marks. onTouchEvent
 * passes every pointer's batched and current positions to mark, which maps a point to a cell,
 * counts each cell once and redraws. onDraw fills marked cells, then draws the grid lines over
 * them.
 */
package com.x1y9.app.comps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.x1y9.app.TouchActivity;

/**
 * A grid of rows x columns cells spread over the view. Touching a cell marks it; when every cell
 * is marked the owning TouchActivity is told once.
 */
public class TouchGridView extends View {

    private int columns = 1;
    private int rows = 1;
    /**
     * One flag per cell at index row * columns + column; its length is the count that markedCount
     * must reach.
     */
    private boolean[] marked = new boolean[1];
    private int markedCount;
    /**
     * Latches after the first completion call; reset leaves it set.
     */
    private boolean passed;
    private final Paint linePaint = new Paint();
    private final Paint cellPaint = new Paint();

    public TouchGridView(Context context) {
        super(context);
        linePaint.setColor(Color.GRAY);
        cellPaint.setColor(Color.GREEN);
    }

    public void setColumns(int columns) {
        this.columns = columns;
        reset();
    }

    public void setRows(int rows) {
        this.rows = rows;
        reset();
    }

    private void reset() {
        // Math.max turns a negative product into an empty array instead of an exception.
        marked = new boolean[Math.max(0, rows * columns)];
        markedCount = 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_MOVE) {
            for (int p = 0; p < event.getPointerCount(); p++) {
                // Historical samples come first, so a fast swipe still marks the cells between two
                // events.
                for (int h = 0; h < event.getHistorySize(); h++) {
                    mark(event.getHistoricalX(p, h), event.getHistoricalY(p, h));
                }
                mark(event.getX(p), event.getY(p));
            }
        }
        return true;
    }

    private void mark(float x, float y) {
        if (getWidth() <= 0 || getHeight() <= 0 || x < 0 || y < 0) { return; }
        // Example: width 1080, 4 columns and x 600 give (int) (2400 / 1080) = 2. A point at x
        // equal to the width gives 4 and is rejected below. Negatives are rejected above because
        // the cast truncates toward zero, which would put -0.5 in cell 0.
        int column = (int) (x * columns / getWidth());
        int row = (int) (y * rows / getHeight());
        if (column >= columns || row >= rows || marked[row * columns + column]) { return; }
        marked[row * columns + column] = true;
        markedCount++;
        invalidate();
        // The cast requires the view's context to be a TouchActivity.
        if (markedCount == marked.length && !passed) {
            passed = true;
            ((TouchActivity) getContext()).onTestPassed();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Float sizes spread the lines over the whole view: a width of 1000 with 3 columns gives
        // 333.33 per cell and no leftover strip.
        float cellWidth = (float) getWidth() / columns;
        float cellHeight = (float) getHeight() / rows;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                if (marked[row * columns + column]) {
                    canvas.drawRect(column * cellWidth, row * cellHeight, (column + 1) * cellWidth,
                            (row + 1) * cellHeight, cellPaint);
                }
            }
        }
        // Both loops run to the count inclusive so the outer border is drawn. Lines come after the
        // fills so they stay visible.
        for (int column = 0; column <= columns; column++) {
            canvas.drawLine(column * cellWidth, 0, column * cellWidth, getHeight(), linePaint);
        }
        for (int row = 0; row <= rows; row++) {
            canvas.drawLine(0, row * cellHeight, getWidth(), row * cellHeight, linePaint);
        }
    }
}
