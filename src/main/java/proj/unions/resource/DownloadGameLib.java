/*
 * Downloads a zip of native library files from the "soUrl" JSON field when "needUpdate_lib" is
 * true. The first entry of the zip is extracted into the system path, the zip is deleted, and
 * "newestVersion_lib" is saved under "clientVersion_lib". Download and extraction failures are
 * only logged. If both the activity and the callback are set, run ends by sending "yes" with code
 * 1 and the original JSON, so the caller continues either way. A 400 ms timer thread drives the
 * speed figure in the progress strings, which use callback code 2.
 */
package proj.unions.resource;

import android.accounts.NetworkErrorException;
import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import proj.unions.general.L;
import proj.unions.general.OnMyCallBack;
import proj.unions.general.SuperTools;

public class DownloadGameLib implements Runnable,RMConstDefine{

	private static final int DOWNLOAD_STATUS_FAILURE_IO = -1;
	private static final int DOWNLOAD_STATUS_FAILURE_NET = -2;
	private static final int DOWNLOAD_STATUS_NONE = 0;
	private static final int DOWNLOAD_STATUS_SUCCESSFUL = 1;

	private Activity mActivity = null;
	
	private OnMyCallBack mOnMyCallBack = null;

	private String mSOUrl = null;
	private String mSoTempPath = null;
	private String mSoPath = null;
	private int mNewestVersion_lib = -1;
	
	private long lastSpeed = 0;
	private long trunkSize = 0;
	private volatile boolean isChange = false;
	private volatile boolean isEndTimer = false;
	
	private int mCode = -1;
	
	/**
	 * Neither count is read anywhere in this class.
	 */
	private int mNeedDownloadCount = -1;
	private int mCountFile = -1;
	
	private JSONObject mJson = null;
	
	public DownloadGameLib(Activity activity,OnMyCallBack callback,JSONObject json){
		mActivity = activity;
		mOnMyCallBack = callback;
		mJson = json;
		
		try {
			mSOUrl = json.getString("soUrl");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		lastSpeed = 0;
		trunkSize = 0;
		isChange = false;
		isEndTimer = false;
		try {
			mNewestVersion_lib = mJson.getInt("newestVersion_lib");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The temporary zip keeps the URL's last path segment, so "a/b/c.zip" is saved as "c.zip"
		// under the download lib path.
		String fileName = mSOUrl.substring(mSOUrl.lastIndexOf( "/" )+1);
		mSoTempPath = SuperTools.getInstance().getDownloadLibPath()+fileName;
		mSoPath = SuperTools.getInstance().getSystemPath();
	}
	
	@Override
	public void run() {
		
		if(mActivity != null && mOnMyCallBack != null){
			
			boolean ckResult = check();
			if(ckResult){
				startTimer();
				int downStatus = downloadFile(mSOUrl, mSoTempPath);
				
				// Posted even when the download failed, just before the extraction step is
				// skipped.
				mOnMyCallBack.onReceive("Extracting lib files...", 2, null);
				L.d("开始解压lib文件...");
				// The && short-circuits, so unzipFile runs only after a successful download.
				boolean unZipStatus = downStatus == DOWNLOAD_STATUS_SUCCESSFUL && unzipFile(mSoTempPath, mSoPath);
				if(unZipStatus){
					SuperTools.deleteFile(new File(mSoTempPath));
					// Written only after a successful extraction, so the stored library version
					// moves forward only once the new file is in place.
					SuperTools.getInstance().writeLocalFile("clientVersion_lib", mNewestVersion_lib+"");
					L.d("解压lib成功...");
				}else{
					L.d("解压lib失败...");
				}
			}
			mOnMyCallBack.onReceive("yes", 1, mJson);
			
			isEndTimer = true;
		}else{
			mOnMyCallBack.onReceive("error", 0, null);
		}
	}
	
	/**
	 * 检测数据
	*/
	private boolean check(){
		// A missing or non-boolean "needUpdate_lib" leaves this false, so nothing is downloaded.
		boolean needUpate = false;
		try {
			needUpate = mJson.getBoolean("needUpdate_lib");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return needUpate;
	}
	
	/**
	 * 下载文件
	*/
	private int downloadFile(String url,String name) {
		FileOutputStream fos = null;
		DefaultHttpClient httpClient = null;
		try {
			byte[] buffer = new byte[2 * 1024];
			InputStream is = null;
			
			int byteReaded = 0;// 每次读取字节数
			
			int curSize = 0;
	        
	        long fileSize = 0;
            int code = -1;

            HttpGet getMethod = new HttpGet(url);
		    httpClient = new DefaultHttpClient();
		    HttpResponse response = httpClient.execute(getMethod);// 执行GET方法
		    fileSize = response.getEntity().getContentLength();
		    code = response.getStatusLine().getStatusCode();
		    // Any status other than 200 is stored in mCode and returns DOWNLOAD_STATUS_NONE before
		    // a local file is touched.
		    if(code == HttpStatus.SC_OK){
		    	is = response.getEntity().getContent();

				File f = new File(name);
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
					int downProgress = (int)((float)curSize/(float)fileSize*100/2);
					
					if(isChange == true){
						  isChange = false;
						  lastSpeed = trunkSize/1024;
						  trunkSize = 0;
					}
					
					String progressString = "Updating the version:"+mNewestVersion_lib+" Downloaded  "+curSize/1024+" / "+fileSize/1024+"KB  Speed"+lastSpeed+"KB/s";
					
					mOnMyCallBack.onReceive(progressString, 2, null);
					
				} catch (IOException e) {
					new NetworkErrorException(e).printStackTrace();
					return DOWNLOAD_STATUS_FAILURE_NET;
				}
				if (byteReaded > 0)
					fos.write(buffer, 0, byteReaded);
				
				fos.flush();
				// A read result of -1 marks end of stream, and the file is closed before success
				// is returned.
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
			SuperTools.close(fos, httpClient);
        }
	}
	
	/**
	 * 解压缩zip文件中的第一个条目
	 * 
	 * @param zipFileName
	 *            源zip文件
	 * @param targetDir
	 *            目标文件路径
	 * */
	public static boolean unzipFile(String zipFileName, String targetDir) {
		// Only the first zip entry is read. Its name is appended to targetDir by plain string
		// concatenation, so targetDir needs its own trailing separator.
		ZipInputStream inZip = null;
		FileOutputStream out = null;
		try {
			// Zip的文件流
			String srcFileName = zipFileName;
			FileInputStream originalFile = new FileInputStream(srcFileName);

			inZip = new ZipInputStream(originalFile);
			ZipEntry zipEntry = inZip.getNextEntry();
			String targetFileName = targetDir + zipEntry.getName();
			// Rejects an entry whose canonical path falls outside targetDir, such as a name
			// beginning with "../".
			if (!isInsideFolder(targetDir, new File(targetFileName))) {
				inZip.close();
				return false;
			}
			
			//更名文件
			String TargetFileName_tp = targetDir + zipEntry.getName()+"_tp";
			File tpTargetFileName = new File(TargetFileName_tp);
			if(tpTargetFileName.exists()){
				tpTargetFileName.delete();
			}
			
			
			byte[] buffer = new byte[10 * 1024];

			try {
				// 抽象路径名，自动创建新的文件
				out = new FileOutputStream(TargetFileName_tp);// 输出流
				int len;
				while ((len = inZip.read(buffer)) != -1) {

					out.write(buffer, 0, len);
					out.flush();
				}
				out.close();
				
				File oldf = new File(TargetFileName_tp);
				File newf = new File(targetFileName);
				oldf.renameTo(newf);
				return true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			SuperTools.close(out, inZip);
		}
		// Reached after any caught exception, after a rejected entry path, or after the inner
		// FileNotFoundException.
		return false;
	}

	private static boolean isInsideFolder(String folderPrefix, File file) throws IOException {
		// Appending "x" and taking the parent yields the directory part of the prefix. For
		// example, "/data/lib/" gives "/data/lib", while "/data/lib" gives "/data".
		File parent = new File(folderPrefix + "x").getParentFile();
		// A null parent, which comes from a prefix with no directory part, falls back to the
		// canonical current directory.
		String base = (parent == null ? new File("") : parent).getCanonicalPath();
		// The trailing separator stops "/data/lib" from matching paths under "/data/library".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	private void startTimer(){
		// Sets isChange every 400 ms until run sets isEndTimer.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					while(true && !isEndTimer){
						isChange = true;
						Thread.sleep(400);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
