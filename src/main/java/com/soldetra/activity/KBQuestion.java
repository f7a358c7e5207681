/*
 * Lists the user's stored questions in a pull-to-refresh, load-more list, sends new questions to a
 * socket server, and asks that server for replies to questions already stored. Network calls run
 * on worker threads, which write results through ReplayAdapter and then post to mHandler for
 * toasts and reloads; handler receives database pages and feeds the adapter's backing list. A
 * pull-down reloads a page from the database and then calls RequestRevert, whose replies are saved
 * by SaveInfoToDB(false, ...) before the list is reloaded. The two paging offsets only grow, so
 * each read continues where the last one stopped.
 */
package com.soldetra.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.soldetra.autolistview.AutoListView;
import com.soldetra.autolistview.ListViewAdapter;
import com.soldetra.config.KBConfig;
import com.soldetra.database.ReplayAdapter;
import com.soldetra.net.SyncSocket;
import com.soldetra.utils.KBConfiguration;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KBQuestion extends Activity implements View.OnClickListener, AutoListView.OnRefreshListener,
		AutoListView.OnLoadListener , AdapterView.OnItemClickListener{
	
	private static String TAG = "KBQuestion";
	
	/**
	 * These codes are reused by both handlers with different meanings: in handler, 0 is a refresh
	 * page, 1 is a load-more page and 2 only ends the refresh spinner; in mHandler they report
	 * network outcomes for toasts.
	 */
	private static final int NET_STATUS_TIME_OUT = -1 ;
	private static final int NET_STATUS_SUCCESS = 0 ;
	private static final int NET_STATUS_FAILT = 1 ; 
	private static final int NET_REQUEST_SUCCESS = 2 ; 
	private static final int NET_REQUEST_FAILT = 3 ; 
	private static final int NET_NO_REQUEST = 4 ; 

	/**
	 * How many question codes RequestRevert puts in one server request.
	 */
	private int mMaxReplayCount = 4;
	/**
	 * Page size for GetInfoFromDB; mSQLLoadPosition advances by this amount after each page read.
	 */
	private int mMaxReplaySQLCount = 10; // 10个这么多
	private boolean mFlag = false;
	
	private TextView mTitle;
	private ImageButton back;
	private Button mQuestion; // 提交问题
	private Button mRequest; //请求回复
	private EditText mQuesText; // 提问内容
	private AutoListView lstv; //回复问题列表
	private ListViewAdapter adapter; //list适配器
	
	/**
	 * Created and cleared again inside each worker thread, so it is non-null only while a send is
	 * in flight.
	 */
	private SyncSocket sync = null;  // 需要判断是否是空。
	private ProgressDialog progressDialog;	//网络等待对话框
	/**
	 * Set to a yyyy-MM-dd string in Question and copied into the new row by SaveInfoToDB(true,
	 * ...), which then clears it.
	 */
	private String mCreateQuestionTime ; // 问题提问时间
	/**
	 * mSend and mRecv are written on the UI thread before a worker starts and read or replaced by
	 * that worker.
	 */
	private JSONObject mSend;
	private JSONObject mRecv; 
	private String mCode = null;
	private String mErrorMSG = null;
	private ReplayAdapter mReplayDb = null;// 存储所有问题的回复 
	private Cursor mCursor = null;  // 数据库cursor
	
	/**
	 * Offset into the getAllNotes cursor where the next page starts; it grows by the full page
	 * size even when fewer rows were read.
	 */
	private int mSQLLoadPosition = 0; // 表示请求记录开始的点
	/**
	 * Offset into the getAllQuestion cursor for the next batch of codes; it grows by
	 * mMaxReplayCount after each batch is sent.
	 */
	private int mSQLRequestPosition = 0; //表示请求回复开始的位置
	
	private ArrayList<String> MapList = null;// 添加发送到云端数据map hashmap的key 
	private HashMap<String, Object> send = null; // 添加发送到云端数据
	
	private ArrayList<String> mRecvMapList = null; // 处理返回的数据。
	private ArrayList<HashMap<String,Object>> mRecvMap = null; // 添加回复到客户端UI map
	
	//handler 用来传参数
    private Handler handler = new Handler() {
        // For what 0 and 1, msg.obj is a page from GetInfoFromDB that gets appended to list, the
        // adapter's backing list. Message 2 is posted with no obj, so it must return before
        // result.size() is reached. For a 10-row page, setResultSize(10) is called and the list is
        // redrawn.
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {    
            ArrayList<HashMap<String,Object>> result = (ArrayList<HashMap<String,Object>>) msg.obj;
            switch (msg.what) {
            case NET_STATUS_SUCCESS://下拉刷新
                Log.d(TAG, "refress");
            	lstv.onRefreshComplete();
            	list.addAll(result);
                break;
            case NET_STATUS_FAILT: //加载更多
            	lstv.onLoadComplete();
            	list.addAll(result);
            	break;
            case NET_REQUEST_SUCCESS: //请求回复
            	lstv.onRefreshComplete();
            	return;
            case NET_REQUEST_FAILT:
            	break;
            case NET_NO_REQUEST:
            	break;
            default:
            	break;
            }
            
            Log.d(TAG, "result.size() =  "+result.size());
            //传递给 autoListView.有用的回复的个数结果
            lstv.setResultSize(result.size());
            //在数据更新之后，重新绘制listview
            adapter.notifyDataSetChanged();
        }
    };
    //发送数据使用的 handler。
    private Handler mHandler = new Handler(){
    	// Runs on the UI thread for messages posted by the worker threads. Each network outcome
    	// dismisses the progress dialog. A successful reply request also reloads a page, so that
    	// replies the worker just wrote appear in the list.
    	public void handleMessage(Message msg){
    		super.handleMessage(msg);	
    		switch (msg.what) {
			case NET_STATUS_TIME_OUT:
	    		progressDialog.dismiss();
				ShowCommandText("连接超时！");
				break;
			case NET_STATUS_SUCCESS:
	    		progressDialog.dismiss();
				ShowCommandText("留言成功！");
				break;
			case NET_STATUS_FAILT:
	    		progressDialog.dismiss();
				ShowCommandText(mErrorMSG);
				break;
			case NET_REQUEST_SUCCESS:
	    		progressDialog.dismiss();
				ShowCommandText("请求回复成功！");
				loadData(0);
				break;
			case NET_REQUEST_FAILT:
	    		progressDialog.dismiss();
				ShowCommandText(mErrorMSG);
				break;
			// RequestRevert posts this before it has shown the dialog, so there is nothing to
			// dismiss here.
			case NET_NO_REQUEST: //没有反馈留言text
				ShowCommandText("暂无未回复留言！");
				break;
			default:
				break;
			}
    	}	
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		
		// The database must be open before initData below reads from it. onDestroy closes it.
		mReplayDb = new ReplayAdapter(this);
		mReplayDb.open(0);

		//用户接口定义
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在连接中，请稍后......");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 环形
		
		mSend = new JSONObject();
		mRecv = new JSONObject();
		
		MapList = new ArrayList<String>();
		send = new HashMap<String,Object>();
		
		mRecvMapList = new ArrayList<String>();
		mRecvMap = new ArrayList<HashMap<String,Object>>();
		
		back = (ImageButton) findViewById(R.id.question_back_button);
		mQuestion = (Button) findViewById(R.id.question_config);
		mRequest = (Button) findViewById(R.id.question_request);
		
		mQuesText = (EditText)findViewById(R.id.question_content);
		mTitle = (TextView) findViewById(R.id.question_title_name);
		lstv = (AutoListView) findViewById(R.id.question_reply_list);
		// The adapter wraps the same list instance that handler appends to. That is why
		// notifyDataSetChanged is enough to show new rows.
		adapter = new ListViewAdapter(this,list);
        //绑定适配器
		lstv.setAdapter(adapter);
       //设置刷新监听
		lstv.setOnRefreshListener(this);
       //设置加载监听
		lstv.setOnLoadListener(this);
		//listview 点击监听。跳转到详情页面
		lstv.setOnItemClickListener(this);
		
		// 先使用list默认的刷新方式。
        initData(); //初始化数据
        
        back.setOnClickListener(this);
        mQuestion.setOnClickListener(this);
        mRequest.setOnClickListener(this);
        mTitle.setOnClickListener(this);
        
	}
	
	/**
     * 初始化界面数据
     */
	private void initData() {
		// Loads the first page as a refresh (what 0).
		loadData(0);
	}
	
	 /**
     * 从数据库加载数据
     * @param what
     */
    private void loadData(final int what) {
    	
    	// Reads the next page on the calling thread and posts it to handler, with what choosing
    	// refresh (0) or load-more (1). If GetInfoFromDB gives null (an empty table, or the offset
    	// is past the end), a thread waits 700 ms and then posts NET_REQUEST_SUCCESS. handler only
    	// ends the refresh spinner for that message.
    	Log.d(TAG,"loadData  what" + what);
    	Message msg = handler.obtainMessage();
        msg.what = what;
        try{
        	msg.obj = GetInfoFromDB(); 
        }catch(NullPointerException ex){
        	ex.printStackTrace();
        	Log.d(TAG,"NullPointerException  GetInfoFromDB");
        }
        if(msg.obj != null){
            handler.sendMessage(msg);          
        }else{ // 发送一个结束刷新的消息
        	Log.d(TAG," GetInfoFromDB return null");
        	new Thread(new Runnable(){
        		public void run(){
        			try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
        			Message msg = handler.obtainMessage();
        			msg.what = NET_REQUEST_SUCCESS;
        			handler.sendMessage(msg);         
        		}
        	}).start();
        }
    }
    
    // 生成测试用的条目数据
    public List<String> getData(){
    	List<String> result = new ArrayList<String>();
        Random random = new Random();
		for (int i = 0; i < 10; i++) {
			long l = random.nextInt(10000);
			result.add("当前条目的ID：" + l);
		}
		Log.d(TAG,"result =" + result.size());
		return result;
    }

	/**
	 * Each entry holds the time, status, describe and request values of one row, as built in
	 * GetInfoFromDB.
	 */
	private ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();

	@Override
	public void onLoad() {
		// A load-more gesture appends the next database page.
		loadData(1);
	}

	@Override
	public void onRefresh() { // 刷新的时候表示请求服务器数据
		Log.d(TAG,"onLoad  下拉动作");
		// The database page is posted before RequestRevert starts its network thread.
		loadData(0);
		
		RequestRevert();
	}

	@Override
	protected void onDestroy() {
		mReplayDb.close();
		super.onDestroy();
	}

	/*
	 * Parent :the AdapterView where the click happened.
	 * view : the view with a position within the AdapterView you have clicked 
	 * position :the position of the view in the adapter 
	 * id: the row id of the item that was clicked 
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG,"onItemClick position="+position + "parent.getCount()=" + parent.getCount());
		// Adapter positions 0 and getCount()-1 are ignored, and an item at position p is read from
		// cursor row p-1.
		if(position >= parent.getCount()-1 || position <= 0){// 如果是最后一个添加更多的view 
			return;
		}
		mCursor = mReplayDb.getAllNotes();
		mCursor.moveToFirst();
		// moveToFirst puts the cursor on row 0, and move(position-1) goes relative from there. For
		// example, position 3 lands on row 2.
		mCursor.move(position-1);
		
		Intent i = new Intent(KBQuestion.this, KBReplay.class);
        i.putExtra("_id", id);
        i.putExtra("time",
        		mCursor.getString(mCursor.getColumnIndexOrThrow("time")));
        i.putExtra("status",
        		mCursor.getString(mCursor.getColumnIndexOrThrow("status")));
        i.putExtra("request",
        		mCursor.getString(mCursor.getColumnIndexOrThrow("request")));
        i.putExtra("describe",
        		mCursor.getString(mCursor.getColumnIndexOrThrow("describe")));
        i.putExtra("type",
        		mCursor.getString(mCursor.getColumnIndexOrThrow("type")));
        i.putExtra("dector",
        		mCursor.getString(mCursor.getColumnIndexOrThrow("dector")));
        i.putExtra("reply",
        		mCursor.getString(mCursor.getColumnIndexOrThrow("reply")));
        // Every column has already been copied into the Intent, so the cursor can be closed before
        // the activity starts.
        mCursor.close();
        startActivityForResult(i, 1);
	}
	
	//添加全页面点击隐藏软键盘
	public boolean onTouchEvent(MotionEvent event){
		// Activity.onTouchEvent only sees touches that no child view consumed, so tapping empty
		// space hides the keyboard opened for mQuesText.
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(mQuesText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		// The title is registered as a click listener but has no case here, so its clicks fall to
		// default.
		switch (v.getId()) {
		case R.id.question_back_button: 
			this.finish();
			break;
		case R.id.question_request:
	        Intent i = new Intent(KBQuestion.this, KBRequest.class);
	        startActivity(i);
			break;
		case R.id.question_config: 		/**问题确定按钮监听*/
			Question();
			break;

		default:
			break;
		}
		
	}
	
	// 提问发送
	public void Question(){
		
		// Not cancelable, so it stays up until mHandler dismisses it when the worker reports back.
		progressDialog.show();
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		
		String content = mQuesText.getText().toString();
		String ques = null;
		int imagecount = 0;
		
		// 按 UTF-8 重新编码
		byte[] bytes;
		try {
			// Encoding and then decoding with UTF-8 gives back the same text. ques would stay null
			// only if UTF-8 were unsupported, and every Java platform must support it.
			bytes = content.getBytes("UTF-8");
			ques = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
			
		// The millisecond timestamp makes the code unique per submission. For example, user "u1"
		// and device "d9" give "u1", then 17 timestamp digits, then "d9". String.valueOf turns a
		// null user into "null".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");     
		SimpleDateFormat Timeformatter = new SimpleDateFormat("yyyy-MM-dd");     
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
		String timestamp = formatter.format(curDate);   
		// The date-only string is what SaveInfoToDB stores as the row's time.
		mCreateQuestionTime = Timeformatter.format(curDate);
		Log.d(TAG, "str =" +timestamp+"mCreateQuestionTime ="+mCreateQuestionTime);
		
		String user  = KBConfig.getLoginUser();
		String deviceId = KBConfig.getDeviceID(); //获取设备id
		Log.d(TAG, "ss = "+ deviceId);
		String uniqueCode = new StringBuilder(String.valueOf(user))
			.append(timestamp)
			.append(deviceId)
			.toString();
		Log.d(TAG, "uniqueCode ="+uniqueCode);
		
		MapList.clear();
		MapList.add("login_username");
		MapList.add("unique_code");
		MapList.add("question_content");
		MapList.add("image_total");
		
		send.clear(); 
		send.put("login_username", user);
		send.put("unique_code", uniqueCode);
		send.put("question_content", ques);
		send.put("image_total", String.valueOf(imagecount)); //默认为0
		
		// The JSON is built from the send map, and each value is a string.
		mSend = new JSONObject(send);
		
		new Thread() {
			public void run() { 
				sync = new SyncSocket(KBConfiguration.Socket_Host,KBConfiguration.Socket_Port,
						"3006");
				// SyncSend and GetRecvJSONObject run on this worker thread, not the UI thread.
				sync.SyncSend(mSend);// Senddata
				mRecv = sync.GetRecvJSONObject();

				sync = null;
				
				// A reply without these keys leaves them empty, not at an earlier reply's values
				mCode = "";
				mErrorMSG = "";
	            try {
					// getString throws on a missing key. If result_code is missing, err_msg is
					// never read, and both stay "".
					mCode = mRecv.getString("result_code");
					mErrorMSG = mRecv.getString("err_msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}   
	            
	            // Only "00", compared without case, counts as success. The row is then saved from
	            // the sent fields, because the reply carries no question data.
	            if( mCode.equalsIgnoreCase("00"))
	            {
	            	SaveInfoToDB(true,mSend); //这里信任了。没有去找code 的值
	            	mHandler.sendEmptyMessage(NET_STATUS_SUCCESS);
	            }
	            else{	            
	            	mHandler.sendEmptyMessage(NET_STATUS_FAILT);	            	
	            }
			}
		}.start();
	}

	
	/**
	 * With type true, inserts a new question row from the sent JSON, using status "1" and type "2"
	 * and the stored creation date. With type false, updates the row whose unique_code matches one
	 * reply object from the server. There, msg_status "0" writes the reply content, author and
	 * author type with the description "已回复", and any other status writes msg_status_describe
	 * instead. Each key is read in its own try, so a missing key leaves only that field null.
	 */
	public void SaveInfoToDB(boolean type,JSONObject save){
		
		Log.d(TAG,"type ="+type + " save = " + save);
		String code = null;
		String Content = null;  
		String dector = null; 
		String replayType = null; 
		
		String describe = null;
		String status = null;		
		String time = mCreateQuestionTime;
		
			

		if(type){ // 新插入一条问题信息
			mCreateQuestionTime = null;// 问题创建之后将创建时间置空
			try {
				String user = save.getString("login_username");
				code = save.getString("unique_code");
				Content = save.getString("question_content");
				status = "1"; //已发送。未回复
				replayType = "2"; // 未回复的类别
								
				// Four columns are filled, and the other reply columns stay null until
				// updateReplay fills them later.
				long rowId = mReplayDb.createDiary(user, code, time, Content, status, null, replayType, null, null, null, null);
				Log.d(TAG,"c =" + String.valueOf(rowId));
				
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}else{// 更新回复信息
			
			try {
				code = save.getString("unique_code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				status = save.getString("msg_status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(status.equalsIgnoreCase("0")){
				
				try {
					Content = save.getString("msg_reply_content");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					dector = save.getString("msg_reply_author");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					replayType = save.getString("msg_reply_author_type");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					mReplayDb.updateReplay(code, status,"已回复",replayType,dector,Content);
				} catch (SQLiteException ex) {
					ex.printStackTrace();
				}
			}else{
				try {
					describe = save.getString("msg_status_describe");
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				try {  // udpate the replay model
					mReplayDb.updateReplay(code, status,describe,null,null,null);
				} catch (SQLiteException ex) {
					ex.printStackTrace();
				}
			}
			Log.d(TAG,"Code =" + code +"Content = " + Content + "status" + status + 
					"discribe" + describe +"dector="+ dector + "replayType=" + replayType);		
		} 		
	}
	
	//读取数据库中的回复记录，每次最多 mMaxReplaySQLCount 条
	public ArrayList<HashMap<String,Object>> GetInfoFromDB(){
		
		// Reads up to mMaxReplaySQLCount rows starting at mSQLLoadPosition. With 25 rows and a
		// page size of 10: reads give rows 0–9, then 10–19, then 20–24, with the offset moving to
		// 10, 20 and 30. A fourth read finds 30 > 25 and returns null. When the offset equals the
		// row count, the loop runs zero times and an empty list is returned.
		ArrayList<HashMap<String,Object>> info = new ArrayList<HashMap<String,Object>>();//回复信息
        mCursor = mReplayDb.getAllNotes();
        mCursor.moveToFirst();
        // An empty table returns null, and loadData handles that with its delayed end-of-refresh
        // message.
        if(mCursor.getCount() == 0){
        	Log.d(TAG,"GetInfoFromDB return 1");
        	info = null;
        }
        else if(mSQLLoadPosition <= mCursor.getCount()){
	        mCursor.moveToPosition(mSQLLoadPosition);
	        for(int i = 0;i< (mCursor.getCount()-mSQLLoadPosition) && i<mMaxReplaySQLCount; i++){
	        	HashMap<String,Object> Map = new HashMap<String,Object>();
	        	String time = mCursor.getString(mCursor.getColumnIndexOrThrow("time"));
	        	String status = mCursor.getString(mCursor.getColumnIndexOrThrow("status"));
	        	String describe = mCursor.getString(mCursor.getColumnIndexOrThrow("describe"));
	        	String request = mCursor.getString(mCursor.getColumnIndexOrThrow("request"));
	        	Map.put("time", time);
	        	Map.put("status", status);
	        	Map.put("describe", describe);
	        	Map.put("request", request);
	        	info.add(Map);
	        	mCursor.moveToNext();
	        }
	        mSQLLoadPosition += mMaxReplaySQLCount; // update this position
	        }else{
	        	Log.d(TAG,"GetInfoFromDB return 2");
	        	info = null;
	        }
        // The cursor is closed on every path before returning.
        mCursor.close();
        return info;	
	}
	// Request Replay information. Same with cursor.
	public void RequestRevert(){
		// Sends up to mMaxReplayCount codes, starting at mSQLRequestPosition, as
		// {"unique_code_array":[{"unique_code":...}], "login_username":...}. With 6 questions, the
		// first call sends rows 0–3 and the second sends rows 4–5. A third call finds 8 > 6 and
		// sends nothing, shows no dialog and posts no message.
		mCursor =  mReplayDb.getAllQuestion();
		mCursor.moveToFirst();
		if(mCursor.getCount() == 0){
			mHandler.sendEmptyMessage(NET_NO_REQUEST);
		}else if(mSQLRequestPosition <= mCursor.getCount()){		
			mCursor.moveToPosition(mSQLRequestPosition);
			progressDialog.show();
		    progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			JSONArray codeArray = new JSONArray();
				    
					for(int i = 0; i<(mCursor.getCount()-mSQLRequestPosition)&& i<mMaxReplayCount ;i++){
						 HashMap<String,Object> Map = new HashMap<String,Object>();
						 String uniqueCode = mCursor.getString(mCursor.getColumnIndexOrThrow("code"));
						 mCursor.getString(mCursor.getColumnIndexOrThrow("request"));
						//unique code is key word.request store code .
						 Map.put("unique_code", uniqueCode);
						 codeArray.put(new JSONObject(Map));
						 mCursor.moveToNext();
					}
					mSQLRequestPosition += mMaxReplayCount; //index to next read code
					JSONObject codeObj  = new JSONObject();
					
					try {
						codeObj.put("unique_code_array", codeArray);
					} catch (JSONException e1) {
						e1.printStackTrace();
						Log.e(TAG, "JSONException 1");
					}
					String user  = KBConfig.getLoginUser();
					try {
						codeObj.put("login_username", user);
					} catch (JSONException e1) {
						e1.printStackTrace();
						Log.i(TAG, "login_username");
					}
					// The worker reads mSend after start(), so it must be assigned before the
					// thread is started.
					mSend = codeObj;					
					new Thread() {
						public void run() {
							sync = new SyncSocket(KBConfiguration.Socket_Host,KBConfiguration.Socket_Port,
									"4004");
							sync.SyncSend(mSend);// Senddata
							mRecv = sync.GetRecvJSONObject();
			
							sync = null;
							
							mCode = "";
							mErrorMSG = "";
				            try {
								mCode = mRecv.getString("result_code"); // result_code 值 00
								mErrorMSG = mRecv.getString("err_msg");
							} catch (JSONException e) {
								e.printStackTrace();
							}
				            // If msg_reply_array is missing, ReplyArray stays empty, nothing is
				            // updated, and success is still reported.
				            if( mCode.equalsIgnoreCase("00"))
				            {
				            	// update the reply description.
				            	JSONArray ReplyArray = new JSONArray(); 
				            	try {
				            		ReplyArray = mRecv.getJSONArray("msg_reply_array");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								for(int i =0; i<ReplyArray.length(); i++){	
									JSONObject saveDB = new JSONObject();
									
									try {
										saveDB = ReplyArray.getJSONObject(i);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Each element is a single reply object, written on this
									// worker thread.
									SaveInfoToDB(false,saveDB); 
								}       	
								// the list is reloaded once every reply is written
								mHandler.sendEmptyMessage(NET_REQUEST_SUCCESS);
				            }
				            else{	            	
				            	// A result_code of "-1" is shown as a connection timeout, and any
				            	// other non-"00" code shows err_msg.
				            	if(mCode.equalsIgnoreCase("-1")){
				            		mHandler.sendEmptyMessage(NET_STATUS_TIME_OUT);
				            	}else{
				            		mHandler.sendEmptyMessage(NET_REQUEST_FAILT);
				            	}
				            }
						}
					}.start();	
			 }
		// The worker only reads mSend, not the cursor, so the cursor can be closed here while the
		// worker still runs.
		mCursor.close();
	}
	
	/**
	 * Creates a Toast, so it must run on the UI thread; every call here comes from mHandler, which
	 * was created with the activity.
	 */
	public void ShowCommandText(String t){  
    	Toast.makeText(this, t, Toast.LENGTH_SHORT).show();	
	} 
}
