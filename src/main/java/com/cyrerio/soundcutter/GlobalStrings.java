package com.cyrerio.soundcutter;

import android.os.Environment;

public interface GlobalStrings {
	//the save folder when the preference pref_download_path is unset
	String DEFAULT_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
}
