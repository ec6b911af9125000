/*
 * Helpers that turn bytes into lower-case hex, delete a directory tree, compute a file's MD5, and
 * extract the checksum embedded in a file name of the form name_<checksum>.ext. The downloaders
 * compare the last two to verify a finished download.
 */
package com.evrirel.store.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class FileUtils {
	
	public static String toHexString(byte[] b){
		StringBuilder sb = new StringBuilder("");
		// Null or empty input returns null rather than an empty string.
		if(b == null || b.length <= 0){
			return null;
		}
		
		for(int i=0; i<b.length; i++){
			// Masking makes the byte unsigned and single digits get a leading zero, e.g. 0x0A
			// gives "0a" and -1 gives "ff", so every byte yields exactly two characters.
			int v = b[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if(hv.length() < 2){
				sb.append(0);
			}
			sb.append(hv);
		}
		return sb.toString();
	}
	
	public static void deleteRecursively(File dir) {
		if (dir != null && dir.exists() && dir.isDirectory()) {
			// Files are deleted and subdirectories recursed into before the directory itself,
			// since a non-empty directory can't be removed; individual delete failures are
			// ignored.
			for (File file : dir.listFiles()) {
				if (file.isFile()) {
					file.delete();
				}else if (file.isDirectory()) {
					deleteRecursively(file);
				}
			}
			dir.delete();
		}
	}
	
	public static void deleteRecursivelyByPath(String dirPath) {
		deleteRecursively(new File(dirPath));
	}
	
	public static String getFileMd5(File file){
		if(!file.isFile()){
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try{
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			// Streams the file in 1 KB chunks so large packages are hashed without being loaded
			// into memory.
			while((len=in.read(buffer, 0, 1024))!=-1){
				digest.update(buffer,0,len);
			}
			in.close();
		}catch(Exception e){
			e.printStackTrace();
			if(in != null){
				try{
					in.close();
				}catch(Exception ignored){
				}
			}
			// Null here, or for a path that isn't a regular file, means "no digest"; callers must
			// handle it.
			return null;
		}
		String md5Str = toHexString(digest.digest());
		return md5Str.toLowerCase();
	}
	/**
	 * 从文件名中获取md5校验码
	 * @param fileName 文件路径及文件名,如test_xxxx.apk
	 * @return 返回小写的md5校验码
	 */
    public static String getMd5FromFileName(String fileName){
    	//fileName的格式为: xxxx_md5.apk
    	//判断是否符合格式
    	if(!fileName.contains("_")){
    		return "";
    	}

    	// The checksum is taken after the last underscore and up to the next dot, e.g.
    	// "/sd/app_v2_<32 chars>.apk" gives the 32 characters, while "/sd/my_dir/app.apk" gives
    	// "dir/app", which fails the length test.
    	int start_index = fileName.lastIndexOf("_")+1;
    	String tempName = fileName.substring(start_index);
    		
    	int end_index = tempName.indexOf(".");
    	if(end_index < 0){
    		return "";
    	}
    	String md5 = tempName.substring(0,end_index);

        // Anything other than exactly 32 characters yields "", as does a name with no underscore
        // or no dot after it.
        return md5.length() == 32? md5.toLowerCase():"";
    }
}
