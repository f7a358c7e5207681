/*
 * Draws the recorded trace as line segments over a shaded band, on the same scale as the grid
 * background: each ten units of value is one row down from 210 at the top padding, and samples
 * spread across the width starting 100 px in. updateVisualizer stores the sample array and asks
 * for a redraw. onDraw then paints the band first, so the trace lands on top of it.
 */
package com.soldetra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.soldetra.data.KBFloatDataCollector;

public class KBRecordWaveView extends KBBaseView{

    private static final String TAG = "KBRecordWaveView";

    private float[] mBeatArray = null;
    private Rect mRect = new Rect();
    
    private int mValueMin = 50;
    private int mValueMax  = 210;

 
    private int mWavePaddingLeft = 100;
    
    int mBaseY;
    protected int mHeight;
    protected int mWidth;
    protected float mPaddingBottom = 60f;
    protected float mPaddingTop = 20f;
    protected int mGridYnum = 16;
    
    protected KBFloatDataCollector mTimeCollector = null;
    
	public KBRecordWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    private void drawDefault(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
 
        if (mBeatArray != null && mBeatArray.length > 1) {
        	
        	// Both operands are ints, so the step is whole pixels; 1000 px over 301 samples gives
        	// 3.
        	float xInterval = mRect.width() / (mBeatArray.length-1);
            
    		// The grid's row height: the layout keeps this view 80 px (both grid paddings) shorter than the grid, e.g. 800 / 16 = 50.
    		float yInter = (float) mRect.height() / mGridYnum;             
    		
            for (int i = 1; i < mBeatArray.length; i++) {
                // a zero value marks a gap, so no line is drawn to or from it
                if(mBeatArray[i-1]==0 || mBeatArray[i]==0)
                	continue;
                
                // With rows of 50, value 150 gives 20 + (210-150)/10*50 = 320, the row the
                // background labels 150.
                float y1 = mPaddingTop + (mValueMax - mBeatArray[i-1])/10* yInter;
                float y2 = mPaddingTop + (mValueMax - mBeatArray[i])/10* yInter;            
                
                canvas.drawLine((i-1)*xInterval+mWavePaddingLeft, y1, i*xInterval+mWavePaddingLeft, y2, mDefaultPaint);            			
            }
        } else{
        	// With fewer than two samples no trace is drawn; the canvas only gets a transparent
        	// fill.
        	Paint paint = new Paint();
        	paint.setColor(Color.TRANSPARENT);
        	canvas.drawPaint(paint);
        }
    }     
    
public KBRecordWaveView(Context context)
{
	this(context,null);
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // mBaseY ends at the vertical middle of the view, counted from its top position plus padding
    // offset; the measured size is taken straight from both specs whatever their mode.
    mBaseY = getTop() + getTopPaddingOffset();
    mBaseY += MeasureSpec.getSize(heightMeasureSpec) / 2;
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec
            .getSize(heightMeasureSpec));
}

	private void drawLevelRect(Canvas canvas) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		mWidth = metrics.widthPixels;
		// Adding back the 80 px of paddings makes this getHeight() / 16, the same row height as
		// drawDefault; the band spans rows 5 to 9, values 160 down to 120.
		float yInter = (MeasureSpec.getSize(getHeight()) + 80 - mPaddingTop - mPaddingBottom)
				/ mGridYnum; 
		canvas.drawRect(0, 5*yInter+mPaddingTop, mWidth, 9*yInter+mPaddingTop,
				mLevelRectPaint);
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas != null) {
        	drawLevelRect(canvas);
            drawDefault(canvas);
        }
    }

    
    public void updateVisualizer(float[] beat) {
        // The caller's array is kept, not copied, so changes made to it later appear on the next
        // draw, which invalidate() schedules.
        mBeatArray = beat;
        invalidate();
    }

}
