/*
 * Brings the game's resource files up to date by fetching only the files whose MD5 differs from
 * the local manifest. The run thread reads the local manifest (the downloaded copy if present,
 * else the bundled asset) and downloads the server manifest to a temporary file. It then compares
 * MD5s per name and downloads each changed file as a .zip. Each zip is queued on a synchronized
 * list that a separate unzip thread drains, so extraction overlaps downloading. run waits for that
 * thread to clear its running flag, then reports progress through the callback with code 2 and
 * success with code 1. The temporary manifest and the new version number replace the local ones
 * only when no download failed.
 */
package proj.unions.resource;

import android.accounts.NetworkErrorException;
import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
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

/*
 * 下载游戏资源
 * 增量更新（只下载差异的文件）
1.读取本地md5文件或者assets的md5文件
2.下载md5文件
3.比较两个md5文件
4.下载并解压有差异的文件
5.用下载的md5文件覆盖本地的versions.txt
*/
public class DownloadGameRes implements Runnable,RMConstDefine{
	private Activity mActivity										= null;//父Activity
	private OnMyCallBack mOnMyCallBack								= null;//父类传过来的回调对象
	private String mCDNUrl											= null;//Json中的CDNUrl
	private String mSOUrl											= null;
	private String MD5FileUrl										= null;//md5文件
	/**
	 * Read from "newestVersion_res"; shown in progress text and saved as "clientVersion_res" by
	 * coverVersion.
	 */
	private int mNewestVersion_res									= -1;  //更新文件版本
	/**
	 * When isChange is set, downloadFile turns the bytes counted in trunkSize into lastSpeed in
	 * kilobytes and restarts the count.
	 */
	private long lastSpeed 											= 0;   //下载速度
	private long trunkSize											= 0;   //本时段已下载的字节数
	private boolean isChange										= false;//是否需要刷新下载速度
	private boolean isEndTimer										= false;//是否结束计时
	
	private static final String Versions 							= "versions.txt";//本地文件
	private static final String Versions_tp 							= "versions_tp.txt";//临时文件
	private static final int DOWNLOAD_STATUS_NONE 					= 0;//不成功
	private static final int DOWNLOAD_STATUS_SUCCESSFUL 			= 1;//成功
	private static final int DOWNLOAD_STATUS_FAILURE_IO 			= -1;//IO异常
	private static final int DOWNLOAD_STATUS_FAILURE_NET 			= -2;//网络异常
	/**
	 * Holds the last non-200 HTTP status seen by downloadFile; logged when the manifest download
	 * fails.
	 */
	private int mCode												= -1;//网络请求返回的错误码
	/**
	 * mCountFile and mNeedDownloadCount appear together in progress text as
	 * "(mCountFile/mNeedDownloadCount)".
	 */
	private int mNeedDownloadCount									= -1;//需要下载文件总数
	private int mCountFile											= -1;//当前下载到第几个文件
	
	private JSONObject mJson										= null;//Json数据
	
	/**
	 * Static, so every instance shares these lists; clearAll empties them in the constructor and
	 * at each exit of run.
	 */
	private static List<FileData> mLocalFileList 					= new ArrayList<FileData>();//当前本地文件列表 
	private static List<FileData> mNetworkFileList 					= new ArrayList<FileData>();//当前网络文件列表

	/**
	 * Synchronized because the run thread adds to it while the unzip thread removes from it.
	 */
	private static List<FileData> mLocalZIPFileList					= Collections.synchronizedList(new ArrayList<FileData>());//等待解压文件列表 
	/**
	 * Volatile because both flags are written on one thread and polled on another. Setting
	 * isEndZIP_Thread tells the unzip thread to stop once the queue is empty, and
	 * isZIP_ThreadStatus stays true while run must keep waiting.
	 */
	private volatile boolean isEndZIP_Thread									= true;//是否结束下载线程
	private volatile boolean isZIP_ThreadStatus								= false;//ZIP线程是否在运行
	private boolean isDownloadFailed								= false;//是否有文件下载失败
	
	/**
	 * 更新资源文件
	 */
	public DownloadGameRes(Activity mActivity,OnMyCallBack mOnMyCallBack,JSONObject mJson) {
		this.mActivity = mActivity;
		this.mOnMyCallBack = mOnMyCallBack;
		this.mJson = mJson;
		try {
			// If a key is missing, the rest of this block is skipped and the later fields keep
			// null. Example: cdnUrl "X/" gives mCDNUrl "X/zip_pkm/" and MD5FileUrl
			// "X/zip_pkm/versions.txt".
			mNewestVersion_res = mJson.getInt("newestVersion_res");
			mCDNUrl = mJson.getString("cdnUrl") + "zip_pkm/";
			mSOUrl = mJson.getString("soUrl");
			MD5FileUrl = mCDNUrl + Versions;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		lastSpeed = 0;
		trunkSize = 0;		
		isChange = false;
		isEndTimer = false;
		isEndZIP_Thread = false;
		// Set before the unzip thread exists so run's wait loop cannot pass too early; when no
		// update is needed it is false and the wait is skipped.
		isZIP_ThreadStatus = check();//只有需要更新资源时才启动解压线程
		
		clearAll();
	}

	private void clearAll(){
		mLocalFileList.clear();
		mNetworkFileList.clear();
		//等待解压的文件列表
		mLocalZIPFileList.clear();
	}
	
	@Override
	public void run() {
		if(mActivity == null || mOnMyCallBack == null){
			mOnMyCallBack.onReceive("error", DOWNLOAD_STATUS_NONE, null);
			return;
		}
		
		// The unzip thread starts before any download so zips are extracted as soon as they are
		// queued.
		if(check()){
			beginUnZipAllFile();
			CheckFileList();
			if(!beginDownloadAllFile()){
				//失败
				isEndTimer = true;
				isEndZIP_Thread = true;
				isZIP_ThreadStatus = false;
				clearAll();
				return;
			}
			// With a failure the old manifest is kept, so the failed files still mismatch and are
			// fetched again on the next run.
			if(!isDownloadFailed)
				coverVersion();//覆盖（有下载失败时保留旧版本和列表，下次再下载）
		}

		//等待解压线程结束
		while(isZIP_ThreadStatus){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		mOnMyCallBack.onReceive("Finish downloading the resources...", 2, null);
		
		isEndTimer = true;
		isEndZIP_Thread = true;
		isZIP_ThreadStatus = false;
		clearAll();
		mOnMyCallBack.onReceive("yes", DOWNLOAD_STATUS_SUCCESSFUL, null);
	}
	
	/**
	 * 检查是否需要更新
	 */
	private boolean check(){
		boolean isUpdate = false;//是否需要更新
		try {
			// A missing or non-boolean key leaves isUpdate false, so nothing is downloaded.
			isUpdate = mJson.getBoolean("needUpdate_res");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return isUpdate;
	}
	
	/**
	 * 文件信息
	 */
	public class FileData{
		/**
		 * name starts with one separator character that is dropped when building the CDN path;
		 * fullName, zipName and extensions are filled only for files that get downloaded.
		 */
		String name;		//1.文件名
		String md5;			//2.MD5签名
		String fullName;	//3.完整名字
		String zipName;		//3.ZIP文件名
		String extensions;	//3.拓展包名名字
		boolean isNeedDownload;//是否需要下载
	}
	
	/**
	 * 检查本地文件
	 * 比较本地的与网络的是否一样
	 */
	private void CheckFileList() {
		InputStream localInput = null;
		InputStream tpInput = null;
		String SDCard_FileName = SuperTools.getInstance().getDownloadResPath() + Versions;//本地
		String SDCard_FileName_tp = SuperTools.getInstance().getDownloadResPath() + Versions_tp;//临时
		
		// No downloaded manifest yet means the bundled assets copy is the baseline.
		if(!isExistFile(SDCard_FileName)){
			try {
				localInput = mActivity.getAssets().open(Versions);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			File localFile = new File(SDCard_FileName);
			try {
				localInput = new FileInputStream(localFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		//2.下载md5文件
		int flag = downloadFile(MD5FileUrl, SDCard_FileName_tp);
		if(flag == DOWNLOAD_STATUS_SUCCESSFUL){//成功
			
			File tpFile = new File(SDCard_FileName_tp);
			try {
				tpInput = new FileInputStream(tpFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			String localContent = null;
			String networkContent = null;
			try {
				// Both manifests are read fully into strings with the platform default charset.
				ByteArrayOutputStream localBos = new ByteArrayOutputStream();
				int l;
				byte[] buf = new byte[1024];
				while ((l = localInput.read(buf)) != -1) {   
					localBos.write(buf, 0, l);
				}
				localContent = localBos.toString();
				
				ByteArrayOutputStream networkBos = new ByteArrayOutputStream();
                l = 0;
                buf = new byte[1024];
				while ((l = tpInput.read(buf)) != -1) {   
					networkBos.write(buf, 0, l);
				}
				networkContent = networkBos.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			//形成文件列表的map
			Map<String, String> localFileMap = new HashMap<String, String>();
			// Each line is "name,md5"; local lines are taken as having both parts, while network
			// lines with fewer than two are skipped.
			String[] localFileListPart = localContent.split("\n");
			for(int i = 0;i < localFileListPart.length;i++){
				String[] parts = localFileListPart[i].split(",");//逗号分隔
				FileData item = new FileData();
				
				item.name = parts[0];
				item.md5 = parts[1];
				item.isNeedDownload = false;
					
				localFileMap.put(item.name, item.md5);
			}
			
			mOnMyCallBack.onReceive(" Verifying the resources...", 2, null);
			
			//形成列表，遍历匹配
			mNeedDownloadCount = 0;
			String[] networkFileListPart = networkContent.split("\n");
			for(int i = 0;i < networkFileListPart.length;i++){
				String[] parts = networkFileListPart[i].split(",");//逗号分隔
				if(parts.length >= 2){
					FileData item = new FileData();
					
					item.name = parts[0];
					item.md5 = parts[1];
					
					//查找map中的信息
					String value = localFileMap.get(item.name);
					// A name missing from the local map gives null, which never equals the MD5, so
					// new files are downloaded. Example: local "a,111" and network "a,222" or
					// "b,333" both mark the entry for download.
					if(item.md5.equals(value)){//比较两个MD5值是否一样，不一样给为true
						item.isNeedDownload = false;
					}else{
						item.isNeedDownload = true;
						mNeedDownloadCount++;
					}
					mNetworkFileList.add(item);
				}
			}
		}else{
			// Leaves mNetworkFileList empty, so nothing is downloaded, and blocks coverVersion.
			isDownloadFailed = true;
			L.d("下载异常，请联系管理员! Error:" + mCode);
		}
		// Runs on both branches so whichever streams were opened are closed.
		SuperTools.close(localInput, tpInput);
	}
	
	/**
	 * 下载所有需要更新的文件，并交给解压线程
	 */
	private boolean beginDownloadAllFile(){
		mCountFile = 0;
		String localPath = SuperTools.getInstance().getAPKPath();
		// Drops the trailing separator of the APK path because each name already begins with one.
		// Example: "/d/" and name "/res/a.png" give "/d/res/a.png", while the CDN path is mCDNUrl
		// + "res/a.png" and the zip URL adds ".zip".
		localPath = localPath.substring(0, localPath.length()-1);
		//开始遍历文件列表
		int size = mNetworkFileList.size();
		for(int i = 0;i < size;i++){
			FileData item = mNetworkFileList.get(i);
			if(item.isNeedDownload){//需要下载
				
				String fileResNetPath = mCDNUrl+item.name.substring(1, item.name.length());//网络相对路径
				fileResNetPath = fileResNetPath.replace("\\", "/");
				
				String fileResLocalPath = localPath+item.name;//本地完整路径
				fileResLocalPath = fileResLocalPath.replace("\\", "/");

				String full_zipName = fileResNetPath + ".zip";
				
				// Counted before the containment check, so skipped entries still advance the
				// progress count.
				mCountFile++;
					// Rejects names such as "/../x" whose resolved path falls outside the APK
					// path.
					if(!isInsideFolder(localPath, fileResLocalPath)){
						L.d("文件:"+item.name + "下载不成功...");
						item.isNeedDownload = false;
						continue;
					}
					item.fullName = fileResLocalPath;
					item.zipName = fileResLocalPath+".zip";
					item.extensions = "";
					// The zip is written next to its target file, and unzipFile later extracts
					// into that file's directory.
					int flag = downloadFile(full_zipName, item.zipName);
					if(flag == DOWNLOAD_STATUS_SUCCESSFUL){//成功
						mLocalZIPFileList.add(item);
					}else{
						isDownloadFailed = true;
						L.d("文件:"+item.name + "下载不成功...");
					}
					// Cleared whatever the outcome; a failure is recorded only through
					// isDownloadFailed.
					item.isNeedDownload = false;//不要了...
			}
		}
		
		// Tells the unzip thread that no more items will be queued; it still drains what is left.
		isEndZIP_Thread = true;
		return true;
	}

	/**
	 * 解压所有文件
	 */
	private void beginUnZipAllFile(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Keeps looping while downloads may still queue items or items remain, so zips
				// added just before the end flag are still extracted.
				while(!isEndZIP_Thread || !mLocalZIPFileList.isEmpty()){
					if(!mLocalZIPFileList.isEmpty())
					{
						// Only this thread removes items, so the head read here is the one removed
						// next.
						FileData data = mLocalZIPFileList.get(0);
						mLocalZIPFileList.remove(0);
						if(data != null){
							String[] str = data.fullName.split("/");
							if(str.length >= 1){
								// Strips the last path segment to get the target directory with
								// its trailing slash. Example: "/d/res/a.png" gives "/d/res/".
								String emptyPath = data.fullName.replace(str[str.length-1], "");
								boolean flag = unzipFile(data.zipName,emptyPath);
								if(flag){
									L.d("文件:" + data.name + "解压成功...");
								}else{
									L.d("文件:" + data.name + "解压不成功...");
								}
								// The zip is deleted whether or not extraction worked.
								SuperTools.getInstance().deleteFile(data.zipName);
							}
						}
					}
				}
				// Releases run's wait loop.
				isZIP_ThreadStatus = false;
			}
		}).start();
	}
	
	/**
	 * 保存新版本号，并用临时md5文件覆盖本地md5文件
	 */
	private void coverVersion(){
		// The version number is saved first, then the temporary manifest becomes versions.txt.
		SuperTools.getInstance().writeLocalFile("clientVersion_res", "" + mNewestVersion_res);
		String SDCard_FileName_tp = SuperTools.getInstance().getDownloadResPath() + Versions_tp;//临时
		String SDCard_FileName = SuperTools.getInstance().getDownloadResPath() + Versions;//目标
		
		// The old manifest is deleted first because File.renameTo onto an existing file depends on
		// the platform.
		SuperTools.deleteFile(new File(SDCard_FileName));
		File oldf = new File(SDCard_FileName_tp); 
		File newf = new File(SDCard_FileName); 
		oldf.renameTo(newf); //重命名 	
	}

	/**
	 * 下载文件并保存
	 */
	private int downloadFile(String url, String filePath){
		byte[] buf;
		int numread;
		long fileSize = 0;//总文件大小
		int curSize = 0;//本次下载多少字节
		DefaultHttpClient httpClient = null;
		FileOutputStream out = null;
		try {  
			buf = new byte[2048];
			HttpGet httpGet = new HttpGet(url);
			//新建HttpClient
			httpClient = new DefaultHttpClient();
			//获取
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity entity = httpResponse.getEntity();
			// May be -1 when the server sends no length.
			fileSize = entity.getContentLength();//总文件大小
			numread = 0;
			//获取回复状态码
			int code=httpResponse.getStatusLine().getStatusCode();
			// On a non-200 status no local file is created and the status is kept in mCode.
			if(code != HttpStatus.SC_OK){
				mCode = code;
				return DOWNLOAD_STATUS_NONE;
			}
			InputStream input = entity.getContent();		
			
			//创建本地文件
			File filenew = new File(filePath);
			// Any old copy is replaced, and missing parent directories are created first.
			if (filenew.exists()) {
				filenew.delete();
			}
			if(!filenew.getParentFile().exists())
			{
				filenew.getParentFile().mkdirs();
			}	
			filenew.createNewFile();	
			out = new FileOutputStream(filenew);
			
			while (true){ 
				try {
					// Every read, including the final one that returns -1, updates the counters
					// and sends a code 2 progress message.
					numread = input.read(buf);
					curSize += numread;
					trunkSize += numread;
					int percentage = (int)((float)curSize / fileSize * 100.0f / 2.0f);
					if(isChange){
						isChange = false;
						lastSpeed = trunkSize / 1024;
						trunkSize = 0;
					}
					
					String curName = filePath.substring(filePath.lastIndexOf("/") + 1);
					String content = "Updating resource files:" + mNewestVersion_res + " Files:" + curName + " (" + mCountFile + "/" + mNeedDownloadCount + ")";
					mOnMyCallBack.onReceive(content, 2, null);
				} catch (IOException e) {
					//读取失败：打印异常，结束下载
					try {
						throw new NetworkErrorException(e);
					} catch (NetworkErrorException e1) {
						e1.printStackTrace();
					}
					return DOWNLOAD_STATUS_FAILURE_NET;
				}
				if(numread > 0){
				    out.write(buf,0,numread);
				}
				out.flush();
				
				// read returns -1 only at end of stream, which ends the loop with the file fully
				// written.
				if (numread == -1) {
					out.close();
					break;
				}
			}
		} catch (ClientProtocolException e) {
			L.d( "download:" + e.getMessage() );
			return DOWNLOAD_STATUS_FAILURE_NET;
		} catch (IOException e) {
			L.d( "download:" + e.getMessage() );
			return DOWNLOAD_STATUS_FAILURE_IO;
		} finally {
			SuperTools.close(out, httpClient);
		}
		
		return DOWNLOAD_STATUS_SUCCESSFUL;
	}
	
	/**
	 * 解压
	 * @param zipFileName ZIP文件的对应路径
	 * @param targetDir 解压缩路径文件夹
	 */
	public static boolean unzipFile(String zipFileName, String targetDir) {
		ZipInputStream inZip = null;
		FileOutputStream out = null;
		try {
			String srcFileName = zipFileName;
			FileInputStream in = new FileInputStream(srcFileName);
			try {
				String targetFileName;
				inZip = new ZipInputStream(in);
				ZipEntry zipEntry = inZip.getNextEntry();
				// The separator is appended so a sibling such as "/d/resX" does not pass as inside
				// "/d/res".
				String canonicalRoot = new File(targetDir).getCanonicalPath() + File.separator;

				while(zipEntry != null){
					// targetDir is expected to end with a separator, as the directory built by the
					// unzip thread does.
					targetFileName = targetDir + zipEntry.getName();
					// Each entry is written to a "_tp" file and renamed only after it is complete,
					// so the old target is replaced only by a complete copy.
					String targetTpFileName = targetDir + zipEntry.getName() + "_tp";

					//跳过解压到目标文件夹之外的条目
					if(!new File(targetFileName).getCanonicalPath().startsWith(canonicalRoot)){
						zipEntry = inZip.getNextEntry();
						continue;
					}

					File file; 
					file = new File(targetTpFileName);
					if(file.exists()){
						file.delete();
					}

					byte[] buffer = new byte[1024 * 10];
					try {
						out = new FileOutputStream(targetTpFileName);
						int len;
						// ZipInputStream.read returns -1 at the end of the current entry, not of
						// the whole archive.
						while ((len = inZip.read(buffer)) != -1) {
							out.write(buffer, 0, len);
							out.flush();
						}
						out.close();
						//修改
						File oldf; 
						File newf;
						oldf = new File(targetTpFileName); 
						newf = new File(targetFileName);
						if( newf.exists()){  
						    newf.delete();  
						}
						oldf.renameTo(newf);//必须在文件流关闭的情况下进行
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					zipEntry = inZip.getNextEntry();
				}
				// Reached after every entry is handled; failing to open or read the archive
				// returns false instead.
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			SuperTools.close(out, inZip);
		}
		return false;
	}
	

	private static boolean isInsideFolder(String base, String path){
		try {
			String root = new File(base).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Adds a separator unless one is already there, so "/a/bc" is not counted as inside
			// "/a/b".
			return target.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean isExistFile(String name){
		boolean isExist = false;
		File f=new File(name);
        if  (f.exists()){
            isExist = true;
        }
        return isExist;
	}
}
