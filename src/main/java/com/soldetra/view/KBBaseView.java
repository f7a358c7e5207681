/*
 * Builds four paints in the constructor for the chart subclasses to draw with: an antialiased
 * stroke for the data wave, a fill for the normal-rate band, and a bold and a thin grid stroke,
 * all colored and sized from app resources. They are made once and never reset, so a subclass may
 * change one after super(), as KBPlayWaveView widens the wave stroke, and the change lasts for the
 * view's life.
 */
package com.soldetra.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.soldetra.activity.R;

/**
 * Paints shared by the chart views: the wave line, the band of normal rate and the bold / thin grid.
 */
public class KBBaseView extends View {

	/**
	 * Kept for subclasses that need resources or other context after construction.
	 */
	protected Context mContext;
	protected Paint mDefaultPaint;
	protected Paint mLevelRectPaint;
	protected Paint mGridBoldPaint;
	protected Paint mGridPaint;

	public KBBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		Resources res = context.getResources();

		mDefaultPaint = new Paint();
		mDefaultPaint.setColor(res.getColor(R.color.main_wave_color));
		mDefaultPaint.setStrokeWidth(res.getDimension(R.dimen.recording_stroke_width));
		mDefaultPaint.setStyle(Paint.Style.STROKE);
		mDefaultPaint.setAntiAlias(true);

		mLevelRectPaint = new Paint();
		mLevelRectPaint.setColor(res.getColor(R.color.level_rect_color));
		mLevelRectPaint.setStyle(Paint.Style.FILL);

		mGridBoldPaint = new Paint();
		mGridBoldPaint.setColor(res.getColor(R.color.text_grid_bond_color));
		mGridBoldPaint.setStrokeWidth(res.getDimension(R.dimen.play_grid_bond_size));
		mGridBoldPaint.setStyle(Paint.Style.STROKE);

		mGridPaint = new Paint();
		mGridPaint.setColor(res.getColor(R.color.text_grid_nor_color));
		mGridPaint.setStrokeWidth(res.getDimension(R.dimen.play_grid_nor_size));
		mGridPaint.setStyle(Paint.Style.STROKE);
	}
}
