/*
 * An activity with a form that creates a new antenatal check record or edits one passed in through
 * the launching intent. The record holds a date, a weight, a blood flag saved as "1" (high) or "0"
 * (low), heartbeat text and a list of photo files. onCreate opens RecordDbAdapter and makes sure
 * the photo folder exists. If the intent carries more than one extra, onCreate fills the form from
 * it and splits the stored ';'-terminated path list into mImgList, which the Gallery shows. Camera
 * shots are appended in onActivityResult. The finish button writes the record through createDiary
 * or updateDiary, then asks for the next check date, which is stored in KBConfig before the
 * activity closes.
 */
package com.soldetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.soldetra.config.KBConfig;
import com.soldetra.database.RecordDbAdapter;
import com.soldetra.utils.ImageThumbnail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class KBCreateDiary 
extends Activity
implements View.OnClickListener,View.OnTouchListener,RadioGroup.OnCheckedChangeListener{
public Button  mBack_bt ;
	public Button  mDelete_bt ;
	public Button  mPhoto_bt ;
	public Button  mFinish_bt ;
	public ImageView mPhoto ;
	public EditText mTime_input ;
	public EditText mWeight_input ;
	public EditText mBlood_input ;
	public EditText mBaby_input ;
	/**
	 * True for a new record and cleared in onCreate when edit extras arrive. It chooses
	 * createDiary or updateDiary, how photos are named, and whether delete touches the database.
	 */
	public boolean mCreateFlag = true ;
	public boolean mCreateBtFlag = false ;

	public RecordDbAdapter mRecord = null;

	 /**
	  * Scaled preview of the latest capture, shown in mPhoto.
	  */
	 private Bitmap mBitMap ;
	 
	 private RadioGroup mBlood ;
	 private RadioButton mHigh ;
	 private RadioButton mLow ;
	 private int mYear;
	 private int mMonth;
	 private int mDay;
	 private String date ;
	 private String weight ;
	 private String blood ;
	 private String heart ;
	 private String create ;
	 private String title ;
	 /**
	  * Number of photos the record already had. It bounds the path-parsing loop and offsets the
	  * numbers of newly taken photos.
	  */
	 private int  storedCount ;
	 /**
	  * Shrinks as onCreate parses it, so afterwards it holds only the unparsed remainder.
	  */
	 private String storedPath ;
	 private long  rowId ;
	 /**
	  * Target file of the capture in progress. onActivityResult reads it back, so it must keep its
	  * value between TakePhoto and the result.
	  */
	 private String PhotoFile ;
	 private Gallery mGall ;
	 private ImageAdapter mImgAdapter ;
	 public File file_go;
	 /**
	  * Paths shown in the gallery: stored photos first, then new ones in capture order.
	  */
	 private List <String> mImgList ;
	 /**
	  * Photos captured in this session; it grows only on a successful camera result.
	  */
	 private int mImgCount ;
	 private String mImgFile ;
	 /**
	  * Photos from this session joined with ';', used only when a new record is inserted.
	  */
	 private String mImgPath ;
	 
	 /**
	  * Ends with '/' so a file name can be appended directly.
	  */
	 private String file_str = Environment.getExternalStorageDirectory().getPath()+ "/SoldeTra/mycamera/Diary/" ;
	 /**
	  * Set by GetAntenatelRecord to the stored counter plus one; it numbers the title and photo
	  * names of a new record.
	  */
	 private int RecordNum = 0 ;
	 public String mImgName ;
	 
	 public static final String  TAG = "KBCreateDiary" ;

	 
      public KBCreateDiary() {	    	  
    	  mBlood = null ;
    	  mHigh = null ;
    	  mLow = null ;
    	  // Default "0", so a new record whose radio buttons are never touched is saved as low.
    	  blood = "0";
    	  
    	  mCreateFlag = true ;
    	  mImgList = new ArrayList <String>()  ;
    	  mImgCount = 0 ;

    	  
	}
	@Override  
	    protected void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);  
	        setContentView(R.layout.activity_fillin_diary);
	        
	        mBack_bt = (Button)findViewById(R.id.antenatel_diary_back_button);
	        mDelete_bt = (Button)findViewById(R.id.antenatel_diary_dele_button);
	        mPhoto_bt = (Button)findViewById(R.id.antenatel_diary_select_photo);
	        mFinish_bt = (Button)findViewById(R.id.antenatel_diary_finish_btn);
	        mPhoto = (ImageView)findViewById(R.id.antenatel_diary_show_photo);
	        mTime_input = (EditText)findViewById(R.id.antenatel_diary_time_input);
	        mWeight_input = (EditText)findViewById(R.id.antenatel_diary_weight_input);
	        mBlood_input = (EditText)findViewById(R.id.antenatel_diary_blood_input);
	        mBaby_input = (EditText)findViewById(R.id.antenatel_diary_baby_input);
	        mBlood = (RadioGroup)findViewById(R.id.antenatel_diary_blood_select);
	        mHigh = (RadioButton)findViewById(R.id.antenatel_diary_high);
	        mLow = (RadioButton)findViewById(R.id.antenatel_diary_low);
	        mGall = (Gallery)findViewById(R.id.antenatel_diary_gallery);
	        mGall.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View v,
						int position, long id) {
					
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
	        	
	        });
	        
	        mBack_bt.setOnClickListener(this);
	        mDelete_bt.setOnClickListener(this);
	        mPhoto_bt.setOnClickListener(this);
	        mFinish_bt.setOnClickListener(this);
	        mTime_input.setOnClickListener(this);
	        mBlood.setOnCheckedChangeListener(this);
	    	mRecord = new RecordDbAdapter(this);
	    	mRecord.open(1);
	    	
	    	File dir = new File(file_str);
			if(!dir.exists()){
				dir.mkdirs();
			}
	        
	        
	        Bundle bundle = this.getIntent().getExtras();
			// The edit intent carries many extras (id, title, date and so on), while a plain
			// create intent carries none, so more than one extra means edit mode.
			if(bundle!=null&&bundle.size()>1){
				
				mCreateFlag = false ;
				rowId = bundle.getLong("_id");
				title = bundle.getString("title");
				date = bundle.getString("date");
				weight =  bundle.getString("weight");
				blood =  bundle.getString("blood");
				storedCount = bundle.getInt("count");
				storedPath = bundle.getString("path");
				heart = bundle.getString("heart");
				Log.d(TAG,title +" "+date+" "+weight+" "+blood+" "+heart+" "+storedCount+" "+storedPath);
				mTime_input.setText(date);
				mWeight_input.setText(weight) ;
				// setChecked fires onCheckedChanged, which rewrites blood from the checked button
				// and keeps the two in step.
				if(blood.equalsIgnoreCase("1")) mHigh.setChecked(true) ;
				else mLow.setChecked(true) ;
				mBaby_input.setText(heart) ;
				// the stored path list is ';'-separated
				int start = 0 ;
				int end = 0 ;
				String file = null ;
				// Each pass cuts the text before the next ';' and drops it together with the
				// separator. For example, "a.jpg;b.jpg;" with count 2 yields a.jpg, then b.jpg,
				// leaving "". storedPath needs at least storedCount separators, or indexOf returns -1 and
				// substring throws.
				for(int i = 0 ;i<storedCount;i++){
					end = storedPath.indexOf(";",1);
					file = storedPath.substring(start,end);
					storedPath = storedPath.substring((end+1));
					Log.d(TAG,"file "+file+" storedPath "+storedPath);
					mImgList.add(file) ;
				}
				Log.d(TAG,"mImgList "+mImgList.toString());
				
				// The adapter keeps a reference to mImgList rather than its own list.
				mImgAdapter = new ImageAdapter(KBCreateDiary.this,mImgList);
				mGall.setAdapter(mImgAdapter);
				
			}
			
			// Runs in both modes, but only create mode uses RecordNum, for the title and photo
			// names.
			GetAntenatelRecord() ;
	}
	
	/**
	 * Shown after saving. Confirm opens the date picker, which stores the date and finishes;
	 * cancel finishes at once.
	 */
	private void NextDueDateDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
   	     builder.setMessage("请设置下次的产检闹钟");
   	     builder.setTitle("提示");
   	     builder.setPositiveButton("确认", 
   	     new DialogInterface.OnClickListener() {
   	       public void onClick(DialogInterface dialog, int which) {
   	    	  GetNextDueDate() ;
   	     }
 	});

 	builder.setNegativeButton("取消", 
 	new DialogInterface.OnClickListener() {
 	  public void onClick(DialogInterface dialog, int which) {
 	 	  finish() ;
 	  }
 	});
   	     
   	 builder.create().show();  
	}
	 public void GetNextDueDate(){
		 Calendar c = Calendar.getInstance();  
		   mYear = c.get(Calendar.YEAR); //获取当前年份  
		   mMonth = c.get(Calendar.MONTH);//获取当前月份  
		   mDay = c.get(Calendar.DAY_OF_MONTH);//获取当前月份的日期号码  
		   new DatePickerDialog(KBCreateDiary.this, new DatePickerDialog.OnDateSetListener(){  
		  
		    @Override  
		    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {  
		     mYear = year;//设置所选的年份  
		     mMonth = monthOfYear;//设置所选的月份  
		     mDay = dayOfMonth;//设置所选的日期  
		     // Month arrives 0-based and both parts are zero-padded; monthOfYear 2 and day 5 give
		     // "-03-05" after the year.
		     String duetime = mYear + "-" + ((mMonth+1)<10?"0"+(mMonth+1):(mMonth+1)) + "-" + (mDay<10?"0"+mDay:mDay);
		     
		     Log.d(TAG,"duetime ="+duetime) ;

		     KBConfig.setNextDueDate(duetime) ;
		     finish();
		    }  
		   },mYear,mMonth,mDay).show();
	}
	/**
	 * The picker opens on today and fills the time field.
	 */
	public void GetDialogDate(){
		 Calendar c = Calendar.getInstance();  
		   mYear = c.get(Calendar.YEAR); //获取当前年份  
		   mMonth = c.get(Calendar.MONTH);//获取当前月份  
		   mDay = c.get(Calendar.DAY_OF_MONTH);//获取当前月份的日期号码  
		   new DatePickerDialog(KBCreateDiary.this, new DatePickerDialog.OnDateSetListener(){  
		  
		    @Override  
		    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {  
		     mYear = year;//设置所选的年份  
		     mMonth = monthOfYear+1;//设置所选的月份  
		     mDay = dayOfMonth;//设置所选的日期  
		     
		     // Not padded, and mMonth is already 1-based here; monthOfYear 2 and day 5 give "-3-5"
		     // after the year.
		     mTime_input.setText(mYear+"-"+mMonth+"-"+mDay);
		    }  
		   },mYear,mMonth,mDay).show();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.antenatel_diary_back_button :
			finish() ;break ;
			
		case R.id.antenatel_diary_dele_button :
			DeleteRecord() ;
			break ;
		case R.id.antenatel_diary_time_input :
		     GetDialogDate() ;
			break ;
		
		case R.id.antenatel_diary_select_photo:
			 TakePhoto();
		     break ;
		case R.id.antenatel_diary_finish_btn:
			// The counter is saved before the insert, so the persisted counter matches the number
			// in the new title. GetInput must run before SaveInputData, which writes the fields it
			// reads.
			if(mCreateFlag) SaveAntenatelRecord() ;
			GetInput() ;
			SaveInputData() ;		
			NextDueDateDialog() ;
			break ;
		}
	}

	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkId) {
		// Reads the group's checked button instead of the checkId argument; any other id leaves
		// blood unchanged.
		int id = group.getCheckedRadioButtonId() ;
		switch(id){
		case R.id.antenatel_diary_high:
			blood =  "1" ;
			break ;
		case R.id.antenatel_diary_low:
			blood =  "0" ;
			break ;
		}
		
		Log.d(TAG,"blood =" +blood);
	}
	
	
    private static int openfileDialogId = 0;  
    
	public void TakePhoto(){
		  // New records name photos from the record number and the current photo count. Edit mode
		  // names them the same way from the record's title, numbered after its stored photos.
		  if(mCreateFlag){
		  mImgName = "第" + RecordNum + "次产检日志" + mImgCount + ".jpg";
		  PhotoFile = null ; 
	   	  PhotoFile = file_str + mImgName ;    	
		  }
		  else{
			  // With two stored photos and none taken yet, the next file is the title followed by
			  // "2.jpg", so numbering continues after the stored photos.
			  PhotoFile = file_str + title + (storedCount + mImgCount) + ".jpg" ;
		  }
		  file_go = new File(PhotoFile) ;
		  Log.d(TAG,"PhotoFile ="+PhotoFile) ;
	      // The empty target file is created before the camera starts so the output URI points at
	      // an existing file.
	      if (!(file_go.exists()))  
	      {  
	           try {			
						file_go.createNewFile() ;
					} catch (IOException e) {
						e.printStackTrace();
					}  
	      }
	      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	      // With EXTRA_OUTPUT the camera writes the full image to PhotoFile, so onActivityResult
	      // reads the file and ignores the returned data.
	      intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file_go));

              // Request code 1 is the one onActivityResult checks.
              startActivityForResult(intent, 1);  
 
    }
	
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
         super.onActivityResult(requestCode, resultCode, data); 
         // A cancelled capture leaves the empty file on disk but changes no count, list or path
         // string.
         if (resultCode == RESULT_OK && requestCode == 1) 
         {  	 
        	 mImgCount++ ;

        	     Bitmap bit = BitmapDecode(PhotoFile) ;
        	     // The first capture starts the string and later ones append, each path followed
        	     // by ';'; two shots A and B give "A;B;".
        	     if(mImgCount==1) mImgPath =  PhotoFile + ";" ;      // 第一次
        	     else{                                               // 第二次以上
        	    	 mImgPath = mImgPath + PhotoFile + ";";
        	     }
        	     
        	     mImgList.add(PhotoFile) ;
        	     
        	     // A new adapter is set each time so the gallery shows the added photo.
        	     mImgAdapter = new ImageAdapter(KBCreateDiary.this,mImgList);
        	     mGall.setAdapter(mImgAdapter);
             if(bit!=null){
            	 int maxWidth = 500 ;
            	 int maxHeight = 600 ;
            	 int width = bit.getWidth();
                 int height = bit.getHeight();
            	 
            	 // Both sides are divided by the factor reckonThumbnail returns for a 500 by 600
            	 // bound. The decoded bitmap is then recycled and only the zoomed one is kept.
            	 int scale = ImageThumbnail.reckonThumbnail(width, height, maxWidth, maxHeight);
            	 mBitMap = ImageThumbnail.PicZoom(bit, width/scale, height/scale);
            	 mPhoto.setImageBitmap(mBitMap);
            	 bit.recycle();
             } 
          
        }
        
    }
	
	
	
	/**
	 * The first decode only reads the size. The sample size then comes from integer division of
	 * the image's longer side by the matching screen side; a 3264x2448 picture on a screen 1080
	 * wide gives 3, so it decodes at about 1088x816.
	 */
	public Bitmap BitmapDecode(String FilePath){
   	 BitmapFactory.Options opt = new BitmapFactory.Options();      
        
        opt.inJustDecodeBounds = true; //获取图片分辨率 
        BitmapFactory.decodeFile(FilePath,opt);          
      
        
        int picWidth = opt.outWidth;      
        int picHeight = opt.outHeight;       
        WindowManager windowManager = this.getWindowManager();  
        Display display = windowManager.getDefaultDisplay();   
        int screenWidth = display.getWidth();  //获取屏幕的宽  
        int screenHeight = display.getHeight(); //获取屏幕的高  
        opt.inSampleSize = 1;           
        
       // Landscape pictures compare width, all others (including square ones) compare height, and
       // a picture within the screen keeps sample size 1.
       if (picWidth > picHeight){                     
           if(picWidth > screenWidth) opt.inSampleSize = picWidth/screenWidth;        
       }  
         else if(picHeight > screenHeight)   opt.inSampleSize = picHeight/screenHeight;  

         
       opt.inJustDecodeBounds = false;  //修改标识为false  
       return BitmapFactory.decodeFile(FilePath,opt);      
         
    } 
	
	
	  /**
	   * Gallery adapter over a list of file paths; each view decodes its file through the
	   * activity's BitmapDecode.
	   */
	  public class ImageAdapter extends BaseAdapter {  
		  private Context mContext ;
		  private List<String> mList ;

	
		  public ImageAdapter(Context c,List<String> list) {  
		        mContext = c;  
		        this.mList = list ;
		    }  

		  @Override  
		    public int getCount() {      	
		  	 return mList.size();      	
		    }  
		    @Override  
		    public Object getItem(int position) {  
		        // Items and ids are just positions; no path is handed out.
		        return position;  
		    }  
		    @Override  
		    public long getItemId(int position) {  
		        return position;  
		    } 
		    
		    /**
		     * Draws the picture, a 4-pixel band under it, then its lower half flipped below, and
		     * fades that part with a gradient.
		     */
		    private ImageView getImageView(int position){
		        BitmapFactory.Options opt = new BitmapFactory.Options();      	        
		        opt.inJustDecodeBounds = true; //获取图片分辨率 		
		        

		       Bitmap originalImage = BitmapFactory.decodeFile(mList.get(position),opt); 		      
		        int width = opt.outWidth;
		        int height = opt.outHeight;
		        Matrix matrix = new Matrix();
		        // A vertical flip, so the cut-out lower half appears mirrored.
		        matrix.preScale(1, -1);
		        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
		                height / 2, width, height / 2, matrix, false);

		        Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
		                (height + height / 2), Bitmap.Config.ARGB_8888);

		        Canvas canvas = new Canvas(bitmapWithReflection);
		        canvas.drawBitmap(originalImage, 0, 0, null);
		        Paint defaultPaint = new Paint();
		        canvas.drawRect(0, height, width, height + 4, defaultPaint);

		        canvas.drawBitmap(reflectionImage, 0, height + 4, null);

		        Paint paint = new Paint();
		        // The gradient runs from alpha 0x70 to fully transparent. With DST_IN the drawn
		        // area keeps the canvas pixels scaled by that alpha, so the reflection fades
		        // downward.
		        LinearGradient shader = new LinearGradient(0,
		                originalImage.getHeight(), 0,
		                bitmapWithReflection.getHeight() + 4, 0x70ffffff,
		                0x00ffffff, Shader.TileMode.CLAMP);
		        paint.setShader(shader);
		        // Set the Transfer mode to be porter duff and destination in
		        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		        // Draw a rectangle using the paint with our linear gradient
		        canvas.drawRect(0, height, width,
		                bitmapWithReflection.getHeight() + 4, paint);

		        ImageView imageView = new ImageView(mContext);
		       imageView.setImageBitmap(bitmapWithReflection);
		       imageView.setLayoutParams(new Gallery.LayoutParams(400,780));

		       imageView.setScaleType(ImageView.ScaleType.MATRIX);
		       
		      // The modulo keeps the index inside the list.
		      Bitmap cameraBitmap = BitmapDecode(mList.get(position%mList.size())) ;
		       imageView.setImageBitmap(cameraBitmap);
		       return imageView;
		    }
      @Override    
       public View getView(int position, View convertView, ViewGroup parent) {    	        
           ImageView image = new ImageView(mContext);		      
           Bitmap cameraBitmap = BitmapDecode(mList.get(position%mList.size())) ;		
           image.setImageBitmap(cameraBitmap);								
           image.setScaleType(ImageView.ScaleType.FIT_CENTER);
           return image;		
         }
  }
	
	
	@Override
	protected void onDestroy() {
		// Closes the database opened in onCreate.
		mRecord.close();
		super.onDestroy();
	}

	/**
	 * A new record has nothing stored yet, so delete only closes the form. In edit mode it deletes
	 * the row, shows the result as a toast and closes.
	 */
	public void  DeleteRecord(){
		if(mCreateFlag) finish() ;
		else{
			boolean ret = mRecord.deleteDiary(rowId) ;   // 删除产检日志记录
			 Log.d(TAG,String.valueOf(ret));
			 if(ret) ShowCommandText("删除成功!") ;
			 else ShowCommandText("删除失败!") ;
			 finish() ;
		 }
	
	}
	
	public void ShowCommandText(String t){    	
    	Toast.makeText(KBCreateDiary.this,t, Toast.LENGTH_SHORT).show();
   }
	/**
	 * Next record number is the stored counter plus one; a counter of 4 makes this record number
	 * 5.
	 */
	public void GetAntenatelRecord(){
		RecordNum = KBConfig.getAntenatelNum() ;
		RecordNum++ ;
	 
	}
	/**
	 * Persists the counter, which is called only when a new record is finished, so leaving the
	 * form does not advance it.
	 */
	public void SaveAntenatelRecord(){
		KBConfig.setAntenatelNum(RecordNum) ;
	 
	}
	/**
	 * Steps the number back by one and persists it.
	 */
	public void MinusAntenatelRecord(){
		RecordNum-- ;
		KBConfig.setAntenatelNum(RecordNum) ;
	 
	}
	/**
	 * Blood is not read here; onCheckedChanged keeps it current.
	 */
	public void GetInput(){
		date = mTime_input.getText().toString();
		weight = mWeight_input.getText().toString();
		heart = mBaby_input.getText().toString();
		
	}
	public void SaveInputData(){
		if(mCreateFlag){
			// Title and photo names share RecordNum, so a new record's photos carry its number.
			title = "第" + RecordNum + "次产检日志" ;
		   Calendar c = Calendar.getInstance();  
		   mYear = c.get(Calendar.YEAR); //获取当前年份  
		   mMonth = c.get(Calendar.MONTH)+1;//获取当前月份
		   mDay = c.get(Calendar.DAY_OF_MONTH);
	   	  create = mYear+"-"+mMonth+"-"+mDay;
	  	Log.d(TAG,String.valueOf(mRecord.createDiary(title,date, weight, blood, heart,mImgCount,mImgPath)));     //添加产检日志
		}
		else{
			// mImgList holds the stored photos and those taken while editing; they are written back
			// in the ';' format onCreate parses.
			String path = "" ;
			for(String p : mImgList) path = path + p + ";" ;
			// The count written is the whole list size, stored photos included, and it matches the
			// number of ';' separators onCreate needs.
			Log.d(TAG,String.valueOf(mRecord.updateDiary(rowId, title, date, weight, blood, heart, mImgList.size(), path)));
		}
		
		
	}
	

	/**
	 * A touch that no child view consumes hides the soft keyboard, using the time field's window
	 * token.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
	    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
	    im.hideSoftInputFromWindow(mTime_input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    
	    return super.onTouchEvent(event);
	}
	/**
	 * Opens the date picker like a click on the time field; returning false leaves the touch
	 * unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.antenatel_diary_time_input:
			GetDialogDate() ;  
		break;
		
		}
		return false;
	}
	
}
