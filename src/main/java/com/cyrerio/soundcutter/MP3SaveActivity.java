/*
 * Lets the user save a trimmed MP3 segment under a new file name with edited album, artist, title
 * and cover tags. onCreate reads the source path and the start/end millisecond and frame arrays
 * from the launching intent, then fills the form from the source's ID3v2 tag, or its ID3v1 tag if
 * there is no ID3v2 tag. On save, makeFilepath picks a free name in the preferred directory, and
 * MP3SaveRequestTask writes the frame range, tags the result and broadcasts a media scan on a
 * worker thread. When the task finishes, the wait overlay is hidden and an interstitial is shown;
 * after the ad closes, proceedAfterSave either returns newPath to the caller or shows a failure
 * toast. The fields newPath, selectedImageUri and artworkOrg are shared between the UI thread and
 * the task.
 */
package com.cyrerio.soundcutter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.cyrerio.soundcutter.soundfile.CheapSoundFile;
import com.cyrerio.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class MP3SaveActivity extends BaseActivity implements GlobalStrings, MP3Response {

	/**
	 * Request code for the image picker; onActivityResult acts only on this code.
	 */
	private final static int MP3_TAG_IMAGE_NEW = 1337;

	//class fields
	private String path;
	/**
	 * Target directory read from preferences; makeFilepath creates it and places every output file
	 * in it.
	 */
	private String dirPref;
	/**
	 * Set by the background task once the audio is written and reset to null if tagging throws, so
	 * null here is the failure signal read by proceedAfterSave.
	 */
	private String newPath;

	/**
	 * Index 0 is the start and index 1 is the end of the selection, as passed in the intent.
	 */
	private int[] startEndMs;
	/**
	 * Frame bounds used by WriteFile, which takes a start frame and a frame count rather than an
	 * end frame.
	 */
	private int[] startEndFrame;

	private Context context;
	private Handler handler;

	private EditText albumInput;
	private EditText artistInput;
	private EditText titleInput;
	private ImageView imageInput;
	private Spinner saveAsSpinner;
	private ScrollView scrollView;
	/**
	 * Artwork from the source tag; it is copied onto the new file only when the user neither
	 * picked nor deleted an image.
	 */
	private Artwork artworkOrg;
	/**
	 * Null keeps the original artwork, the parsed "delete" URI marks the cover as removed, and any
	 * other value is a picked image to embed.
	 */
	private Uri selectedImageUri;

	private boolean interstitialFailed = false;

	//triggered when activity is created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mp3_save);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		context = getApplicationContext();
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		dirPref = sharedPref.getString("pref_download_path", DEFAULT_DIR);

		ProgressBar progressBar = findViewById(R.id.mp3_save_progress_bar);
		progressBar.getIndeterminateDrawable().setColorFilter(prime, PorterDuff.Mode.SRC_IN);

		initBanners();
		initInterstitial();

		handler = new Handler();

		albumInput = findViewById(R.id.mp3_save_album_edit);
		artistInput = findViewById(R.id.mp3_save_artist_edit);
		titleInput = findViewById(R.id.mp3_save_title_edit);
		imageInput = findViewById(R.id.mp3_save_cover);
		saveAsSpinner = findViewById(R.id.mp3_save_as_spinner);

		imageInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImageOptionsDialog();
			}
		});

		ArrayAdapter<CharSequence> saveAsAdapter = ArrayAdapter.createFromResource(this, R.array.mp3_save_as_list, android.R.layout.simple_spinner_item);
		saveAsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		saveAsSpinner.setAdapter(saveAsAdapter);

		Intent intent = getIntent();
		path = intent.getStringExtra("PATH");
		startEndMs = intent.getIntArrayExtra("START_END_MS");
		startEndFrame = intent.getIntArrayExtra("START_END_FRAME");

		try {
			// Puts jaudiotagger into its Android mode before it reads the file.
			TagOptionSingleton.getInstance().setAndroid(true);
			MP3File mp3File = (MP3File) AudioFileIO.read(new File(path));

			//import tag information
			String album = null;
			String artist = null;
			String title = null;
			Bitmap cover = null;
			// ID3v2 is preferred and converted to v2.4, whose frames TALB, TPE1 and TIT2 hold
			// album, artist and title.
			if ( mp3File.hasID3v2Tag() ) {
				ID3v24Tag id3v24tag = mp3File.getID3v2TagAsv24();
				album = id3v24tag.getFirst("TALB").trim();
				artist = id3v24tag.getFirst("TPE1").trim();
				artworkOrg = id3v24tag.getFirstArtwork();
				cover = BitmapUtils.getArtworkImage(artworkOrg, 500);
				title = id3v24tag.getFirst("TIT2").trim();
			} else if ( mp3File.hasID3v1Tag() ) {
				ID3v1Tag tag = mp3File.getID3v1Tag();
				album = tag.getFirst(FieldKey.ALBUM).trim();
				artist = tag.getFirst(FieldKey.ARTIST).trim();
				artworkOrg = tag.getFirstArtwork();
				cover = BitmapUtils.getArtworkImage(artworkOrg, 500);
				title = tag.getFirst(FieldKey.TITLE).trim();
			}

			//populate values
			if ( album != null )
				albumInput.setText(album);
			if ( artist != null )
				artistInput.setText(artist);
			if ( selectedImageUri != null && selectedImageUri.toString().equals("delete") )
				imageInput.setImageURI(selectedImageUri);
			else if ( cover != null )
				imageInput.setImageBitmap(cover);
			if ( title != null )
				titleInput.setText(title);

		} catch (Exception e) {
			//ignore, the fields just stay empty
		}

		scrollView = findViewById(R.id.mp3_save_scroll);
		// Posted so the scroll runs after layout, when the content height is known.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	//triggered when the action bar menu is called
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mp3_save, menu);
		return true;
	}

	//saves selected image to a selectedImageUri
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker is ignored, so the current image choice stays in effect.
		if ( resultCode != RESULT_CANCELED ) {
			switch (requestCode)
			{
				case MP3_TAG_IMAGE_NEW:
					selectedImageUri = data.getData();
					imageInput.setImageURI(selectedImageUri);
					break;
			}
		}
	}

	//triggered when an action bar menu item is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		Intent upIntent;
		switch (item.getItemId()) {
			case android.R.id.home:
				upIntent = NavUtils.getParentActivityIntent(this);
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				NavUtils.navigateUpTo(this, upIntent);
				ret = true;
				break;
			case R.id.action_ok:
				save();
				ret = true;
				break;
			case R.id.action_cancel:
				upIntent = NavUtils.getParentActivityIntent(this);
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				NavUtils.navigateUpTo(this, upIntent);
				ret = true;
				break;
		}
		return ret;
	}

	//called when MP3SaveRequestTask finishes
	@Override
	public void processFinish() {
		setWaitScreen(false);
		showInterstitial();
	}

	//called when interstitial ad closes
	@Override
	protected void doActionAfterAdClose() {
		proceedAfterSave();
	}

	//called and proceeds after saving
	void proceedAfterSave() {
		// Null when the write threw before newPath was assigned, or when tagging failed.
		if (newPath != null) {
			//return to the calling activity with the path of the new file
			Intent returnIntent = new Intent();
			returnIntent.putExtra("PATH", newPath);
			setResult(RESULT_OK, returnIntent);
			finish();
		} else
			Toast.makeText(context, R.string.mp3_save_fail, Toast.LENGTH_LONG).show();
	}

	//called when save button is pressed
	private void save() {
		String artist = artistInput.getText().toString();
		String title = titleInput.getText().toString();
		String selected = saveAsSpinner.getItemAtPosition(saveAsSpinner.getSelectedItemPosition()).toString();

		String outPath = makeFilepath(artist, title);
		int duration = (int)(startEndMs[1] - startEndMs[0] + 0.5) * 1000;
		// Each press starts a new task; the activity itself is the callback target.
		MP3SaveRequestTask saveTask = new MP3SaveRequestTask();
		saveTask.delegate = this;
		saveTask.execute(outPath);
	}

	//generate path
	private String makeFilepath(String artist, String title) {
		String extension = ".mp3";
		File parentDirFile = new File(dirPref);
		// Creates any missing parent folders; this does nothing if the directory already exists.
		parentDirFile.mkdirs();
		String filename = "";
		// Separators become "-", quotes become "'", and * # ? | are dropped; for example, "AC/DC:
		// Live?" becomes "AC-DC- Live".
		if ( artist != null && !artist.isEmpty() )
			filename = artist.replace(":","-").replace("/","-").replace("\\","-").replace("*","").replace("\"","'").replace("#","").replace("?","").replace("|","");
		if ( title != null && !title.isEmpty() ) {
			if (!filename.isEmpty()) {
				filename = filename + " - ";
			}
			filename = filename + title.replace(":","-").replace("/","-").replace("\\","-").replace("*","").replace("\"","'").replace("#","").replace("?","").replace("|","");
		}
		// With neither artist nor title, the source file name is used; indexOf > 0 keeps names
		// such as ".hidden" whole, while "song.wav" becomes "song".
		if ( filename.isEmpty() ) {
			filename = new File(path).getName();
			if ( filename.indexOf(".") > 0 )   //get rid of extension from that old name before converting it to mp3
				filename = filename.substring(0, filename.lastIndexOf("."));
		}
		String newPath = null;
		int fileCount = 0;
		// Tries "Name.mp3", then "Name 1.mp3" through "Name 99.mp3"; if all 100 names exist, the
		// method returns null.
		while ( fileCount < 100) {
			boolean fileExists = true;
			String testPath;
			if ( fileCount > 0 )
				testPath = dirPref + "/" + filename + " " + fileCount + extension;
			else
				testPath = dirPref  + "/" + filename + extension;
			try {
				// A name counts as free when opening it for reading throws.
				new RandomAccessFile(new File(testPath), "r").close();
				fileCount++;
			} catch (Exception e) {
				fileExists = false;
				newPath = testPath;
			}
			if ( !fileExists )
				break;
		}
		return newPath;
	}

	//show menu for a change or delete for image
	private void showImageOptionsDialog() {
		final CharSequence[] items = {getString(R.string.mp3_image_menu_change), getString(R.string.mp3_image_menu_delete)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Matches the chosen label against the resource strings instead of relying on its
				// position in the list.
				if ( items[item].equals(getString(R.string.mp3_image_menu_change)) ) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, MP3_TAG_IMAGE_NEW);
				} else if ( items[item].equals(getString(R.string.mp3_image_menu_delete)) ) {
					//set a flag that says it was deleted
					selectedImageUri = Uri.parse("delete");
					imageInput.setImageResource(R.drawable.image_unavailable_500);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	//tell the media scanner about the new file so that is immediately available to the user
	private void scanAudio(String filePath) {
		getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
	}

	//helper function for filling byte array with artwork
	private byte[] getBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		int len = 0;
		// Copies the stream in 1024-byte chunks until read returns -1.
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	//enable or disable the wait screen
	private void setWaitScreen(boolean set) {
		findViewById(R.id.mp3_save_progress_overlay).setVisibility(set ? View.VISIBLE : View.GONE);
	}

	//subclass to save mp3 in background
	private class MP3SaveRequestTask extends AsyncTask<String, Void, Void> {
		public MP3Response delegate = null;

		@Override
		protected void onPreExecute() {
			setWaitScreen(true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... outPaths) {
			// Runs on the worker thread, where it also reads the EditText contents and the shared
			// fields.
			save(outPaths[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The delegate is the activity, which hides the overlay and shows the ad.
			delegate.processFinish();
		}

		private void save(String outPath) {
			File outFile = new File(outPath);
			try {
				CheapSoundFile soundFile = CheapSoundFile.create(path, null);
				// The count is end minus start; for example, frames 100 to 400 write 300 frames
				// beginning at frame 100.
				soundFile.WriteFile(outFile, startEndFrame[0], startEndFrame[1] - startEndFrame[0]);

				//load the saved mp3 file
				CheapSoundFile.ProgressListener listener = new CheapSoundFile.ProgressListener() {
					public boolean reportProgress(double frac) {
						return true;
					}
				};
				soundFile = CheapSoundFile.create(outPath, listener);

				//add tag info
				newPath = outPath;
				addTagInfo(outPath);

				scanAudio(outPath);

				//make sure interstitial ad has a chance to load
				Thread.sleep(1000);
				if ( ! isInterstitialReady() )
					Thread.sleep(1000);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		//add tag info to mp3
		private void addTagInfo(String outPath) {
			try {
				TagOptionSingleton.getInstance().setAndroid(true);
				String album = albumInput.getText().toString();
				String artist = artistInput.getText().toString();
				String title = titleInput.getText().toString();
				//import existing tag information or create a new one
				MP3File mp3File = (MP3File)AudioFileIO.read(new File(outPath));
				// Reuses whatever tag the written file already has, or creates a default one.
				Tag newTag = mp3File.getTagOrCreateDefault();
				// Empty inputs leave any existing value in the tag unchanged.
				if ( album != null && !album.isEmpty() ) {
					newTag.setField(FieldKey.ALBUM, album);
				}
				if ( artist != null && !artist.isEmpty() ) {
					newTag.setField(FieldKey.ARTIST, artist);
				}
				if ( title != null && !title.isEmpty() ) {
					newTag.setField(FieldKey.TITLE, title);
				}
				// A picked image replaces the cover, the "delete" sentinel adds none, and with no
				// choice made the original artwork is reapplied.
				if ( selectedImageUri != null ) {
					if (!selectedImageUri.toString().equals("delete")) {
						InputStream iStream = getContentResolver().openInputStream(selectedImageUri);
						try {
							newTag.setField(makeArtwork(getBytes(iStream)));
						} finally {
							iStream.close();
						}
					}
				} else if ( artworkOrg != null )
					newTag.setField(artworkOrg);
				mp3File.setTag(newTag);
				mp3File.commit();
			} catch (Exception e) {
				e.printStackTrace();
				// A tagging failure reports the whole save as failed, even though the audio file
				// has already been written.
				newPath = null;
			}
		}

		//helper function for generating image
		private Artwork makeArtwork(byte[] image) {
			Artwork artwork = null;
			// Null or empty image data yields null instead of an empty artwork.
			if ( image != null && image.length != 0 ) {
				artwork = ArtworkFactory.getNew();
				artwork.setBinaryData(image);
			}
			return artwork;
		}
	}
}
