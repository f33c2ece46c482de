// Stand-in for the chart library's base chart View (com.github.mikephil.charting.charts.Chart).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.List;

/**
 * A chart View that keeps its data and draws it in onDraw: the legend here, the plot in the
 * subclass. The right axis is never drawn. Zoom, drag, touch and grid background are not
 * offered, so their setters change nothing.
 */
public abstract class Chart<T extends ChartData> extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density = getResources().getDisplayMetrics().density;
    protected T data;
    private final ComponentBase description = new ComponentBase();
    protected final XAxis xAxis = new XAxis();
    protected final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentBase getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Replaces the data; the caller invalidates. */
    public void setData(T data) {
        this.data = data;
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.sets.isEmpty()) {
            return;
        }
        paint.setTextSize(12 * density);
        RectF area = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        if (legend.isEnabled()) {
            drawLegend(canvas, area);
        }
        drawPlot(canvas, area);
    }

    /** Draws the data inside area. */
    protected abstract void drawPlot(Canvas canvas, RectF area);

    /** Draws the text in the axis colour. */
    protected void drawText(Canvas canvas, String text, float x, float y, Paint.Align align) {
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(align);
        canvas.drawText(text, x, y, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * One colour box and label per set, placed as the legend says. Unless drawn inside, its
     * lines are taken off the top or bottom of area.
     */
    private void drawLegend(Canvas canvas, RectF area) {
        List<IDataSet> sets = data.sets;
        float box = paint.getTextSize();
        float line = box * 1.5f;
        boolean row = legend.orientation == Legend.LegendOrientation.HORIZONTAL;
        float[] widths = new float[sets.size()];
        float total = 0;
        float widest = 0;
        for (int k = 0; k < widths.length; k++) {
            widths[k] = box * 2.5f + paint.measureText(String.valueOf(sets.get(k).getLabel()));
            total += widths[k];
            widest = Math.max(widest, widths[k]);
        }
        float width = row ? total : widest;
        float height = row ? line : line * widths.length;
        float x = legend.horizontal == Legend.LegendHorizontalAlignment.LEFT ? area.left
                : legend.horizontal == Legend.LegendHorizontalAlignment.RIGHT ? area.right - width : area.centerX() - width / 2;
        float y = legend.vertical == Legend.LegendVerticalAlignment.TOP ? area.top
                : legend.vertical == Legend.LegendVerticalAlignment.BOTTOM ? area.bottom - height : area.centerY() - height / 2;
        for (int k = 0; k < widths.length; k++) {
            paint.setColor(sets.get(k).getColor());
            canvas.drawRect(x, y + box / 4, x + box, y + box * 1.25f, paint);
            drawText(canvas, String.valueOf(sets.get(k).getLabel()), x + box * 1.5f, y + box, Paint.Align.LEFT);
            if (row) {
                x += widths[k];
            } else {
                y += line;
            }
        }
        if (!legend.inside && legend.vertical == Legend.LegendVerticalAlignment.TOP) {
            area.top += height;
        } else if (!legend.inside && legend.vertical == Legend.LegendVerticalAlignment.BOTTOM) {
            area.bottom -= height;
        }
    }

    /** The widest of the left axis labels that drawValueAxis draws over min..max. */
    protected float widestValueLabel(float min, float max) {
        float widest = 0;
        int steps = Math.max(1, axisLeft.labelCount - 1);
        for (int k = 0; k <= steps; k++) {
            widest = Math.max(widest, paint.measureText(axisLeft.label(min + (max - min) * k / steps)));
        }
        return widest;
    }

    /**
     * The left axis grid lines and labels over min..max in plot: across it, labels along the
     * top, when alongTop; otherwise up it, labels to the left of plot.
     */
    protected void drawValueAxis(Canvas canvas, RectF plot, float min, float max, boolean alongTop) {
        int steps = Math.max(1, axisLeft.labelCount - 1);
        for (int k = 0; k <= steps; k++) {
            float value = min + (max - min) * k / steps;
            float pos = alongTop ? plot.left + plot.width() * k / steps : plot.bottom - plot.height() * k / steps;
            if (axisLeft.gridLines) {
                paint.setColor(Color.LTGRAY);
                if (alongTop) {
                    canvas.drawLine(pos, plot.top, pos, plot.bottom, paint);
                } else {
                    canvas.drawLine(plot.left, pos, plot.right, pos, paint);
                }
            }
            if (axisLeft.labels) {
                String text = axisLeft.label(value);
                if (alongTop) {
                    drawText(canvas, text, pos, plot.top - paint.getTextSize() / 3, Paint.Align.CENTER);
                } else {
                    drawText(canvas, text, plot.left - paint.getTextSize() / 3, pos + paint.getTextSize() / 3,
                            Paint.Align.RIGHT);
                }
            }
        }
    }
}
