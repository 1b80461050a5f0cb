/*
 * Plots a Float array on a 0-10 scale as dots joined by lines across the full width, at a fixed
 * height of 100 dp. setData replaces the array and redraws.
 */
package it.telvelix.galileicrema;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws marks as a line on a 0-10 scale, the first mark on the left.
 */
public class GraphView extends View {

    private Float[] data = new Float[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphView(Context context) {
        super(context);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(4);
    }

    public void setData(Float[] data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec, but height ignores it: at density 2 the view is 200 px
        // tall.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                Math.round(100 * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A width of 300 px with 4 marks gives a step of 100, so x is 0, 100, 200, 300. A single
        // mark gets step 0 and sits at the left edge.
        float step = data.length > 1 ? (float) getWidth() / (data.length - 1) : 0;
        for (int i = 0; i < data.length; i++) {
            float x = i * step;
            float y = y(data[i]);
            canvas.drawCircle(x, y, 5, paint);
            if (i > 0)
                canvas.drawLine((i - 1) * step, y(data[i - 1]), x, y, paint);
        }
    }

    private float y(float mark) {
        // With height 200, a mark of 6 gives 200 - 120 = 80 px from the top. A 10 lands on the top
        // edge and a 0 on the bottom.
        return getHeight() - mark / 10f * getHeight();
    }
}
