/*
 * Starts one HTTP download per package into a per-package folder on external storage, and reports
 * start, progress and outcome as DownloadInfo objects on the default EventBus. When a transfer
 * ends, the file is checked against the MD5 embedded in its name, and only then handed to the
 * application for install. startDownload builds an AjaxCallBack that shares this instance's
 * downloadInfos map: onStart records the package, and onSuccess or onFailure removes it again. A
 * 416 failure goes through the same check as a success. A failed check resets the status, posts it
 * and deletes the package folder so the next attempt starts clean.
 */
package com.evrirel.store.util;

import android.os.Environment;
import android.text.TextUtils;

import com.evrirel.store.MyApplication;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.AppStatus;
import com.evrirel.store.model.DownloadInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import org.greenrobot.eventbus.EventBus;

public class AppDownloadManager {
    private static AppDownloadManager instance;
	private Logger logger = Logger.getInstance();
	private String tag = "DownLoadManage";
	/**
	 * Keyed by package name and filled in onStart; while a package is present, startDownload
	 * ignores further requests for it, and removal in onSuccess or onFailure makes it startable
	 * again.
	 */
	private Map<String, DownloadInfo> downloadInfos = new HashMap<String, DownloadInfo>();
	private Map<String, HttpHandler<File>> downloadHandlers = new HashMap<String, HttpHandler<File>>();

    private AppDownloadManager(){
    }

    /**
     * Creates the single shared instance on first use; the method is synchronized, so callers
     * racing on the first call still receive the same object.
     */
    public static synchronized AppDownloadManager getInstance(){
        if(instance == null){
	        synchronized(AppDownloadManager.class){
		        if(instance == null){
			        instance = new AppDownloadManager();
		        }
	        }
        }
        return instance;
    }
    
    /**
     * A missing or zero-length file always resets. If the name carries a 32-character checksum, a
     * digest mismatch resets. If the name carries no checksum, the comparison is skipped and the
     * file goes straight to install.
     */
    private void checkDownloadedFile(DownloadInfo downloadInfo){
		File file = new File(downloadInfo.getFilePath());
		if(file.exists() && file.length() != 0){
			String md5 = FileUtils.getMd5FromFileName(downloadInfo.getFilePath());
			if(!TextUtils.isEmpty(md5)){
				//判断MD5码
				String newMd5 = FileUtils.getFileMd5(file);
				logger.info("md5="+md5+", newMd5="+newMd5);
				if(!newMd5.equals(md5)){
					resetDownloadInfo(downloadInfo);
					return;
				}
			}
			//MD5码校验通过,发送安装应用事件
			AppStatus appStatus = new AppStatus();
			appStatus.setName(downloadInfo.getName());
			appStatus.setPkgName(downloadInfo.getPkgName());
			appStatus.setInstallStatus(2);
			appStatus.setFilePath(downloadInfo.getFilePath());
			MyApplication.getInstance().installApp(appStatus);
			
		}else{
			logger.info("onEvent...downloadInfo file.length() == 0!");
			resetDownloadInfo(downloadInfo);
		}
    }
	
	/**
	 * Posts the zeroed state before deleting, so listeners learn of the reset even if deletion
	 * fails. The whole package directory is removed, not just the file, so no partial data remains
	 * for a resumed transfer.
	 */
	private void resetDownloadInfo(DownloadInfo downloadInfo){		
		downloadInfo.setDownloadStatus(0);
		downloadInfo.setProgress(0);
		downloadInfo.setInstallStatus(-1);
		EventBus.getDefault().post(downloadInfo);
		FileUtils.deleteRecursivelyByPath(getDownloadDir(downloadInfo.getPkgName()));
	}
	
    public String getDownloadDir(String packageName){
        // Builds <external storage>/download/app/<package>/ and creates it if absent; the result
        // of mkdirs is only logged, and the path is returned whether or not creation succeeded.
        String downDirPath = Environment.getExternalStorageDirectory() + "/download/app/" + packageName + File.separator;
        File downDir = new File(downDirPath);
        if (!downDir.exists()) {
            logger.debug("download create:" + downDir.mkdirs());
        }
        // The trailing separator lets callers append a file name directly, e.g. package "a.b"
        // gives ".../download/app/a.b/" and then ".../download/app/a.b/game_x.apk".
        return downDir.getAbsolutePath() + File.separator;
    }
	
	public void startDownload(final AppInfo appInfo){
	    if(appInfo == null) {
	      return;
	    }
		if(downloadInfos.containsKey(appInfo.getPkgname())){
			logger.debug("appInfo has in downLoading!!!!");	
			return;
		}
		String url = appInfo.getDownurl();
		String filename = url.substring(url.lastIndexOf("/")+1);
		String apkPath = getDownloadDir(appInfo.getPkgname());
		final String filePath = apkPath + filename;
		
		// Resuming is allowed only when the name carries a checksum that can later verify the
		// joined result; otherwise the folder is wiped so stale partial bytes can't be appended
		// to.
		boolean is_resume = true;
		String md5 = FileUtils.getMd5FromFileName(filePath);
		if(TextUtils.isEmpty(md5)){
			//文件名中没有md5校验码时不续传,先删除原目录
			is_resume = false;
			FileUtils.deleteRecursivelyByPath(apkPath);
		}
            // The directory may have just been deleted above, so it is recreated before the
            // download writes into it.
            File file = new File(apkPath);
            if (!file.exists()) {
                logger.debug("path create:" + file.mkdirs());
            }
		AjaxCallBack<File> callBack = new AjaxCallBack<File>() {
			
			@Override
			public void onSuccess(File t) {						
				logger.info(tag+" onSuccess...");		
				//将已下载完成的信息装载到对象
				DownloadInfo downloadInfo = new DownloadInfo();
				downloadInfo.setName(appInfo.getName());
				downloadInfo.setFilePath(filePath);
				downloadInfo.setPkgName(appInfo.getPkgname());
				downloadInfo.setDownloadStatus(1);
				downloadInfo.setVersioncode(appInfo.getVersioncode());
				downloadInfo.setUrl(appInfo.getDownurl());
				downloadInfo.setEssential(appInfo.getEssential());
				downloadInfo.setProgress(1.0f);
				downloadInfo.setInstallStatus(2);
				
				checkDownloadedFile(downloadInfo);
				
				downloadInfos.remove(appInfo.getPkgname());
				downloadHandlers.remove(appInfo.getPkgname());
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				logger.info(tag+" onFailure...errorNo="+errorNo+", strMsg="+strMsg);

				// A ranged resume request beyond the end of the data can mean the file is already
				// whole, so this case is verified like a success instead of being reported as a
				// failure.
				if(errorNo == 416) { //需要下载的内容超出范围，检测下文件是否下载完成
				  DownloadInfo downloadInfo = new DownloadInfo();
		          downloadInfo.setName(appInfo.getName());
		          downloadInfo.setFilePath(filePath);
		          downloadInfo.setPkgName(appInfo.getPkgname());
		          downloadInfo.setDownloadStatus(1);
		          downloadInfo.setVersioncode(appInfo.getVersioncode());
		          downloadInfo.setUrl(appInfo.getDownurl());
		          downloadInfo.setEssential(appInfo.getEssential());
		          downloadInfo.setProgress(1.0f);
		          downloadInfo.setInstallStatus(2);
		          
		          checkDownloadedFile(downloadInfo);
				} else {
              // Any other failure posts status 0 with zero progress but leaves the partial file in
              // place, so a later start with a checksummed name can resume from it.
              DownloadInfo downloadInfo = new DownloadInfo();
              downloadInfo.setName(appInfo.getName());
              downloadInfo.setFilePath(filePath);
              downloadInfo.setPkgName(appInfo.getPkgname());
              downloadInfo.setDownloadStatus(0);
              downloadInfo.setVersioncode(appInfo.getVersioncode());
              downloadInfo.setUrl(appInfo.getDownurl());
              downloadInfo.setEssential(appInfo.getEssential());
              downloadInfo.setProgress(0);
              downloadInfo.setInstallStatus(-1);
              EventBus.getDefault().post(downloadInfo);
				}

				// Done after either branch so the package is no longer blocked in startDownload.
				downloadInfos.remove(appInfo.getPkgname());
				downloadHandlers.remove(appInfo.getPkgname());
			}
			
			@Override
			public void onLoading(long count, long current) {
				logger.info(tag+" onLoading...current="+current+", count="+count);
				//将进度数据装载到对象
				DownloadInfo downloadInfo = new DownloadInfo();
				downloadInfo.setName(appInfo.getName());
				downloadInfo.setFilePath(filePath);
				downloadInfo.setPkgName(appInfo.getPkgname());
				downloadInfo.setDownloadStatus(2);
				downloadInfo.setVersioncode(appInfo.getVersioncode());
				downloadInfo.setUrl(appInfo.getDownurl());
				downloadInfo.setEssential(appInfo.getEssential());
				// Fraction of bytes received, e.g. current 512 of count 2048 gives 0.25; float
				// division means a count of 0 produces Infinity, or NaN when current is also 0,
				// rather than an exception.
				downloadInfo.setProgress((float)current/(float)count);
				
				EventBus.getDefault().post(downloadInfo);
			}
			
			@Override
			public void onStart() {
				logger.info(tag+" onStart...");
				//记录下载信息
				DownloadInfo downloadInfo = new DownloadInfo();
				downloadInfo.setName(appInfo.getName());
				downloadInfo.setFilePath(filePath);
				downloadInfo.setPkgName(appInfo.getPkgname());
				downloadInfo.setDownloadStatus(2);
				downloadInfo.setVersioncode(appInfo.getVersioncode());
				downloadInfo.setUrl(appInfo.getDownurl());
				downloadInfo.setEssential(appInfo.getEssential());
				
				// onStart posts no event; it only registers the package so duplicate starts are
				// refused from here on.
				downloadInfos.put(appInfo.getPkgname(), downloadInfo);
			}
			
		};
		
		FinalHttp fh = new FinalHttp();
		// The callbacks above run as the transfer proceeds, so everything they touch (map, file
		// path, appInfo) must stay valid after this method returns.
		fh.download(url, filePath, is_resume, callBack);
	}		
}
