// Stand-in for MPAndroidChart's BarChart (the library is not served by any registry here): one
// slot per x index, the data sets' bars side by side in it, values at the bar ends and the x
// axis labels (from its formatter) under the slots.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private boolean drawValueAboveBar = true;
    private boolean fitBars;
    private float barSpace;

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public void setDrawValueAboveBar(boolean above) { drawValueAboveBar = above; }

    public boolean isFitBars() { return fitBars; }

    /**
     * Only stored here, since draw never reads it, while the library pads the x range by half a
     * bar width at each end.
     */
    public void setFitBars(boolean fit) { fitBars = fit; }

    // The sets' bars of each x index stand together, barSpace (x units) apart.
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        this.barSpace = barSpace;
        invalidate();
    }

    protected boolean isHorizontal() { return false; }

    @Override
    protected String describe(BarData data) {
        StringBuilder text = new StringBuilder();
        for (IBarDataSet set : data.getDataSets()) {
            if (text.length() > 0) text.append('\n');
            text.append(set.getLabel()).append(':');
            for (BarEntry e : set.getEntries()) {
                text.append(' ').append(xAxis.getFormattedLabel(e.getX()))
                        .append('=').append(AxisBase.format(e.getY()));
            }
        }
        return text.toString();
    }

    @Override
    protected void legendEntries(BarData data, List<String> labels, List<Integer> colors) {
        for (IBarDataSet set : data.getDataSets()) {
            labels.add(set.getLabel());
            colors.add(set.getColor(0));
        }
    }

    @Override
    protected void draw(Canvas canvas, BarData data, RectF area) {
        List<IBarDataSet> sets = data.getDataSets();
        int slots = 0;
        float min = 0f, max = 0f;
        for (IBarDataSet set : sets) {
            for (BarEntry e : set.getEntries()) {
                slots = Math.max(slots, (int) e.getX() + 1);
                min = Math.min(min, e.getY());
                max = Math.max(max, e.getY());
            }
        }
        if (!Float.isNaN(axisLeft.getAxisMinimum())) min = axisLeft.getAxisMinimum();
        if (slots == 0 || sets.isEmpty()) return;
        if (max <= min) max = min + 1f;
        boolean horizontal = isHorizontal();
        paint.setTextSize(dp(10f));
        float labelSize = 0f;
        for (int i = 0; i < slots; i++) {
            labelSize = Math.max(labelSize, paint.measureText(xAxis.getFormattedLabel(i)));
        }
        if (horizontal) area.left += labelSize + dp(4f);
        else area.bottom -= (xAxis.getLabelRotationAngle() != 0f ? labelSize : paint.getTextSize()) + dp(4f);
        float valueRoom = dp(14f);
        if (horizontal) area.right -= valueRoom;
        else area.top += valueRoom;
        // Each set gets barWidth of the slot, with barSpace between the sets' bars.
        float width = Math.min(data.getBarWidth(), 1f / sets.size());
        float group = sets.size() * width + (sets.size() - 1) * barSpace;
        float scale = group > 1f ? 1f / group : 1f;
        for (int s = 0; s < sets.size(); s++) {
            IBarDataSet set = sets.get(s);
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float c0 = (e.getX() + 0.5f + (s * (width + barSpace) - group / 2f) * scale) / slots;
                float c1 = c0 + width * scale / slots;
                float v0 = (Math.max(0f, min) - min) / (max - min);
                float v1 = (e.getY() - min) / (max - min);
                RectF bar = map(area, c0, c1, Math.min(v0, v1), Math.max(v0, v1));
                paint.setColor(set.getColor(i));
                canvas.drawRect(bar, paint);
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(dp(set.getValueTextSize()));
                String value = AxisBase.format(e.getY());
                if (horizontal) {
                    paint.setTextAlign(Paint.Align.LEFT);
                    float x = drawValueAboveBar ? bar.right + dp(2f) : bar.right - paint.measureText(value);
                    canvas.drawText(value, x, bar.centerY() + paint.getTextSize() / 3f, paint);
                } else {
                    paint.setTextAlign(Paint.Align.CENTER);
                    float y = drawValueAboveBar ? bar.top - dp(2f) : bar.top + paint.getTextSize();
                    canvas.drawText(value, bar.centerX(), y, paint);
                }
            }
        }
        if (axisLeft.isDrawZeroLineEnabled() && min <= 0f) {
            paint.setColor(axisLeft.getZeroLineColor());
            float v = -min / (max - min);
            RectF zero = map(area, 0f, 1f, v, v);
            canvas.drawLine(zero.left, zero.top, zero.right, zero.bottom, paint);
        }
        // Labels always go below the slots, or left of the rows when horizontal, since no axis
        // position is read here, while the library's x axis sits at the top by default.
        drawLabels(canvas, area, slots);
    }

    private void drawLabels(Canvas canvas, RectF area, int slots) {
        paint.setColor(xAxis.getTextColor());
        paint.setTextSize(dp(10f));
        float angle = xAxis.getLabelRotationAngle();
        for (int i = 0; i < slots; i++) {
            String label = xAxis.getFormattedLabel(i);
            RectF slot = map(area, (i + 0.5f) / slots, (i + 0.5f) / slots, 0f, 0f);
            if (isHorizontal()) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, area.left - dp(4f), slot.top + paint.getTextSize() / 3f, paint);
            } else if (angle != 0f) {
                // Turned labels end at the axis.
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.save();
                canvas.rotate(angle, slot.left, area.bottom + dp(4f));
                canvas.drawText(label, slot.left, area.bottom + dp(4f) + paint.getTextSize() / 3f, paint);
                canvas.restore();
            } else {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, slot.left, area.bottom + dp(4f) + paint.getTextSize(), paint);
            }
        }
    }

    // c: share along the x (category) axis, v: share along the value axis, both from 0 to 1.
    private RectF map(RectF a, float c0, float c1, float v0, float v1) {
        if (isHorizontal()) {
            return new RectF(a.left + v0 * a.width(), a.top + c0 * a.height(),
                    a.left + v1 * a.width(), a.top + c1 * a.height());
        }
        return new RectF(a.left + c0 * a.width(), a.bottom - v1 * a.height(),
                a.left + c1 * a.width(), a.bottom - v0 * a.height());
    }
}
