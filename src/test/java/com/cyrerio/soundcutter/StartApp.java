/*
 * Runs the launcher's real open-and-save path once, by hand, on the files named by the mp3 and dir
 * system properties.
 */
package com.cyrerio.soundcutter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

//opens the app on the MP3 -Dmp3 as the launcher would, presses OK with the save folder -Ddir and
//prints what the app shows, then the saved file's tags
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_download_path", new File(System.getProperty("dir")).getAbsolutePath()).commit();
		Uri mp3 = Uri.fromFile(new File(System.getProperty("mp3")).getAbsoluteFile());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(mp3, "audio/mpeg")).setup().get();
		Intent started = shadowOf(main).getNextStartedActivity();
		// Null when the launcher could not open the MP3 and showed its failure toast instead.
		if ( started != null ) {
			MP3SaveActivity save = Robolectric.buildActivity(MP3SaveActivity.class, started).setup().get();
			MP3SaveActivityTest.save(save);
			// Hands the save screen's result back, so the launcher toasts the saved path on
			// success; on failure the latest toast is the save screen's own.
			shadowOf(main).receiveResult(started, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
		}
		String shown = ShadowToast.getTextOfLatestToast();
		System.out.println(shown);
		// Only a successful save leaves a toast that names an existing file.
		if ( new File(shown).isFile() ) {
			Tag tag = AudioFileIO.read(new File(shown)).getTag();
			System.out.println(tag.getFirst(FieldKey.ARTIST) + " | " + tag.getFirst(FieldKey.TITLE) + " | " + tag.getFirst(FieldKey.ALBUM) + " | cover: " + (tag.getFirstArtwork() != null));
		}
	}
}
