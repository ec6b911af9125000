/*
 * Reads the state of one system DownloadManager entry by id through a cursor query. The cursor is
 * always closed in a finally block. Fixed sentinel values come back when no row matches.
 */
package com.evrirel.store.util;

import android.app.DownloadManager;
import android.database.Cursor;

public class DownloadStatusQuery {    
    private DownloadManager downloadManager;

    public DownloadStatusQuery(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }
    
    /**
     * 查询下载状态，返回某个下载项当前的状态，-1表示不存在该下载项,下载状态有5种<p>
     * DownloadManager.STATUS_FAILED,<br>
     * DownloadManager.STATUS_PAUSED,<br>
     * DownloadManager.STATUS_PENDING,<br>
     * DownloadManager.STATUS_RUNNING,<br>
     * DownloadManager.STATUS_SUCCESSFUL <br>
     *
     * @param downloadId 下载项ID
     * @return 下载项当前的状态
     */
    public int queryStatus(long downloadId){
        return queryColumn(downloadId, DownloadManager.COLUMN_STATUS);
    }
    
    /**
     * 
     * 查询下载项某一列的内容，注意传入的列名是在DownloadManager类中定义的常量，比如:
     * DownloadManager.COLUMN_STATUS,DownloadManager.COLUMN_TITLE等。
     *  
     *
     * @param downloadId 下载项ID
     * @param columnName Downloads提供的列名
     * @return 下载项对应列的内容
     */
    private int queryColumn(long downloadId, String columnName){
        // Stays -1 when the query returns no cursor or no row, which is how callers tell a missing
        // entry from a real status.
        int result = -1;        
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if(cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is read; filtering by a single id makes it the only
                // one.
                result = cursor.getInt(cursor.getColumnIndex(columnName));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }       
        return result;  
    }
    
    /**
     * 查询下载进度
     *
     * @param downloadId 下载项ID
     * @return 包含下载进度信息的整型数组,第1个元素为：已下载字节数<br>
     *  第2个元素为：总字节数<br>
     *  第3个元素为：dm当前对下载项的状态
     */
    public int[] queryProgress(long downloadId){
        // Defaults mean "unknown": -1 bytes for both sizes and 0 for status, which is not one of
        // DownloadManager's status constants.
        int[] progress = {-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if(cursor != null && cursor.moveToFirst()) {
                // Bytes and total use getColumnIndexOrThrow, so a missing column raises an
                // exception, while status uses getColumnIndex.
                progress[0] = cursor.getInt(cursor
                        .getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                progress[1] = cursor.getInt(cursor
                        .getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                progress[2] = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return progress;
    }   
}
