// Stand-in for MPAndroidChart's PieChart (the library is not served by any registry here): one
// slice per entry in the data set's colours, from the top clockwise, with the entry's label and
// value on it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends Chart<PieData> {
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;
    private boolean drawEntryLabels = true;

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setEntryLabelColor(int color) { entryLabelColor = color; }

    public void setEntryLabelTextSize(float size) { entryLabelTextSize = size; }

    public void setDrawEntryLabels(boolean draw) { drawEntryLabels = draw; }

    private static String name(PieEntry e) {
        return e.getLabel() != null ? e.getLabel() : String.valueOf(e.getData());
    }

    @Override
    protected String describe(PieData data) {
        PieDataSet set = data.getDataSet();
        StringBuilder text = new StringBuilder(set.getLabel() == null ? "" : set.getLabel()).append(':');
        for (PieEntry e : set.getEntries()) {
            text.append(' ').append(name(e)).append('=').append(AxisBase.format(e.getValue()));
        }
        return text.toString();
    }

    @Override
    protected void legendEntries(PieData data, List<String> labels, List<Integer> colors) {
        List<PieEntry> entries = data.getDataSet().getEntries();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getLabel() == null) continue;
            labels.add(entries.get(i).getLabel());
            colors.add(data.getDataSet().getColor(i));
        }
    }

    @Override
    protected void draw(Canvas canvas, PieData data, RectF area) {
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = 0f;
        for (PieEntry e : entries) total += Math.max(0f, e.getValue());
        if (total <= 0f) return;
        float radius = Math.min(area.width(), area.height()) / 2f - dp(4f);
        if (radius <= 0f) return;
        // A full pie with no hole is drawn here, while the library's PieChart draws a white hole
        // in the centre by default.
        RectF oval = new RectF(area.centerX() - radius, area.centerY() - radius,
                area.centerX() + radius, area.centerY() + radius);
        float gap = (float) Math.toDegrees(dp(set.getSliceSpace()) / radius);
        float angle = -90f;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = Math.max(0f, e.getValue()) / total * 360f;
            if (sweep <= 0f) continue;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle + gap / 2f, Math.max(0.5f, sweep - gap), true, paint);
            double mid = Math.toRadians(angle + sweep / 2f);
            float x = oval.centerX() + (float) Math.cos(mid) * radius * 0.6f;
            float y = oval.centerY() + (float) Math.sin(mid) * radius * 0.6f;
            paint.setTextAlign(Paint.Align.CENTER);
            if (drawEntryLabels && e.getLabel() != null) {
                paint.setColor(entryLabelColor);
                paint.setTextSize(dp(entryLabelTextSize));
                canvas.drawText(e.getLabel(), x, y, paint);
                y += paint.getTextSize();
            }
            paint.setColor(set.getValueTextColor());
            paint.setTextSize(dp(set.getValueTextSize()));
            canvas.drawText(AxisBase.format(e.getValue()), x, y, paint);
            angle += sweep;
        }
    }
}
