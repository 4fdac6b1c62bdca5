/*
 * Downloads an update APK from the URL in the JSON given to the constructor, saving it as the
 * newest version number plus ".apk" under the install path. run resumes with a Range request when
 * a non-empty file of that name already exists, and otherwise starts a fresh GET. While either
 * download runs, a timer thread raises isChange on each tick, so the read loop can turn the bytes
 * counted since the last tick into a speed figure. Progress strings go to the callback with code
 * 2, and success sends code 1 with {"APKPath": FileName}. Failures open an error dialog showing
 * mCode, and isEndTimer then stops the timer.
 */
package proj.unions.resource;

import android.accounts.NetworkErrorException;
import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import proj.unions.general.L;
import proj.unions.general.OnMyCallBack;
import proj.unions.general.SuperTools;

public class DownloadAPK implements Runnable,RMConstDefine{

	/**
	 * Results of the two download methods, which run maps to either the success callback or one of
	 * three error dialogs.
	 */
	private static final int DOWNLOAD_STATUS_FAILURE_IO = -1;
	private static final int DOWNLOAD_STATUS_FAILURE_NET = -2;
	private static final int DOWNLOAD_STATUS_NONE = 0;
	private static final int DOWNLOAD_STATUS_SUCCESSFUL = 1;

	private Activity mActivity = null;
	
	private OnMyCallBack mOnMyCallBack = null;

	private int mCurClientVersion = -1;
	private int mNewNewestVersion = -1;
	private boolean mNeedUpdate = false;
	private String mAPKUrl = null;
	/**
	 * Static, so every constructor call overwrites the path used by all instances.
	 */
	private static String FileName = null;
	/**
	 * Set by run from isExistFile, giving -1 when there is no file or else the byte count already
	 * on disk, and used as the resume offset.
	 */
	private long mFileCurLength = -1;
	/**
	 * The bytes read between two timer ticks, divided by 1024; trunkSize accumulates those bytes
	 * until the next tick.
	 */
	private long lastSpeed = 0;
	private long trunkSize = 0;
	/**
	 * Volatile because the timer thread sets it and the download thread clears it.
	 */
	private volatile boolean isChange = false;
	private volatile boolean isEndTimer = false;
	/**
	 * The last HTTP status seen, shown in the error dialogs.
	 */
	private int mCode = -1;
	
	public DownloadAPK(Activity activity,OnMyCallBack callback,JSONObject json){
		mActivity = activity;
		mOnMyCallBack = callback;
		
		// Keys are read in order, so a missing "newestVersion" or "isUpdate" throws before apkUrl
		// and FileName are set, and those keep their defaults.
		try {
			mCurClientVersion = CheckAPKVersion.appVersion;
			mNewNewestVersion = json.getInt("newestVersion");
			mNeedUpdate = json.getBoolean("isUpdate");
			mAPKUrl = json.getString("apkUrl");
			L.d("==========apkUrl:"+mAPKUrl);
			lastSpeed = 0;
			trunkSize = 0;
			isChange = false;
			isEndTimer = false;
			
			// Naming by version lets a later run find a partial download of the same version and
			// resume it.
			FileName = SuperTools.getInstance().getInstallAPKPath()+mNewNewestVersion+".apk";
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		
		if(mActivity != null && mOnMyCallBack != null){
			mFileCurLength = isExistFile(FileName);
			// A zero-length file fails the > 0 test, so it is downloaded from scratch rather than
			// resumed.
			if(mFileCurLength >0){
				startTimer();
				int downStatus = DownloadForBreakpointContinuingly();
				if(downStatus == DOWNLOAD_STATUS_SUCCESSFUL){
					JSONObject retJson = new JSONObject();
					try {
						retJson.put("APKPath", FileName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mOnMyCallBack.onReceive("yes", 1, retJson);
				}else if(downStatus == DOWNLOAD_STATUS_NONE){
					SuperTools.getInstance().showErrorDialog("Network", "Network downloading error. Please contact the administrator. Error:"+mCode);
				}else if(downStatus == DOWNLOAD_STATUS_FAILURE_IO){
					SuperTools.getInstance().showErrorDialog("Network", "Network reading and writing error. Please contact the administrator. Error:"+mCode);
				}else if(downStatus == DOWNLOAD_STATUS_FAILURE_NET){
					SuperTools.getInstance().showErrorDialog("Network", " Network connecting error. Please contact the administrator.  Error:"+mCode);
				}
				
				isEndTimer = true;
			}else{
				startTimer();
				int downStatus = downloadFile();
				if(downStatus == DOWNLOAD_STATUS_SUCCESSFUL){
					JSONObject retJson = new JSONObject();
					try {
						retJson.put("APKPath", FileName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mOnMyCallBack.onReceive("yes", 1, retJson);
				}else if(downStatus == DOWNLOAD_STATUS_NONE){
					SuperTools.getInstance().showErrorDialog("Network", "Network downloading error. Please contact the administrator. Error:"+mCode);
				}else if(downStatus == DOWNLOAD_STATUS_FAILURE_IO){
					SuperTools.getInstance().showErrorDialog("Network", "Network reading and writing error. Please contact the administrator. Error:"+mCode);
				}else if(downStatus == DOWNLOAD_STATUS_FAILURE_NET){
					SuperTools.getInstance().showErrorDialog("Network", " Network connecting error. Please contact the administrator.  Error:"+mCode);
				}
				
				isEndTimer = true;
			}
		}else{
			mOnMyCallBack.onReceive("error", 0, null);
		}
	}
	
	/**
	 * 断点续传下载
	*/
	private int DownloadForBreakpointContinuingly(){
		
		long fileFullSize = 0;
		int code = -1;
		try {
	        // The first full GET is used only to learn the entity length and status code, and
	        // shutting down the connection manager discards the body.
	        HttpGet getMethod = new HttpGet(mAPKUrl);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(getMethod);// 执行GET方法
			fileFullSize = response.getEntity().getContentLength();
			code = response.getStatusLine().getStatusCode();
			httpClient.getConnectionManager().shutdown();
	    } catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    	return DOWNLOAD_STATUS_FAILURE_NET;
		} catch (IOException e) {
			e.printStackTrace();
			return DOWNLOAD_STATUS_FAILURE_NET;
		}
		L.d("======code:"+code);
		mCode = code;
		
		L.d("=====mFileCurLength:"+mFileCurLength+"   fileFullSize:"+fileFullSize);
		
        // If the bytes on disk already equal the server length, success is returned without a
        // second request.
        if(mFileCurLength == fileFullSize)
        {
        	return DOWNLOAD_STATUS_SUCCESSFUL;
        }
         java.net.URL url;
         long nPos=mFileCurLength;
         RandomAccessFile oSavedFile = null;
         try {
        	 url = new URL(mAPKUrl);
        	 L.d("======mAPKUrl:"+mAPKUrl);
         } catch (MalformedURLException e) {
        	 L.d("download2:"+e.getMessage());
        	 return DOWNLOAD_STATUS_NONE;
         }
         HttpURLConnection httpConnection = null;
         InputStream input;
         try {
        	 httpConnection = (HttpURLConnection) url.openConnection();
             httpConnection.setRequestProperty("User-Agent", "NetFox");
             // For example, 1,000,000 bytes on disk and a length of 5,000,000 give
             // "bytes=1000000-5000000".
             String sProperty = "bytes="+nPos+"-"+fileFullSize;
             httpConnection.setRequestProperty("Range", sProperty);
             input = httpConnection.getInputStream();
             if(httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
            	 nPos = 0;//服务器不支持断点续传，返回整个文件时从头写入
         }catch(IOException e){
        	 L.d("download2:"+e.getMessage());
        	 if(httpConnection != null) httpConnection.disconnect();
        	 return DOWNLOAD_STATUS_FAILURE_IO;
         }
              
         try{
	              // Opening in "rw" mode keeps the existing bytes, and seeking to nPos makes
	              // writes continue after them, or start at byte 0 when the server ignored the
	              // range.
	              oSavedFile = new RandomAccessFile(FileName,"rw");
	              oSavedFile.seek(nPos);
	              byte[] b = new byte[2 * 1024];
	              int nRead;
	              long fileSize = nPos;
	              int curSize = (int)nPos;
	              int downProgress = (int)nPos;
	              while ((nRead = input.read(b, 0, 2 * 1024)) > 0)
	              {
	                  curSize += nRead;
					  trunkSize += nRead;
					  downProgress = (int)((float)curSize/(float)fileSize*100/2);
					  
					  // Once per 500 ms tick the window total becomes lastSpeed. For example,
					  // 153,600 bytes since the last tick gives 150.
					  if(isChange == true){
						  isChange = false;
						  lastSpeed = trunkSize/1024;
						  trunkSize = 0;
					  }
					  
					  // Sizes use integer MB, so 5,242,880 bytes shows as 5.
					  String progressString = "当前更新APK版本:"+mNewNewestVersion+" 已下载  "+curSize/1024/1024+"MB / "+fileFullSize/1024/1024+"MB  "+lastSpeed+"KB/s";
					  mOnMyCallBack.onReceive(progressString, 2, null);
					  oSavedFile.write(b, 0, nRead);
	              }
	              oSavedFile.close();
	              input.close();
	              if(curSize < fileFullSize)
	            	  return DOWNLOAD_STATUS_FAILURE_IO;//连接中途断开，文件未收全
	              
	              return DOWNLOAD_STATUS_SUCCESSFUL;
         }catch(IOException e){
              L.d("download2:"+e.getMessage());
              return DOWNLOAD_STATUS_FAILURE_IO;
         }finally{
              // Closes the file and stream again through SuperTools.close, then drops the
              // connection.
              SuperTools.close(oSavedFile, input);
              httpConnection.disconnect();
         }
	}
	
	/**
	 * 下载APK
	*/
	private int downloadFile() {
		FileOutputStream fos = null;
		DefaultHttpClient httpClient = null;
		try {
			byte[] buffer = new byte[2 * 1024];
			InputStream is = null;
			
			int byteReaded = 0;// 每次读取字节数
			
			int downProgress = 0;
			
			int curSize = 0;
	        
	        long fileSize = 0;
            int code = -1;
            
			
            HttpGet getMethod = new HttpGet(mAPKUrl);
		    httpClient = new DefaultHttpClient();
		    HttpResponse response = httpClient.execute(getMethod);// 执行GET方法
		    fileSize = response.getEntity().getContentLength();
		    code = response.getStatusLine().getStatusCode();
		    // Only status 200 proceeds. Any other status is stored in mCode and returned as
		    // DOWNLOAD_STATUS_NONE, which run shows as the downloading-error dialog.
		    if(code == HttpStatus.SC_OK){
		    	is = response.getEntity().getContent();

				// Any old file is deleted and the parent directories are created, so the download
				// always starts from an empty file.
				File f = new File(FileName);
				if (f.exists()) {
					 f.delete();
				}
				
				if (!f.getParentFile().exists()) {
					 f.getParentFile().mkdirs();
				}
				
				f.createNewFile();
				fos = new FileOutputStream(f);
		    }else{
		    	mCode = code;
		    	return DOWNLOAD_STATUS_NONE;
		    }
		    
	        while (true) {
				try {
					byteReaded = is.read(buffer);
					curSize += byteReaded;
					trunkSize += byteReaded;
					downProgress = (int)((float)curSize/(float)fileSize*100/2);
					
					if(isChange == true){
						  isChange = false;
						  lastSpeed = trunkSize/1024;
						  trunkSize = 0;
					}
					
					String progressString = "当前更新APK版本:"+mNewNewestVersion+" 已下载  "+curSize/1024+"KB / "+fileSize/1024+"KB  "+lastSpeed+"KB/s";
					mOnMyCallBack.onReceive(progressString, 2, null);
					
				} catch (IOException e) {
					// A read failure is reported as a network failure, not an I/O failure.
					NetworkErrorException netException = new NetworkErrorException(e);
					netException.printStackTrace();
					L.d("download:"+netException.getMessage());
					return DOWNLOAD_STATUS_FAILURE_NET;
				}
				if (byteReaded > 0)
					fos.write(buffer, 0, byteReaded);
				
				// Each chunk is flushed at once, so bytes written before a failure stay on disk
				// for a later resume.
				fos.flush();
				// A read result of -1 is end of stream, which closes the file and reports success.
				if (byteReaded == -1) {
					fos.close();
					
					return DOWNLOAD_STATUS_SUCCESSFUL;
				}
			}
		} catch  (ClientProtocolException e) {
        	L.d("download:"+e.getMessage());
        	return DOWNLOAD_STATUS_FAILURE_NET;
        }catch(IOException e){
			L.d("download:"+e.getMessage());
			return DOWNLOAD_STATUS_FAILURE_IO;// downloading error
        }finally{
			// Runs on every exit path, including the early return for a non-200 status.
			SuperTools.close(fos, httpClient);
        }
	}
	
	private void startTimer(){
		// Raises isChange every 500 ms until isEndTimer is set. Because the flag is checked only
		// between sleeps, the thread ends up to one tick after run finishes.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					while(true && !isEndTimer){
						isChange = true;
						Thread.sleep(500);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
     * 判断文件是否存在
     * 
     * @param fileName
     * @return 文件不存在返回-1，文件存在返回文件的长度
     */
    public long isExistFile(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            return -1;
        } else {
            return file.length();
        }
    }
}
