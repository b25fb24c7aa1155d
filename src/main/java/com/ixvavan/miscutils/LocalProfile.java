/*
 * Keeps a small app profile (receiver name and number, a notifier version and a download path) in
 * memory and mirrors it to a private JSON file named config.txt. getInstance lazily creates one
 * shared object, and initLocalProf sets the data directory and loads any saved values from the
 * file. Each setter changes its fields and then rewrites the whole file with all four keys taken
 * from the current fields. If the file is missing or unreadable, the fields keep their earlier
 * values.
 */
package com.ixvavan.miscutils;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class LocalProfile {
    private final String CUR_VERSION = "0.1.0815";
    private final String LOCAL_PROFILE = "config.txt";
	private final String TAG = "LocalProfile";
	private final String CONFIG_RNAME = "RName";
	private final String CONFIG_RNUMBER = "RNumber";
	private final String CONFIG_NVER = "NOTIFVER";
	private final String CONFIG_DMPATH = "DmPath";
    
	/**
	 * Holds the object that getInstance hands out, so the Context given on the first call is the
	 * one every later caller shares.
	 */
	public static LocalProfile instance = null;
	
	private Context mContext = null;
	private String mLocalDir = "";
	private String mDataDir = "";
	private String mRname = "";
	private String mRnumber = "";
	private String mNotivVer = "";
	private String mDmPath = "";
	private FileUtils mFileUtils = null;

	public LocalProfile(Context c) {
		mContext = c;
		// This is the app's private files directory, the same place openFileOutput and
		// openFileInput use for config.txt.
		mLocalDir = mContext.getFilesDir().getPath();
		mDataDir = "";
		mFileUtils = FileUtils.getInstance(c);
		mRname = "";
		mRnumber = "";
		mNotivVer = "";
		mDmPath = "";
	}
	
	public static LocalProfile getInstance(Context c) {
		if(instance == null) {
			instance = new LocalProfile(c);
		}
		return instance;
	}
	
	public void initLocalProf() {
		// A trailing slash is appended so callers can join file names directly; getDataDir returns
		// an empty string until this runs.
		mDataDir = mFileUtils.getDataDir() + "/";
        Log.v(TAG, "data path : " + mDataDir);
		Log.v(TAG, "local path : " + mLocalDir);
		
		String str = readProfileFromDisk();

		// An empty string means there was no file or it could not be read, so nothing is parsed
		// and the fields stay unchanged.
		if(str.length()>0) {
			JSONObject json;
			try {
				json = new JSONObject(str);
				// Each key has its own try block, because getString throws when a key is absent; a
				// missing key then leaves only that field as it was while the others still load.
				try {
			        mRname = json.getString(CONFIG_RNAME);
			        Log.v(TAG, "receiver name : " + mRname);
			    } catch (Exception e) {
			        Log.e(TAG, "IOException Happen in initLocalProf with Receiver Name");
			        e.printStackTrace();
			    }
				
				try {
				    mRnumber = json.getString(CONFIG_RNUMBER);
				    Log.v(TAG, "receiver number : " + mRnumber);
				} catch (Exception e) {
				    Log.e(TAG, "IOException Happen in initLocalProf with Receiver Number");
				    e.printStackTrace();
				}
				
				
				try {
				    mNotivVer = json.getString(CONFIG_NVER);
				    Log.v(TAG, "notifier version : " + mNotivVer);
				} catch (Exception e) {
				    Log.e(TAG, "IOException Happen in initLocalProf with Notifier version");
				    e.printStackTrace();
				}

				try {
				    mDmPath = json.getString(CONFIG_DMPATH);
				    Log.v(TAG, "Dm Path : " + mDmPath);
				} catch (Exception e) {
				    Log.e(TAG, "IOException Happen in initLocalProf with Notifier version");
				    e.printStackTrace();
				}
			} catch (Exception e) {
				Log.e(TAG, "IOException Happen in initLocalProf");
				e.printStackTrace();
			}
		}
	}
	
	public String getLocalVersion() {
		return CUR_VERSION;
	}

	public String getLocalDir() {
		return mLocalDir;
	}

	public String getDataDir() {
		return mDataDir;
	}
	
	/**
	 * Both fields are set before the single flush, so the file never holds a new name with an old
	 * number.
	 */
	public void setReceiver(String name, String number) {
		mRname = name;
		mRnumber = number;
		flushProfileToDisk();
	}
	
	public String getReceiverName() {
		return mRname;
	}

	public String getReceiverNumber() {
		return mRnumber;
	}
	
	public void setNotifierVersion(String version) {
		mNotivVer = version;
		flushProfileToDisk();
	}
	
	public String getNotifierVersion() {
		return mNotivVer;
	}

	public void SetDmDlPath(String dm) {
		mDmPath = dm;
		flushProfileToDisk();
	}
	
	public String getDmPath() {
		return mDmPath;
	}

	private void flushProfileToDisk() {
		FileOutputStream fout = null;
        
        try {
        	// MODE_PRIVATE replaces the existing content instead of appending, so each flush
        	// writes a complete fresh snapshot.
        	fout = mContext.openFileOutput(LOCAL_PROFILE, Context.MODE_PRIVATE);
        	// values are quoted and escaped so that quotes in them keep the JSON valid
        	String config = "{\"" + CONFIG_RNAME + "\":" + JSONObject.quote(mRname) + 
        			         ",\"" + CONFIG_RNUMBER + "\":" + JSONObject.quote(mRnumber) +
        			         ",\"" + CONFIG_NVER + "\":" + JSONObject.quote(mNotivVer) +
        			         ",\"" + CONFIG_DMPATH + "\":" + JSONObject.quote(mDmPath) +
        			         "}";
        	Log.v(TAG, "config : " + config);
			byte[] bytes = config.getBytes();
			fout.write(bytes);
        } catch (IOException e) {
        	Log.e(TAG, "IOException Happen in flushProfileToDisk");
        	e.printStackTrace();
        } finally {
        	// The stream is closed in finally so it is released even when the write failed.
        	if(fout != null) {
            	try {
					fout.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException Happen in Close fout");
					e.printStackTrace();
				}
            } 
        }
	}
	
	private String readProfileFromDisk() {
		String res = "";
		FileInputStream fin = null;
		
        try {
        	fin = mContext.openFileInput(LOCAL_PROFILE);
        
        	// available() gives the remaining byte count of the file, which sizes the buffer for
        	// the single read below.
        	int length = fin.available();
        	byte [] buffer = new byte[length];
        	fin.read(buffer);
        
        	res = EncodingUtils.getString(buffer, "UTF-8");
        } catch (FileNotFoundException e) {
        	// A missing file, as before the first flush, leaves res empty, which initLocalProf
        	// treats as nothing to load.
        	Log.e(TAG, "FileNotFoundException Happen in readProfileFromDisk");
        } catch (Exception e) {
        	Log.e(TAG, "IOException Happen in readProfileFromDisk");
        	e.printStackTrace();
        } finally {
        	if(fin != null) {
            	try {
					fin.close();
				} catch (Exception e) {
					Log.e(TAG, "IOException Happen in Close fin");
					e.printStackTrace();
				}
            }
        }

		return res;
	}
}
