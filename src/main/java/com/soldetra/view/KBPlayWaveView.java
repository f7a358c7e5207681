package com.soldetra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.soldetra.activity.R;
import com.soldetra.data.KBFloatDataCollector;
import com.soldetra.data.KBWaveDataCollector;

/**
 * The whole recording's bpm over time, on the grid of KBRecordBgView (50..210 bpm, 10 bpm a row,
 * 100 px left offset). A point at t seconds lies getUnitX()*t right of the offset, and the view is a
 * screen wider than the wave, so scrolling by that much brings any time to the offset line.
 */
public class KBPlayWaveView extends KBBaseView {

	private static final int SECOND_WIDTH_DP = 10;

	private int mValueMax = 210;
	private int mGridYnum = 16;
	private float mBaseX = 100f;
	private float mPaddingTop = 20f;
	private float mPaddingBottom = 60f;
	private float mUnitX;

	private KBWaveDataCollector mBpmCollector = null;
	private KBFloatDataCollector mTimeCollector = null;
	private Paint mTextPaint;

	public KBPlayWaveView(Context context) {
		this(context, null);
	}

	public KBPlayWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mUnitX = SECOND_WIDTH_DP * getResources().getDisplayMetrics().density;
		mTextPaint = new Paint();
		mTextPaint.setColor(getResources().getColor(R.color.frequence_wave_color));
		mTextPaint.setTextSize(getResources().getDimension(R.dimen.frequence_mid_text_size));
		mDefaultPaint.setStrokeWidth(getResources().getDimension(R.dimen.play_frequence_wave_size));
	}

	public void setDataList(KBWaveDataCollector bpm, KBFloatDataCollector time, KBFloatDataCollector tags) {
		mBpmCollector = bpm;
		mTimeCollector = time;
		requestLayout();
		invalidate();
	}

	/** Pixels per second. */
	public float getUnitX() {
		return mUnitX;
	}

	/** Width of the whole recording in pixels. */
	public float getWaveWidth() {
		if (mTimeCollector == null || mTimeCollector.dataSize() == 0) {
			return 0f;
		}
		return mTimeCollector.getCurrentData(mTimeCollector.dataSize() - 1) * mUnitX;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) Math.ceil(mBaseX + getWaveWidth()) + getResources().getDisplayMetrics().widthPixels;
		setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float rowHeight = (getHeight() - mPaddingTop - mPaddingBottom) / mGridYnum;
		float bottom = mPaddingTop + mGridYnum * rowHeight;

		// band of normal rate, 160..120 bpm
		canvas.drawRect(0, 5 * rowHeight + mPaddingTop, width, 9 * rowHeight + mPaddingTop, mLevelRectPaint);

		for (int i = 0; i <= mGridYnum; i++) {
			float y = mPaddingTop + i * rowHeight;
			canvas.drawLine(0, y, width, y, i % 3 == 0 ? mGridBoldPaint : mGridPaint);
			if (i % 3 == 0) {
				canvas.drawText(String.valueOf(mValueMax - i * 10), 20f, y + mTextPaint.getTextSize() / 2, mTextPaint);
			}
		}
		// a vertical line every 10 s, bold and labelled every 30 s
		for (int j = 0; mBaseX + j * 10 * mUnitX <= width; j++) {
			float x = mBaseX + j * 10 * mUnitX;
			canvas.drawLine(x, mPaddingTop, x, bottom, j % 3 == 0 ? mGridBoldPaint : mGridPaint);
			if (j % 3 == 0) {
				canvas.drawText((j * 10) + " sec", x, bottom + rowHeight, mTextPaint);
			}
		}

		if (mBpmCollector == null || mTimeCollector == null) {
			return;
		}
		int n = Math.min(mBpmCollector.dataSize(), mTimeCollector.dataSize());
		for (int i = 1; i < n; i++) {
			int b1 = mBpmCollector.getCurrentData(i - 1);
			int b2 = mBpmCollector.getCurrentData(i);
			// a zero value marks a gap
			if (b1 == 0 || b2 == 0) {
				continue;
			}
			float x1 = mBaseX + mTimeCollector.getCurrentData(i - 1) * mUnitX;
			float x2 = mBaseX + mTimeCollector.getCurrentData(i) * mUnitX;
			float y1 = mPaddingTop + (mValueMax - b1) / 10f * rowHeight;
			float y2 = mPaddingTop + (mValueMax - b2) / 10f * rowHeight;
			canvas.drawLine(x1, y1, x2, y2, mDefaultPaint);
		}
	}
}
