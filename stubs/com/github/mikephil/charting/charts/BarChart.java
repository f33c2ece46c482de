// Stand-in for the chart library's bar chart View (com.github.mikephil.charting.charts.BarChart).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.List;

/**
 * Bars with one slot per x (0 at the bottom), the sets side by side within a slot, each slot
 * labelled with the x axis formatter: on the left for a BOTTOM x axis, else on the right. The
 * bars are drawn horizontally here too, as HorizontalBarChart shares this drawing. Values run
 * from the left axis minimum (else 0 or the lowest value) to its maximum (else the highest).
 */
public class BarChart extends Chart<BarData> {
    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawPlot(Canvas canvas, RectF area) {
        List<IDataSet> sets = data.sets;
        int slots = 0;
        float min = 0;
        float max = 0;
        for (IDataSet set : sets) {
            for (Entry entry : set.getEntries()) {
                slots = Math.max(slots, (int) entry.x + 1);
                min = Math.min(min, entry.y);
                max = Math.max(max, entry.y);
            }
        }
        min = Float.isNaN(axisLeft.min) ? min : axisLeft.min;
        max = Float.isNaN(axisLeft.max) ? max * 1.05f : axisLeft.max;
        if (slots == 0 || !(max > min)) {
            return;
        }
        float text = paint.getTextSize();
        boolean left = xAxis.position == XAxis.XAxisPosition.BOTTOM;
        float labelWidth = 0;
        for (int s = 0; xAxis.labels && s < slots; s++) {
            labelWidth = Math.max(labelWidth, paint.measureText(xAxis.label(s)) + text / 2);
        }
        RectF plot = new RectF(area.left + (left ? labelWidth : 0), area.top + (axisLeft.labels ? text * 1.5f : 0),
                area.right - (left ? paint.measureText(axisLeft.label(max)) / 2 + text / 4 : labelWidth), area.bottom);
        drawValueAxis(canvas, plot, min, max, true);
        float slot = plot.height() / slots;
        float bar = slot * 0.8f / sets.size();
        float zero = plot.left + plot.width() * (Math.max(min, Math.min(max, 0)) - min) / (max - min);
        for (int s = 0; xAxis.labels && s < slots; s++) {
            float y = plot.bottom - slot * (s + 0.5f) + text / 3;
            drawText(canvas, xAxis.label(s), left ? plot.left - text / 4 : plot.right + text / 4, y,
                    left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        }
        for (int k = 0; k < sets.size(); k++) {
            paint.setColor(sets.get(k).getColor());
            for (Entry entry : sets.get(k).getEntries()) {
                float end = plot.left + plot.width() * (Math.max(min, Math.min(max, entry.y)) - min) / (max - min);
                float bottom = plot.bottom - slot * entry.x - slot * 0.1f - bar * k;
                canvas.drawRect(Math.min(zero, end), bottom - bar, Math.max(zero, end), bottom, paint);
            }
        }
    }
}
