/*
 * Draws a rounded rectangle with an animated shadow and a ripple circle clipped to it, driven by a
 * state that is 1 when idle, 2 when pressed and 3 when released. onTouchEvent switches the state
 * and timestamps the press. onDraw derives ripple radius, ripple alpha and shadow strength from
 * the time since pressTime. It keeps calling postInvalidate while pressed or releasing, which
 * forms the animation loop and also drives the long-touch callback. The ripple centre stays at
 * (100, 100) until recenter runs.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * This is a button-like view that supports the ripple press interaction and long-touch detection.
 */
public class RippleView extends View {

	private int color;
	private int shadowColor;
	private int textSize;
	private int textColor;
	private float shadowRadius;
	private float shadowDx;
	private float shadowDy;
	private CharSequence text;
	private Paint paint;
	private TextPaint textPaint;
	private int inset;
	private int radius;

	private int state;

	private Point center;
	private Paint ripplePaint;
	private RectF bounds;
	private Path clipPath;
	private long pressTime;
	private Rect hitRect;
	/**
	 * Set when a move leaves the view's bounds; the following up event then neither animates nor
	 * clicks.
	 */
	private boolean moved;

	CalculatorLockActivity.Callback longTouchListener;
	boolean longPressFired;


	class RecenterTask implements Runnable
	{
		@Override
		public void run()
		{
			Log.d("main", "w/2: " + (RippleView.this.getWidth() / 2) + " h/2: " + (RippleView.this.getHeight() / 2));
			RippleView.this.center.set(RippleView.this.getWidth() / 2, RippleView.this.getHeight() / 2);
		}
	}

	/**
	 * Posted so the centre is taken after layout, when getWidth and getHeight are known.
	 */
	public void recenter() {
		post(new RecenterTask());
	}

	/**
	 * Scales the colour's own alpha: alpha 255 with 0.1 becomes 26 after rounding.
	 */
	private int withAlpha(int color, float alpha)
	{
		return Color.argb(Math.round(alpha * Color.alpha(color)), Color.red(color), Color.green(color), Color.blue(color));
	}

	public void setColor(int c)
	{
		this.color = c;
		this.paint.setColor(this.color);
		invalidate();
	}

	public void setShadowColor(int shadowColor)
	{
		this.shadowColor = shadowColor;
		this.paint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, this.shadowColor);
		invalidate();
	}

	public void setTextSize(int textSize)
	{
		this.textSize = textSize;
		this.textPaint.setTextSize(this.textSize);
		invalidate();
	}

	public void setTextColor(int color)
	{
		this.textColor = color;
		this.textPaint.setColor(this.textColor);
		invalidate();
	}

	public void setText(String text)
	{
		this.text = text;
		invalidate();
	}

	/**
	 * The inset bounds are computed on the first call and reused afterwards, as is the clip path
	 * built from them.
	 */
	private RectF getRectF()
	{
		if (this.bounds == null)
		{
			this.bounds = new RectF();
			this.bounds.left = this.inset;
			this.bounds.top = this.inset;
			this.bounds.right = (getWidth() - this.inset);
			this.bounds.bottom = (getHeight() - this.inset);
		}
		return this.bounds;
	}

	public RippleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Corner radius of 3 dp: on a density-2 screen that is 6 px, with a shadow offset of 6/4 =
		// 1 px down.
		this.radius = (int)(3.0F * getResources().getDisplayMetrics().density);
		this.state = 1;
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.shadowRadius = this.radius;
		this.shadowDy = this.radius / 4;
		this.paint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, 0);

		this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		this.textPaint.setTextAlign(Paint.Align.CENTER);

		this.ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.ripplePaint.setColor(Color.BLACK);
		// The ripple starts invisible; onDraw raises its alpha when pressed.
		this.ripplePaint.setAlpha(0);

		this.center = new Point(100, 100);

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				moved = false;
				longPressFired = false;
				// Bounds in parent coordinates; MOVE adds getLeft and getTop to the view-local
				// event point before testing it.
				hitRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
				this.state = 2;
				this.pressTime = System.currentTimeMillis();
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				if(!hitRect.contains(getLeft()+(int)ev.getX(), getTop()+(int)ev.getY())) {
					moved = true;
					this.state = 1;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				this.state = 1;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				if(!moved) {
					this.state = 3;
					this.pressTime = System.currentTimeMillis();
					invalidate();
					this.performClick();
				}
				break;
		}

		// Always consumed, so the view keeps receiving the whole gesture.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		RectF rect = getRectF();
		int shadowColor = withAlpha(this.shadowColor, 0.1F);
		int rippleRadius = 0;
		long elapsed = System.currentTimeMillis() - this.pressTime;
		switch (this.state)
		{
			case 1:
				shadowColor = withAlpha(this.shadowColor, 0.1F);
				break;
			case 2:
				this.ripplePaint.setAlpha(255);
				if (elapsed < 200L)
				{
					// While held, the ripple grows to half the width in 200 ms: with width 200, at
					// 100 ms the radius is 50 and the shadow alpha factor 0.25.
					rippleRadius = (int) (elapsed * getWidth() / 2L / 200L);
					shadowColor = withAlpha(this.shadowColor, 0.1F + 0.3F*elapsed / 200L);
				}
				else
				{
					rippleRadius = getWidth() / 2;
					shadowColor = withAlpha(this.shadowColor, 0.4F);
					// The long touch is detected while drawing, fires once after 600 ms held, and
					// is re-armed on the next press.
					if(longTouchListener!=null && System.currentTimeMillis() - pressTime > 600 && !longPressFired){
						longPressFired = true;
						longTouchListener.perform();
					}
				}
				// Requests the next frame, so the animation keeps running while pressed.
				postInvalidate();
				break;
			case 3:
				longPressFired=false;
				if (elapsed < 200L)
				{
					// On release the ripple fades and grows from half to full width over 200 ms:
					// with width 200, at 100 ms the alpha is 127 and the radius 150.
					this.ripplePaint.setAlpha(Math.round((200L - elapsed) * 255L / 200L));
					rippleRadius = getWidth() / 2 + (int) (elapsed * getWidth() / 2L / 200L);
					shadowColor = withAlpha(this.shadowColor, 0.1F + 0.3F*(200L - elapsed) / 200L);
				}
				else
				{
					// After the fade the view falls back to idle, so later draws stop requesting
					// frames.
					this.state = 1;
					this.ripplePaint.setAlpha(0);
					shadowColor = withAlpha(this.shadowColor, 0.1F);
				}
				postInvalidate();
				break;
		}
		this.paint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, shadowColor);
		canvas.drawRoundRect(rect, this.radius, this.radius, this.paint);
		canvas.save();
		// The clip keeps the ripple inside the rounded rectangle; when idle the ripple has radius
		// 0 and alpha 0, and no clip is applied.
		if ((this.state == 2) || (this.state == 3))
		{
			if (this.clipPath == null)
			{
				this.clipPath = new Path();
				this.clipPath.addRoundRect(getRectF(), this.radius, this.radius, Path.Direction.CW);
			}
			canvas.clipPath(this.clipPath);
		}
		canvas.drawCircle(this.center.x, this.center.y, rippleRadius, this.ripplePaint);
		canvas.restore();
		if ((this.text != null) && (this.text.length() > 0))
		{
			int centerY = getHeight() / 2;
			// The baseline is shifted by half of descent plus ascent so the text sits vertically
			// centred.
			canvas.drawText(this.text.toString(), getWidth() / 2, (int)(centerY - (this.textPaint.descent() + this.textPaint.ascent()) / 2.0F), this.textPaint);
		}
	}

	public void setOnLongTouchListener(CalculatorLockActivity.Callback listener){
		this.longTouchListener = listener;
	}


}
