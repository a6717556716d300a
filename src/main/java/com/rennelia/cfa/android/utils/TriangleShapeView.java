/*
 * A custom View that fills a right triangle whose right angle sits at the bottom-right corner and
 * whose slanted edge runs from bottom-left to top-right. The color comes from the triangleColor
 * XML attribute and defaults to red. The two constructors that take attributes read that color and
 * then build the paint used by onDraw.
 */
package com.rennelia.cfa.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.rennelia.cfa.android.R;

public class TriangleShapeView extends View {
    Paint paint;
    int color;

    public TriangleShapeView(Context context) {

        super(context);
    }

    public TriangleShapeView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // The color must be read before init runs, because init copies it into the paint; the
        // finally block recycles the TypedArray even if reading fails.
        TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.TriangleShapeView,0,0);
        try {
            color=a.getColor(R.styleable.TriangleShapeView_triangleColor,
                    Color.RED);
        }
        finally
        {
            a.recycle();
            init();
        }
    }

    public TriangleShapeView(Context context, AttributeSet attrs) {

        super(context, attrs);
        TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.TriangleShapeView,0,0);
        try {
            color=a.getColor(R.styleable.TriangleShapeView_triangleColor,
                    Color.RED);
        }
        finally
        {
            a.recycle();
            init();
        }
    }

    /**
     * The paint is created once and reused on every draw; anti-aliasing smooths the slanted edge.
     */
    private void init() {
        paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer division drops the odd pixel: with a width of 101, halfWidth is 50 and the
        // triangle reaches x = 100.
        int halfWidth = getWidth() / 2;
        Path path = new Path();
        // The vertices are bottom-left, bottom-right and top-right; close joins the last vertex
        // back to the first.
        path.moveTo(0, getHeight());
        path.lineTo(0, getHeight());
        path.lineTo(halfWidth*2, getHeight());
        path.lineTo(halfWidth*2, 0);
        path.close();
        canvas.drawPath(path, paint);

    }

}
