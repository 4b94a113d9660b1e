package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small working replacement for the circle-progress library's DonutProgress (no registry serves
 * it): a ring filled by progress out of max, with a text in its centre.
 */
public class DonutProgress extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress;
    private String label = "";

    /**
     * The library's DonutProgress reads its donut_* XML attributes (progress, max, colours, text
     * size) from attrs; this stub passes attrs only to View, so they have no effect here.
     */
    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(Color.DKGRAY);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setText(String text) {
        label = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = Math.min(getWidth(), getHeight()) / 10f;
        ring.setStrokeWidth(width);
        bounds.set(width, width, getWidth() - width, getHeight() - width);
        ring.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 0, 360, false, ring);
        ring.setColor(0xFF1E88E5);
        canvas.drawArc(bounds, -90, max > 0 ? 360f * progress / max : 0, false, ring);
        text.setTextSize(width * 2);
        canvas.drawText(label, getWidth() / 2f, (getHeight() - text.ascent() - text.descent()) / 2f, text);
    }
}
