/*
 * Custom view for drawing a signature. Every touch is added to one Path and the view redraws it
 * with a black 6 px stroke; clearCanvas resets the path. The path is public, so other code can
 * read the drawn strokes.
 */
package com.mirilia.sepriwias;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature canvas: draws the finger's strokes into path, which stays empty until the first touch.
 */
public class PaintView extends View {
    public Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN starts a new subpath, so separate strokes are not joined by a line; other
        // actions, such as ACTION_UP, add no point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) path.moveTo(event.getX(), event.getY());
        else if (event.getAction() == MotionEvent.ACTION_MOVE) path.lineTo(event.getX(), event.getY());
        invalidate();
        // Returning true keeps the move events of the gesture coming to this view.
        return true;
    }

    public void clearCanvas() {
        path.reset();
        invalidate();
    }
}
