/*
 * Runs the startup update check as a chain of steps driven by messages on one Handler. Each step
 * shows a status tip, starts its worker on a new thread, and the worker's callback posts the next
 * message. The JSON a step returns travels as msg.obj to the next step. The order is Begin,
 * DealOldRes, CheckNetwork, CheckAPKVersion. From there it goes either DownloadAPK, InstallAPK,
 * End, or CheckGameResVersion, DownloadGameLib, DownloadGameRes, End. Tip texts go to a TextView
 * that init adds to the given layout, and Res_End reports code -1 to the caller.
 */
package proj.unions.resource;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import proj.unions.general.GameView;
import proj.unions.general.L;
import proj.unions.general.OnMyCallBack;
import proj.unions.general.SuperTools;

/*
 * 游戏资源管理类
 */
public class ResManager{
	private Activity mActivity						= null;//父Activity
	private OnMyCallBack mOnMyCallBack				= null;//父类传过来的回调对象
	
	/**
	 * Set to true when Res_End is handled.
	 */
	private boolean isbreakDraw						= false;//是否已结束
	
	private RelativeLayout mRelativeLayout			= null;
	private GameView mGameView						= null;
	private TextView mCurTextView					= null;
	
	//模式
	public static final boolean isSimpleMode		= false;
	public static final boolean isUse_ZIP_Download	= true;
	//检查过程常量定义
	public static final int Res_Begin				= 1000;//开始
	public static final int Res_End					= 1001;//结束
	public static final int Res_DealOldRes			= 2;//检查并处理之前的残留
	public static final int Res_CheckNetwork		= 3;//检查网络
	public static final int Res_CheckAPKVersion		= 4;//检查服务器参数配置中的APK版本号
	public static final int Res_DownloadAPK			= 5;//如果APK版本号不一样，则直接下载APK
	public static final int Res_InstallAPK			= 6;//安装APK
	public static final int Res_CheckGameResVersion	= 7;//检查资源文件版本号情况
	public static final int Res_DownloadGameLib		= 8;//是否需要重新下载so文件
	public static final int Res_DownloadGameRes		= 9;//下载游戏资源
	public static final int Res_UpdateTips			= 100;//显示提示信息
	
	public ResManager(Activity activity,RelativeLayout mRelativeLayout)
	{
		this.mActivity = activity;
		this.mRelativeLayout = mRelativeLayout;
		this.isbreakDraw = false;
	}
	
	/**
	 * 运行入口
	 * @return 是否已开始
	 */
	public boolean run(OnMyCallBack onMyCallBack)
	{
		// Without a callback or activity nothing is started and false is returned.
		if(onMyCallBack != null && mActivity != null){
			this.mOnMyCallBack = onMyCallBack;
			init();
			// init must come first because every step posts Res_UpdateTips, which writes to
			// mCurTextView.
			mHandler.sendEmptyMessage(Res_Begin);
			return true;
		}
		return false;
	}
	
	/*
	 * 初始化
	 */
	private void init(){
		int nWidth = SuperTools.getInstance().getWidth();
		int nHeight = SuperTools.getInstance().getHeight();
		
		mCurTextView = new TextView(mActivity);
		mCurTextView.setTextSize(20);
		mCurTextView.setTextColor(0xffffffff);
		mCurTextView.setText("");
		
		// Full screen width and nine tenths of the height.
		mRelativeLayout.addView(mCurTextView,nWidth,nHeight - nHeight/10);
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds ResManager; worker
	 * callbacks only post messages, so UI updates and step starts run on that thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) 
		{
			switch(msg.what){
			case Res_Begin:
				L.d("=======Res_Begin========");
				mHandler.sendEmptyMessage(Res_DealOldRes);
				break;
			case Res_End:
				L.d("=======Res_End========");
				isbreakDraw = true;
				// Code -1 signals the caller that the whole sequence has ended, whichever branch
				// led here.
				mOnMyCallBack.onReceive("", -1, null);
				break;
			case Res_DealOldRes:
			{
				Message.obtain(mHandler, Res_UpdateTips, " Checking the environment...").sendToTarget();
				
				L.d("=======Res_DealOldRes========");
				DealOldRes cur = new DealOldRes(mActivity,new OnMyCallBack() {
					
					@Override
					public void onReceive(String value,int code, JSONObject json) {
						//处理完旧资源之后，通知检查网络状态
						mHandler.sendEmptyMessage(Res_CheckNetwork);
					}
				});
				new Thread(cur).start();
				break;
			}
			case Res_CheckNetwork:
			{
				Message.obtain(mHandler, Res_UpdateTips, "Checking the network...").sendToTarget();
				
				L.d("=======Res_CheckNetwork========");
				CheckNetworkState cur = new CheckNetworkState(mActivity, new OnMyCallBack() {
					
					@Override
					public void onReceive(String value,int code, JSONObject json) {
						// Only code 1 continues; any other code leaves the chain stopped at this
						// step.
						if(code == 1){
							mHandler.sendEmptyMessage(Res_CheckAPKVersion);
						}
					}
				});
				new Thread(cur).start();
				break;
			}
			case Res_CheckAPKVersion:
			{
				Message.obtain(mHandler, Res_UpdateTips, " Verifying APK version...").sendToTarget();
				
				L.d("=======Res_CheckAPKVersion========");
				CheckAPKVersion cur = new CheckAPKVersion(mActivity,new OnMyCallBack() {
					
					@Override
					public void onReceive(String value,int code, JSONObject json) {
						// Code 1 means a new APK is to be fetched, and its JSON is passed to
						// DownloadAPK; any other code goes on to the resource check.
						if(code == 1){
							Message.obtain(mHandler, Res_DownloadAPK, json).sendToTarget();
						}else{
							mHandler.sendEmptyMessage(Res_CheckGameResVersion);
						}
					}
				});
				new Thread(cur).start();
				break;
			}
			case Res_DownloadAPK:
			{
				Message.obtain(mHandler, Res_UpdateTips, " Downloading new APK version...").sendToTarget();
				
				L.d("=======Res_DownloadAPK========");
				DownloadAPK cur = new DownloadAPK(mActivity,new OnMyCallBack() {
					
					@Override
					public void onReceive(String value,int code, JSONObject json) {
						// Code 1 installs, code 2 carries progress text and code -1 ends the
						// sequence.
						if(code == 1){
							Message.obtain(mHandler, Res_InstallAPK, json).sendToTarget();
						}else if(code == 2){
							Message.obtain(mHandler, Res_UpdateTips, value).sendToTarget();
						}else if(code == -1){
							mHandler.sendEmptyMessage(Res_End);
						}
					}
				},(JSONObject)(msg.obj));
				new Thread(cur).start();
				break;
			}
			case Res_InstallAPK:
			{
				Message.obtain(mHandler, Res_UpdateTips, " Installing new APK version...").sendToTarget();
				
				L.d("=======Res_InstallAPK========");
				InstallAPK cur = new InstallAPK(mActivity,new OnMyCallBack() {
					
					@Override
					public void onReceive(String value,int code, JSONObject json) {
						// Only code 1 from the installer ends the sequence.
						if(code == 1){
							mHandler.sendEmptyMessage(Res_End);
						}
					}
				},(JSONObject)(msg.obj));
				new Thread(cur).start();
				break;
			}
			case Res_CheckGameResVersion:
			{
				Message.obtain(mHandler, Res_UpdateTips, "Checking resources...").sendToTarget();
				
				L.d("=======Res_CheckGameResVersion========");
				CheckGameResVersion cur = new CheckGameResVersion(mActivity,new OnMyCallBack() {
					
					@Override
					public void onReceive(String value,int code, JSONObject json) {
						// Code 1 passes the JSON on to the library step; code -1 ends the
						// sequence.
						if(code == 1){
							Message.obtain(mHandler, Res_DownloadGameLib, json).sendToTarget();
						}else if(code == -1){
							mHandler.sendEmptyMessage(Res_End);
						}
					}
				},(JSONObject)(msg.obj));
				new Thread(cur).start();
				break;
			}
			case Res_DownloadGameLib:
			{
				L.d("=======Res_DownloadGameLib========");
				DownloadGameLib cur = new DownloadGameLib(mActivity,new OnMyCallBack() {
					
					@Override
					public void onReceive(String value,int code, JSONObject json) {
						// Code 1 hands the JSON to the resource download; code 2 is progress text.
						if(code == 1){
							Message.obtain(mHandler, Res_DownloadGameRes, json).sendToTarget();
						}else if(code == 2){
							Message.obtain(mHandler, Res_UpdateTips, value).sendToTarget();
						}
					}
				},(JSONObject)(msg.obj));
				
				new Thread(cur).start();
				break;
			}
			case Res_DownloadGameRes:
			{
				L.d("=======Res_DownloadGameRes========");
				DownloadGameRes cur = new DownloadGameRes(mActivity,new OnMyCallBack() {
					
					@Override
					public void onReceive(String value,int code, JSONObject json) {
						// Code 1 is sent by DownloadGameRes.run once resources are done and code 2
						// carries its progress; its error code 0 is not handled here.
						if(code == 1){
							mHandler.sendEmptyMessage(Res_End);
						}else if(code == 2){
							Message.obtain(mHandler, Res_UpdateTips, value).sendToTarget();
						}
					}
				},(JSONObject)(msg.obj));
				
				new Thread(cur).start();
				break;
			}
			case Res_UpdateTips:
			{
					// msg.obj holds the tip text posted by a step or forwarded from a worker's
					// code 2 callback.
					mCurTextView.setText(((String)msg.obj));
				break;
			}
			default:
			{
				break;
			}
			}
		};
	};
}
