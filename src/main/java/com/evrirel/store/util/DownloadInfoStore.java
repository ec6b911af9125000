/*
 * Holds one process-wide list of DownloadInfo. The list is created when getInstance first loads
 * the holder class. Callers receive the live list itself and add to or remove from it directly, as
 * AppDownloader does.
 */
package com.evrirel.store.util;

import com.evrirel.store.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadInfoStore {
	//构造函数私有化
	private DownloadInfoStore() { }	
	/**
	* 获得类实例唯一的方法
	*/
	public static DownloadInfoStore getInstance() {
		return SingletonHolder.instance;
	}
	//使用内部类持有的方式来实现延迟加载和线程安全
	private static class SingletonHolder {
		private static final DownloadInfoStore instance = new DownloadInfoStore();
	}

	//成员变量
	private List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();
	/**
	* 获取应用的下载信息集合
	*/
	public List<DownloadInfo> getDownloadInfos() {
		return downloadInfos;
	}
	
	
}
