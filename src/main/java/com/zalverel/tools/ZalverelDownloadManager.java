/*
 * Downloads files by URL through the system DownloadManager into the current activity's
 * app-specific Downloads folder, and shows a toast when a download succeeds or fails. A lazily
 * created shared instance holds the service and a completion receiver registered on the
 * application context. downloadImage starts both on first use, and releaseDownloadManager
 * unregisters the receiver so a later download starts them again. setCurrentActivity must be
 * called before downloading, because the destination folder and the toasts use that activity.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.zalverel.application.BaseApplication;
import com.vrfitness.android.R;

public class ZalverelDownloadManager {

	DownloadManager downloadManager;
	static ZalverelDownloadManager g_instance = null;
	/**
	 * Used both as the context for the destination folder and for the toasts shown when a download
	 * finishes.
	 */
	Activity mCurrentActivity;

	public static ZalverelDownloadManager getDownloadManager() {
		if(g_instance == null)
			g_instance = new ZalverelDownloadManager();

		return g_instance;
	}
	
	public ZalverelDownloadManager() {
		
	}

	public void startDownloadManager() {
		downloadManager = (DownloadManager) BaseApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		BaseApplication.getContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public void releaseDownloadManager() {
		// A null manager means the receiver was never registered or was already unregistered, so
		// unregistering is skipped.
		if (downloadManager != null) {
			BaseApplication.getContext().unregisterReceiver(downloadReceiver);
			downloadManager = null;
		}
	}
	
	public void downloadImage(String url) {
		if (downloadManager == null) {
			startDownloadManager();
		}
		
		Uri image_uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(image_uri);
		request.allowScanningByMediaScanner();
		// The file is named after the last URL path segment, so a path ending in /img/photo.jpg is
		// saved as photo.jpg.
		request.setDestinationInExternalFilesDir(mCurrentActivity, Environment.DIRECTORY_DOWNLOADS, image_uri.getLastPathSegment());
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		downloadManager.enqueue(request);
	}
	
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        DownloadManager.Query query = new DownloadManager.Query();
	        // Looks up the finished download by the id in the broadcast, defaulting to 0 when the
	        // extra is absent.
	        query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
	        Cursor cursor = downloadManager.query(query);
	        
	        // it shouldn't be empty, but just in case   
	        if (cursor.moveToFirst()) {
	           int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
	           // Only the successful and failed statuses show a toast; any other status leaves the
	           // user without one.
	           if (status == DownloadManager.STATUS_SUCCESSFUL) {
	        	   Toast toast = Toast.makeText(mCurrentActivity, mCurrentActivity.getString(R.string.downloaded_simple), Toast.LENGTH_LONG);
	        	   toast.show();
	           } else if (status == DownloadManager.STATUS_FAILED) {
	        	   Toast toast = Toast.makeText(mCurrentActivity, mCurrentActivity.getString(R.string.not_downloaded), Toast.LENGTH_LONG);
	        	   toast.show();
	           }
	        }
	        cursor.close();
	    }
	};
	
	public void setCurrentActivity(Activity currentActivity) {
		mCurrentActivity = currentActivity;
	}
}
