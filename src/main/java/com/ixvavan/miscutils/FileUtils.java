/*
 * Picks a directory for application data, preferring the app's external files directory when
 * external storage is mounted and otherwise the device data directory. One shared instance keeps
 * the context passed to the first getInstance call, and getDataDir uses it.
 */
package com.ixvavan.miscutils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileUtils {
	private final String TAG = "FileUtils";
	private Context mContext = null;
	private static FileUtils instance = null;
	
	public FileUtils(Context context) {
		mContext = context;
	}
	
	public static FileUtils getInstance(Context context)
    {
		if (instance == null)
			instance = new FileUtils(context);
		return instance;
    }
	
	public String getSDPath() { 
        File sdDir = null; 
        String sdCardStatus = Environment.getExternalStorageState(); 
        Log.v(TAG, "sd card status : " + sdCardStatus);
        boolean sdCardExist = sdCardStatus.equals(Environment.MEDIA_MOUNTED);   //start to check sdcard info
        if(sdCardExist)   
        {                               
            sdDir = Environment.getExternalStorageDirectory();   //get sd card dir
        }
        // Returns an empty string rather than null when storage is not mounted, which getDataDir
        // compares against.
        return sdDir != null ? sdDir.toString() : "";
    }
	
	/**
	 * Falls back to Environment.getDataDirectory when storage is unmounted, when the external
	 * files directory is null or can't be created, or when any exception occurs.
	 */
	public String getDataDir() {
		String data_dir = "";
		try {
			if (!getSDPath().equals(""))	{
				File sd_dir = mContext.getExternalFilesDir("");
				if (sd_dir != null) {
					if (!sd_dir.exists())		{
					    if (!sd_dir.mkdirs())		{
							sd_dir = Environment.getDataDirectory();
							data_dir = sd_dir.getAbsolutePath();
					    }	else {
					    	data_dir = sd_dir.getAbsolutePath();
					    }
					}	else {
						data_dir = sd_dir.getAbsolutePath();
					}	
				}	else {
					sd_dir = Environment.getDataDirectory();
					data_dir = sd_dir.getAbsolutePath();
				}	
			}	else {
				File sd_dir = Environment.getDataDirectory();
				data_dir = sd_dir.getAbsolutePath();
			}	
		}	catch (Exception e) {
			e.printStackTrace();
			File sd_dir = Environment.getDataDirectory();
			data_dir = sd_dir.getAbsolutePath();
		}	
		return data_dir;
	}
}
