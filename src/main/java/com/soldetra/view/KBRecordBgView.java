/*
 * Paints the chart grid behind the recording trace. Horizontal lines divide the height between the
 * paddings into mGridYnum rows, and every third row carries a value label falling from 210 in
 * steps of 30. Vertical lines sit three rows apart from x = 100, and every third carries a time
 * label rising from 0 sec in steps of 30. The constructor takes the display width and builds the
 * paints, and each onDraw redraws the same picture for a given height.
 */
package com.soldetra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.soldetra.activity.R;

public class KBRecordBgView extends KBBaseView{
	
	private static final String TAG = "KBRecordBgView";
    protected int mGridYnum = 16;
	
    protected float mPaddingBottom = 60f;
    protected float mPaddingTop = 20f;
	
	protected float mUnitWidth = 0f;
	protected int mWidth = 0;
	private float mBaseX = 100f;
	
	private Paint mYpaint  = null;
	private int mFetalValue = 210;
	private int mValueStep = 30;
	
	//for waveform
	private Paint mValueText  = null;
	private int mTimes = 0;
	private int mTimeStep = 30; 	//depends on the field mGridYnum
	
	//for waveform text size in order to paint in canvas
	private int mYTextSize  = (int)getResources().getDimension(R.dimen.frequence_mid_text_size);
	private int mXTextSize  = (int)getResources().getDimension(R.dimen.frequence_small_text_size);
	private Context mContext;
	
        public KBRecordBgView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // initialize() reads the window service through mContext, so the context must be
            // stored before it runs.
            mContext = context;
            initialize(); 
            initValueTextPaint();
        }
        
        public KBRecordBgView(Context context)
        {
        	this(context,null);
        }
	
	
	private void initValueTextPaint(){
		Log.d("KBRecordBgView", "Y = "+mYTextSize + "X = "+ mXTextSize);
		//text for waveform
		mValueText = new Paint();	
		mValueText.setColor(getResources().getColor(R.color.frequence_wave_color));
		mValueText.setTextSize(getResources().getDimension(R.dimen.frequence_small_text_size));
		mValueText.setAntiAlias(false);
		
		//text for value
		mYpaint = new Paint();
		mYpaint.setColor(getResources().getColor(R.color.frequence_wave_color));
		mYpaint.setTextSize(getResources().getDimension(R.dimen.frequence_mid_text_size));
		mYpaint.setAntiAlias(false);
	}
	
    private void drawGrid(final Canvas canvas) {
        int i = 0;
        int j = 0;
        // labels start from the initial values on every draw
        int fetalValue = mFetalValue;
        int times = mTimes;
    
        // The row height is the view height less both paddings, split into mGridYnum rows; e.g.
        // 880 px gives (880-20-60)/16 = 50.
        float height = (MeasureSpec.getSize(getHeight()) - mPaddingTop
                - mPaddingBottom) / mGridYnum;
        Paint paint = mGridBoldPaint;
        
        do {
            // every third line is drawn bold
            if(i%3 == 0 || i > mGridYnum ){
            	paint = mGridBoldPaint;
            }else{
            	paint = mGridPaint;
            }
        	//draw Y direction grid content
            canvas.drawLine(0, i * height + mPaddingTop, mWidth, i
                    * height + mPaddingTop, paint);
            
            //here to add line and graphics
            if(i%3 == 0){
            	canvas.drawCircle(mBaseX, mPaddingTop+ i*height, 8f, mGridPaint);
            	canvas.drawText(String.valueOf(fetalValue), 20f,  mPaddingTop+ i*height+mYTextSize/2, mYpaint);
            	fetalValue = fetalValue - mValueStep;
            }
            i++;
            
        } while (i <= mGridYnum);
        
        // Columns are three rows wide; with rows of 50 and a 1080 px display, xInter is 150 and
        // xNum = round(7.2) = 7, giving eight lines from x = 100 to 1150.
        float xInter = height * 3f;
        int xNum = Math.round(mWidth / xInter);
        do {
            if (j % 3 == 0 || j > xNum ) {
                paint = mGridBoldPaint;
            } else {
                paint = mGridPaint;
            }
            canvas.drawLine(j * xInter + mBaseX, mPaddingTop, j * xInter + mBaseX, MeasureSpec
                    .getSize(getHeight()) - mPaddingBottom, paint);
            
            if(j%3 == 0){
            	// After the row loop i is mGridYnum + 1, so time labels sit one row below the
            	// bottom line, in the bottom padding; with rows of 50 that is y = 870 against a
            	// bottom line at 820.
            	canvas.drawText(String.valueOf(times)+" sec", mBaseX + j*xInter-mXTextSize, mPaddingTop+ i*height, mValueText);   
            	times += mTimeStep;
            }
            j++;
        } while (j <= xNum);
    }
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas != null) {
            drawGrid(canvas);
        }
    }
    
    private void initialize() {
		DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // The grid spans the full display width, not the view's measured width.
        mWidth = metrics.widthPixels;
	}
    
}
