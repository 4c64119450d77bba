/*
 * Drives the launcher and the save screen under Robolectric against small MP3s built in a
 * temporary folder, then checks the filled fields, covers, saved bytes, tags and returned results.
 * Each source is six hand-made frames, optionally tagged through jaudiotagger. open points the
 * save folder at an out subfolder and starts the save screen on a frame range. save presses OK and
 * pumps the main looper until the screen finishes or a toast appears, and tests then read the
 * saved file back with jaudiotagger.
 */
package com.cyrerio.soundcutter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.*;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MP3SaveActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	//a 20 x 10 picture
	private final byte[] cover = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABQAAAAKCAIAAAA7N+mxAAAAFUlEQVR42mM4oaFBNmIY1TyqmRACAC1t2sEtaResAAAAAElFTkSuQmCC");

	//6 frames of MPEG 1 Layer III, 128 kbit/s, 44.1 kHz, each marked with its number
	private byte[] frames() {
		// Each frame is 417 bytes: header 0xff 0xfb 0x90 means MPEG 1 Layer III, bitrate index 9
		// (128 kbit/s), rate index 0 (44100 Hz) and no padding, so 1152 / 8 * 128000 / 44100 = 417
		// after integer division.
		byte[] data = new byte[6 * 417];
		for ( int i = 0; i < 6; i++ ) {
			data[i * 417] = (byte) 0xff;
			data[i * 417 + 1] = (byte) 0xfb;
			data[i * 417 + 2] = (byte) 0x90;
			// Byte 4 lies past the four header bytes, so the mark changes no header field but
			// makes each frame's bytes distinct for the copy checks.
			data[i * 417 + 4] = (byte) i;
		}
		return data;
	}

	//press OK and wait until the save screen finishes or shows a toast; true when the wait overlay showed
	static boolean save(Activity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_ok);
		// Read before the looper is idled, so it reports the overlay's state straight after the OK
		// press.
		boolean waiting = activity.findViewById(R.id.mp3_save_progress_overlay).getVisibility() == View.VISIBLE;
		// Up to 200 rounds of 50 ms, about 10 s; each idle runs what was posted to the main
		// thread. A toast left from an earlier step ends the wait at once.
		for ( int i = 0; i < 200 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++ ) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		return waiting;
	}

	//an MP3 tagged Ann, Song, Best, with the cover unless the tag is ID3v1
	private File source(String name, Tag tag) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), frames());
		// A null tag leaves the bare frames, so the file carries no tag at all.
		if ( tag != null ) {
			MP3File mp3 = (MP3File) AudioFileIO.read(file);
			tag.setField(FieldKey.ARTIST, "Ann");
			tag.setField(FieldKey.TITLE, "Song");
			tag.setField(FieldKey.ALBUM, "Best");
			Artwork artwork = ArtworkFactory.getNew();
			artwork.setBinaryData(cover);
			// The cover goes only into non-ID3v1 tags, so the ID3v1 run expects no artwork to
			// show.
			if ( !(tag instanceof ID3v1Tag) )
				tag.setField(artwork);
			mp3.setTag(tag);
			mp3.commit();
		}
		return file;
	}

	private MP3SaveActivity open(File source, int startFrame, int endFrame) {
		// Saved files land in out under the temporary folder, where out(name) looks for them and
		// the cancel test checks that nothing was written.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_download_path", folder.getRoot() + "/out").commit();
		// START_END_MS is always 0..156, the length of all six frames (6 * 1152 * 1000 / 44100 =
		// 156 after truncation), whatever frame range is passed.
		Intent intent = new Intent().putExtra("PATH", source.getPath())
				.putExtra("START_END_MS", new int[] {0, 156}).putExtra("START_END_FRAME", new int[] {startFrame, endFrame});
		return Robolectric.buildActivity(MP3SaveActivity.class, intent).setup().get();
	}

	private File out(String name) {
		return new File(folder.getRoot(), "out/" + name);
	}

	private String tags(Activity activity) {
		// Joins artist, title and album with single spaces, so three empty fields give two spaces.
		return ((EditText) activity.findViewById(R.id.mp3_save_artist_edit)).getText() + " " + ((EditText) activity.findViewById(R.id.mp3_save_title_edit)).getText()
				+ " " + ((EditText) activity.findViewById(R.id.mp3_save_album_edit)).getText();
	}

	private int coverWidth(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.mp3_save_cover)).getDrawable()).getBitmap().getWidth();
	}

	private void chooseCoverOption(Activity activity, int item) {
		activity.findViewById(R.id.mp3_save_cover).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void startOpensSaveScreenForWholeFileAndShowsItsResult() throws Exception {
		File file = source("song.mp3", null);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(MP3SaveActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(file.getPath(), started.getStringExtra("PATH"));
		// Six frames of 1152 samples at 44100 Hz give the 156 ms checked next.
		assertArrayEquals(new int[] {0, 6}, started.getIntArrayExtra("START_END_FRAME"));
		assertArrayEquals(new int[] {0, 156}, started.getIntArrayExtra("START_END_MS"));
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("PATH", "/a.mp3"));
		assertEquals("/a.mp3", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());

		// Without intent data, getData() returns null, and the launcher's catch shows the
		// open-failure toast and finishes.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.main_open_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void openFillsFieldsFromId3v2ElseId3v1Tag() throws Exception {
		for ( Tag tag : new Tag[] {new ID3v24Tag(), new ID3v1Tag()} ) {
			MP3SaveActivity activity = open(source(tag.getClass().getSimpleName() + ".mp3", tag), 0, 6);
			assertEquals("Ann Song Best", tags(activity));
			// 500 wide when the tag carries the cover, 50 wide for ID3v1, which holds none.
			assertEquals(tag instanceof ID3v1Tag ? 50 : 500, coverWidth(activity));
			assertEquals("MP3", ((Spinner) activity.findViewById(R.id.mp3_save_as_spinner)).getSelectedItem());
			assertEquals(View.GONE, activity.findViewById(R.id.mp3_save_progress_overlay).getVisibility());
		}
		assertEquals("  ", tags(open(source("plain.mp3", null), 0, 6)));
	}

	@Test
	public void saveWritesFramesWithTagsAndReturnsPath() throws Exception {
		// Frames 2 up to 5, end exclusive, so three frames are saved.
		MP3SaveActivity activity = open(source("song.mp3", new ID3v24Tag()), 2, 5);
		((EditText) activity.findViewById(R.id.mp3_save_title_edit)).setText("Cut");
		assertTrue(save(activity));

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The file name is built from the tag's artist and the edited title.
		assertEquals(out("Ann - Cut.mp3").getPath(), shadowOf(activity).getResultIntent().getStringExtra("PATH"));
		byte[] saved = Files.readAllBytes(out("Ann - Cut.mp3").toPath());
		// The saved file begins with its new tag, so only its last 3 * 417 bytes are compared with
		// source frames 2, 3 and 4.
		assertArrayEquals(Arrays.copyOfRange(frames(), 2 * 417, 5 * 417), Arrays.copyOfRange(saved, saved.length - 3 * 417, saved.length));
		Tag tag = AudioFileIO.read(out("Ann - Cut.mp3")).getTag();
		assertEquals("Ann Cut Best", tag.getFirst(FieldKey.ARTIST) + " " + tag.getFirst(FieldKey.TITLE) + " " + tag.getFirst(FieldKey.ALBUM));
		assertArrayEquals(cover, tag.getFirstArtwork().getBinaryData());
	}

	@Test
	public void saveOfNonMp3ShowsFailureWithoutResult() throws Exception {
		File file = folder.newFile("notes.mp3");
		Files.write(file.toPath(), "not audio".getBytes());
		// The nine text bytes hold no frame header, so reading the source fails.
		MP3SaveActivity activity = open(file, 0, 1);
		save(activity);
		assertEquals(activity.getString(R.string.mp3_save_fail), ShadowToast.getTextOfLatestToast());
		// The screen stays open and sets no result.
		assertFalse(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void changeCoverShowsAndSavesPickedImage() throws Exception {
		File picked = folder.newFile("picked.png");
		Files.write(picked.toPath(), cover);
		MP3SaveActivity activity = open(source("song.mp3", null), 0, 6);
		chooseCoverOption(activity, 0);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT + " image/* 1337", picker.intent.getAction() + " " + picker.intent.getType() + " " + picker.requestCode);
		// A file URI with nothing behind it; saving with it is expected to fail with the failure
		// toast.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///none")));
		save(activity);
		assertEquals(activity.getString(R.string.mp3_save_fail), ShadowToast.getTextOfLatestToast());
		// Clears the earlier failure toast; otherwise the next save() would stop waiting at once.
		ShadowToast.reset();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The picked image is shown at its own 20-pixel width.
		assertEquals(20, coverWidth(activity));
		save(activity);
		// The second save is expected under the name song 1.mp3.
		assertArrayEquals(cover, AudioFileIO.read(out("song 1.mp3")).getTag().getFirstArtwork().getBinaryData());
	}

	@Test
	public void deleteCoverShowsPlaceholderAndSavesNoCover() throws Exception {
		MP3SaveActivity activity = open(source("song.mp3", new ID3v24Tag()), 0, 6);
		// Item 1 deletes the cover.
		chooseCoverOption(activity, 1);
		assertEquals(50, coverWidth(activity));
		save(activity);
		assertNull(AudioFileIO.read(out("Ann - Song.mp3")).getTag().getFirstArtwork());
	}

	@Test
	public void upAndCancelGoToParentAndSaveNothing() throws Exception {
		MP3SaveActivity activity = open(source("song.mp3", new ID3v24Tag()), 0, 6);
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_cancel));
		// Neither menu item creates the out folder.
		assertFalse(out("").exists());
	}
}
