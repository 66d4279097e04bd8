/*
 * Custom view that draws a row of filled dots, four by default, where one bright dot moves back
 * and forth over dimmer ones. A ProgressTicker on the view's Handler advances activeIndex every
 * 300 ms and invalidates the view. onDraw then paints the dots centred in the measured width.
 * restart resets the cycle and runs at construction and on attach.
 */
package com.jalletor.timelockphotos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class DotsProgressBar extends View {

	/**
	 * setDotsCount does not invalidate, so a new count shows at the next redraw, such as the
	 * ticker's next invalidate.
	 */
	private int dotCount = 4;
	private float radius;
	private Handler handler = new Handler();
	private int activeIndex = 0;
	private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Runnable ticker = new ProgressTicker();
	private int spacing = 7;
	private int height;
	private int width;
	private int direction = 1;

	public void setDotsCount(int count) {
		this.dotCount = count;
	}
	
	public void restart() {
		// With direction 1, the first tick moves -1 to dot 0. If direction is still -1, the tick
		// goes below 0 and resets to dot 1. Removing the callback first keeps only one ticker
		// chain posted.
		activeIndex = -1;
		handler.removeCallbacks(ticker);
		handler.post(ticker);
	}

	public DotsProgressBar(Context context) {
		super(context);
		initPaints(context);
	}

	public DotsProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	public DotsProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	private void initPaints(Context context) {
		radius = 5.0F;

		activePaint.setStyle(Style.FILL);
		activePaint.setColor(Color.parseColor("#ffffff"));

		inactivePaint.setStyle(Style.FILL);
		inactivePaint.setColor(Color.parseColor("#33ffffff"));

		restart();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		restart();
	}

	/** The ticker stops with the view's window and starts again when the view is attached. */
	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(ticker);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		// Height ignores heightMeasureSpec and is the dot diameter plus vertical padding: radius 5
		// with no padding gives 10 px.
		height = (int)radius * 2 + getPaddingBottom() + getPaddingTop();
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float y = height / 2;
		// Centre of the first dot. For example, with width 100, 4 dots, radius 5 and spacing 7:
		// (100 - 40 - 21) / 2 = 19.5. Each later dot is 2 * 5 + 7 = 17 further right.
		float x = (width - (2 * dotCount * radius) - ((dotCount - 1) * spacing)) / 2;

		for (int i = 0; i < dotCount; i++) {
			if (i == activeIndex) {
				canvas.drawCircle(x, y, radius, activePaint);
			} else {
				canvas.drawCircle(x, y, radius, inactivePaint);
			}
			x += 2 * radius + spacing;
		}
	}

	class ProgressTicker implements Runnable {

		@Override
		public void run() {
			// Trace with 4 dots, starting from restart: 0, 1, 2, 3, 2, 1, 0, 1, and so on. With
			// fewer than 2 dots the index ends each tick at 0.
			activeIndex += direction;
			
			// Bounce the highlighted dot back and forth between the ends
			if (activeIndex < 0) {
				activeIndex = 1;
				direction = 1;
			} else if (activeIndex > dotCount - 1) {
				if (dotCount - 2 >=0) {
					activeIndex = dotCount - 2;
					direction = -1;
				} else {
					activeIndex = 0;
					direction = 1;
				}
			}
			
			invalidate();
			// The ticker reposts itself, so it keeps running until its callbacks are removed, at the
			// latest when the view is detached.
			handler.postDelayed(ticker, 300);
		}

	}

}
