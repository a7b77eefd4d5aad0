package me.devilsen.czxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the code-scanner library (not served): the square the code is aimed into, with
 * its border, corners and scan line.
 */
public class ScanBoxView extends View {
    private final Paint paint = new Paint();
    private int cornerColor = Color.GREEN;
    private int borderColor = Color.WHITE;
    private int scanLineColor = Color.GREEN;

    public ScanBoxView(Context context) {
        super(context);
    }

    public void setCornerColor(int color) {
        cornerColor = color;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setScanLineColor(List<Integer> colors) {
        if (colors != null && !colors.isEmpty()) {
            // Only the first colour is used, where the library blends the list into a gradient
            // line.
            scanLineColor = colors.get(0);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth(), getHeight()) * 2 / 3;
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        int corner = size / 8;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(borderColor);
        canvas.drawRect(left, top, left + size, top + size, paint);
        paint.setStrokeWidth(8);
        paint.setColor(cornerColor);
        canvas.drawLine(left, top, left + corner, top, paint);
        canvas.drawLine(left, top, left, top + corner, paint);
        canvas.drawLine(left + size, top + size, left + size - corner, top + size, paint);
        canvas.drawLine(left + size, top + size, left + size, top + size - corner, paint);
        paint.setStrokeWidth(2);
        paint.setColor(scanLineColor);
        // The line stays fixed at mid-height; the library's line moves up and down the box.
        canvas.drawLine(left, top + size / 2, left + size, top + size / 2, paint);
    }
}
