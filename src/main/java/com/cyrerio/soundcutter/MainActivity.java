package com.cyrerio.soundcutter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cyrerio.soundcutter.soundfile.CheapSoundFile;

//the launcher: opens the save screen for the whole MP3 that it is opened with
public class MainActivity extends Activity {

	private final static int MP3_SAVE = 1;

	//triggered when activity is created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			String path = getIntent().getData().getPath();
			CheapSoundFile soundFile = CheapSoundFile.create(path, null);
			int frames = soundFile.getNumFrames();
			long ms = (long) frames * soundFile.getSamplesPerFrame() * 1000 / soundFile.getSampleRate();
			Intent intent = new Intent(this, MP3SaveActivity.class);
			intent.putExtra("PATH", path);
			intent.putExtra("START_END_MS", new int[] {0, (int) ms});
			intent.putExtra("START_END_FRAME", new int[] {0, frames});
			startActivityForResult(intent, MP3_SAVE);
		} catch (Exception e) {
			Toast.makeText(this, R.string.main_open_fail, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	//show the path of the saved file, then finish
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( resultCode == RESULT_OK )
			Toast.makeText(this, data.getStringExtra("PATH"), Toast.LENGTH_LONG).show();
		finish();
	}
}
