/*
 * Stand-in for the MPAndroidChart library (not served by any registry this project reaches):
 * only the members that CardVotiAdapter and the voti_card layout use, written from those callers.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Draws each data set's line, its circles and its fill to the fill formatter's position, with
 * x spread over the view's width and y scaled to the left axis range.
 */
public class LineChart extends View implements LineDataProvider {

    private LineData data;
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private Description description = new Description();
    private float phaseY = 1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    @Override
    public LineData getLineData() {
        return data;
    }

    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public void setDescription(Description description) { this.description = description; }

    public void setTouchEnabled(boolean enabled) {
        // This stub only toggles clickability. In MPAndroidChart the flag turns the chart's own
        // touch gestures, such as dragging, scaling and highlighting, on or off.
        setClickable(enabled);
    }

    /**
     * Grows the values from the bottom to their height in the given time.
     */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this stub draws nothing, while MPAndroidChart prints a no-data text. Even
        // with data, no axes, grid, legend, description or value labels are drawn here.
        if (data == null)
            return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
            }
        }
        for (ILineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            if (entries.isEmpty())
                continue;
            Path line = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float x = x(entries.get(i).getX(), minX, maxX), y = y(entries.get(i).getY() * phaseY);
                if (i == 0) line.moveTo(x, y);
                else line.lineTo(x, y);
            }
            if (set.isDrawFilledEnabled() && set.getFillFormatter() != null) {
                float fillY = y(set.getFillFormatter().getFillLinePosition(set, this));
                Path fill = new Path(line);
                fill.lineTo(x(entries.get(entries.size() - 1).getX(), minX, maxX), fillY);
                fill.lineTo(x(entries.get(0).getX(), minX, maxX), fillY);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawPath(line, paint);
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                for (Entry e : entries) {
                    canvas.drawCircle(x(e.getX(), minX, maxX), y(e.getY() * phaseY),
                            set.getCircleRadius() * getResources().getDisplayMetrics().density, paint);
                }
            }
        }
    }

    private float x(float value, float minX, float maxX) {
        return maxX > minX ? (value - minX) / (maxX - minX) * getWidth() : 0f;
    }

    private float y(float value) {
        // The range here is only what was set, 0 to 10 by default. MPAndroidChart computes it from
        // the data when no minimum or maximum is set.
        float min = axisLeft.getAxisMinimum(), max = axisLeft.getAxisMaximum();
        return getHeight() - (value - min) / (max - min) * getHeight();
    }
}
