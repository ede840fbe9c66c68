// Stand-in for MPAndroidChart's Chart (the library is not served by any registry here). The charts
// are plain views that keep their data and draw it simply: bars or slices, values, labels and a
// legend. The data also goes, as text, into the content description, so it can be read without
// drawing; invalidate() refreshes both.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T> extends View {
    private T data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public T getData() { return data; }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public void clear() { setData(null); }

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    // The data as text, e.g. "Sales: Jan=10, Feb=12".
    protected abstract String describe(T data);

    // Draws the data inside the area left by the legend.
    protected abstract void draw(Canvas canvas, T data, RectF area);

    // The legend's labels and colours.
    protected abstract void legendEntries(T data, List<String> labels, List<Integer> colors);

    @Override
    public void invalidate() {
        super.invalidate();
        String text = data == null ? null : describe(data);
        if (!TextUtils.equals(text, getContentDescription())) setContentDescription(text);
    }

    protected float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF area = new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        paint.setTextSize(dp(12f));
        paint.setTextAlign(Paint.Align.CENTER);
        if (data == null) {
            paint.setColor(0xFFF7B94B);
            canvas.drawText("No chart data available", area.centerX(), area.centerY(), paint);
            return;
        }
        // The description is never drawn here, while the library draws an enabled description's
        // text at the chart's lower right corner.
        if (legend.isEnabled()) drawLegend(canvas, area);
        draw(canvas, data, area);
    }

    // Lines of a colour square and a label, in a row or a column, at the legend's corner; unless
    // drawn inside, the area shrinks by the legend's height.
    private void drawLegend(Canvas canvas, RectF area) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        legendEntries(data, labels, colors);
        if (labels.isEmpty()) return;
        paint.setTextSize(dp(11f));
        paint.setTextAlign(Paint.Align.LEFT);
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float line = paint.getTextSize() + dp(legend.getYEntrySpace()) + dp(2f);
        float box = paint.getTextSize() * 0.8f;
        float height = (vertical ? labels.size() : 1) * line + dp(legend.getYOffset());
        boolean top = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float y = top ? area.top + dp(legend.getYOffset()) : area.bottom - height;
        float x = area.left;
        if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT) {
            float width = 0f;
            for (String l : labels) width = vertical ? Math.max(width, paint.measureText(l))
                    : width + paint.measureText(l) + box * 2 + dp(legend.getXEntrySpace());
            x = area.right - width - (vertical ? box * 2 : 0f);
        }
        for (int i = 0; i < labels.size(); i++) {
            paint.setColor(colors.get(i));
            canvas.drawRect(x, y + line - box - dp(3f), x + box, y + line - dp(3f), paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(labels.get(i), x + box * 1.5f, y + line - dp(3f), paint);
            if (vertical) y += line;
            else x += paint.measureText(labels.get(i)) + box * 2 + dp(legend.getXEntrySpace());
        }
        if (legend.isDrawInsideEnabled()) return;
        if (top) area.top += height;
        else area.bottom -= height;
    }
}
