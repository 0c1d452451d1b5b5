/*
 * Draws a progress ring centred in the view, with a title and a subtitle in its middle. The
 * setters normalise their value and call invalidate, and onDraw then repaints using the two Paint
 * objects and the RectF that it reuses on every frame.
 */
package com.fenvidex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring that fills with the progress (0-100), with a title and a subtitle in its middle. */
public class CircularProgressBar extends View {
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;
	private String title = "";
	private String subTitle = "";

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		ring.setStyle(Paint.Style.STROKE);
		text.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgress(int progress) {
		// Clamps to 0..100, so 150 becomes 100 and -5 becomes 0, and the arc never sweeps past a
		// full turn.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
		invalidate();
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle == null ? "" : subTitle;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		// The stroke is a twelfth of the shorter side. The oval is inset by one stroke inside the
		// centred square. For a 240x120 view, size is 120, stroke is 10 and the oval is
		// (70,10,170,110).
		float stroke = size / 12;
		ring.setStrokeWidth(stroke);
		oval.set((getWidth() - size) / 2 + stroke, (getHeight() - size) / 2 + stroke,
				(getWidth() + size) / 2 - stroke, (getHeight() + size) / 2 - stroke);
		ring.setColor(Color.LTGRAY);
		// The grey full circle is the track that the blue arc covers.
		canvas.drawArc(oval, 0, 360, false, ring);
		ring.setColor(Color.rgb(33, 150, 243));
		// The arc starts at the top (-90 degrees) and sweeps clockwise; 25 gives 90 degrees.
		canvas.drawArc(oval, -90, 360f * progress / 100, false, ring);
		text.setColor(Color.DKGRAY);
		text.setTextSize(size / 6);
		canvas.drawText(title, getWidth() / 2f, getHeight() / 2f, text);
		text.setTextSize(size / 14);
		// The title's baseline sits at the vertical centre, and the subtitle's is size/8 below it.
		canvas.drawText(subTitle, getWidth() / 2f, getHeight() / 2f + size / 8, text);
	}
}
