// Stand-in for the chart library's scatter chart View
// (com.github.mikephil.charting.charts.ScatterChart).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * A dot per entry: x from 0 to the highest x across the width, y over the left axis minimum to
 * maximum (else the data's range), with the left axis labels on the left. Dots outside the
 * y range are cut off.
 */
public class ScatterChart extends Chart<ScatterData> {
    public ScatterChart(Context context) {
        super(context);
    }

    public ScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawPlot(Canvas canvas, RectF area) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        float maxX = 1;
        for (IDataSet set : data.sets) {
            for (Entry entry : set.getEntries()) {
                min = Math.min(min, entry.y);
                max = Math.max(max, entry.y);
                maxX = Math.max(maxX, entry.x);
            }
        }
        min = Float.isNaN(axisLeft.min) ? min : axisLeft.min;
        max = Float.isNaN(axisLeft.max) ? max : axisLeft.max;
        if (!(max > min)) {
            min -= 1;
            max = min + 2;
        }
        float text = paint.getTextSize();
        float labelWidth = axisLeft.labels ? widestValueLabel(min, max) + text / 2 : 0;
        RectF plot = new RectF(area.left + labelWidth, area.top + text, area.right, area.bottom - text / 2);
        drawValueAxis(canvas, plot, min, max, false);
        canvas.save();
        canvas.clipRect(plot);
        for (IDataSet set : data.sets) {
            float radius = (set instanceof ScatterDataSet ? ((ScatterDataSet) set).shapeSize : 15f) * density / 2;
            boolean values = set instanceof ScatterDataSet && ((ScatterDataSet) set).drawValues;
            for (Entry entry : set.getEntries()) {
                float x = plot.left + text / 2 + (plot.width() - text) * entry.x / maxX;
                float y = plot.bottom - plot.height() * (entry.y - min) / (max - min);
                paint.setColor(set.getColor());
                canvas.drawCircle(x, y, radius, paint);
                if (values) {
                    drawText(canvas, axisLeft.label(entry.y), x, y - radius - text / 4, Paint.Align.CENTER);
                }
            }
        }
        canvas.restore();
    }
}
