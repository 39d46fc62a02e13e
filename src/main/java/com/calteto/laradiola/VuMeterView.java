package com.calteto.laradiola;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Level meter of the player screen. While pulsing, it draws a row of bars whose heights move at
 * random and redraws itself every FRAME_MILLIS.
 */
public class VuMeterView extends View {

	static final int STATE_STOPPED = 0;
	static final int STATE_PULSING = 2;
	static final int FRAME_MILLIS = 100;

	private int state = STATE_STOPPED;
	/**
	 * One level per bar, from 0 (empty) to 1 (full height).
	 */
	private float[] levels = new float[6];
	private Random random = new Random();
	private Paint paint = new Paint();

	public VuMeterView(Context context) {
		this(context, null);
	}

	public VuMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(250, 200, 40));
	}

	/**
	 * 2 while pulsing, 0 otherwise.
	 */
	public int getState() {
		return state;
	}

	/**
	 * resetLevels true starts the bars from empty instead of their last heights.
	 */
	public void startPulse(boolean resetLevels) {
		if (resetLevels)
			levels = new float[levels.length];
		state = STATE_PULSING;
		invalidate();
	}

	/**
	 * resetLevels true empties the bars instead of leaving them at their last heights.
	 */
	public void stopPulse(boolean resetLevels) {
		if (resetLevels)
			levels = new float[levels.length];
		state = STATE_STOPPED;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float barWidth = (float) getWidth() / levels.length;
		for (int i = 0; i < levels.length; i++) {
			float top = getHeight() * (1 - levels[i]);
			canvas.drawRect(i * barWidth + 1, top, (i + 1) * barWidth - 1, getHeight(), paint);
		}
		if (state == STATE_PULSING) {
			// Each bar moves a little towards a random level, so the next frame differs.
			for (int i = 0; i < levels.length; i++)
				levels[i] = (levels[i] + random.nextFloat()) / 2;
			postInvalidateDelayed(FRAME_MILLIS);
		}
	}
}
