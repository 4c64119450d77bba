package com.cyrerio.soundcutter.soundfile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

//the MPEG audio Layer III frames of a file
public class CheapSoundFile {

	//told how far the reading is; returning false stops it
	public interface ProgressListener {
		boolean reportProgress(double fractionComplete);
	}

	//kbit/s by bitrate index, for MPEG 1 and for MPEG 2 and 2.5
	private final static int[][] BITRATES = {
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
	//Hz of MPEG 1 by sample rate index; MPEG 2 halves them, MPEG 2.5 quarters them
	private final static int[] SAMPLE_RATES = {44100, 48000, 32000};

	private byte[] data;
	//offset and length of each frame
	private List<int[]> frames = new ArrayList<int[]>();
	private int sampleRate;
	private int samplesPerFrame;

	//read the frames of a file, failing when it has none
	public static CheapSoundFile create(String path, ProgressListener listener) throws IOException {
		CheapSoundFile soundFile = new CheapSoundFile();
		soundFile.read(new File(path), listener);
		return soundFile;
	}

	private void read(File file, ProgressListener listener) throws IOException {
		data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		int pos = 0;
		//skip an ID3v2 tag: its size is four 7-bit bytes, plus 10 for the header and 10 for a footer
		if ( data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3' )
			pos = 10 + ((data[5] & 0x10) != 0 ? 10 : 0) + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
		//stop at an ID3v1 tag or the end
		while ( pos + 4 <= data.length && !(data[pos] == 'T' && data[pos + 1] == 'A' && data[pos + 2] == 'G') ) {
			int length = frameLength(pos);
			if ( length == 0 || pos + length > data.length ) {
				pos++;
				continue;
			}
			frames.add(new int[] {pos, length});
			pos += length;
			if ( listener != null && !listener.reportProgress((double) pos / data.length) )
				break;
		}
		if ( frames.isEmpty() )
			throw new IOException("No MPEG audio frames in " + file);
	}

	//length of the Layer III frame whose header starts at pos, 0 when none does
	private int frameLength(int pos) {
		int b1 = data[pos + 1] & 0xff;
		int b2 = data[pos + 2] & 0xff;
		//version 3 is MPEG 1, 2 is MPEG 2, 0 is MPEG 2.5, 1 is reserved; layer bits 01 are Layer III
		int version = (b1 >> 3) & 3;
		int bitrateIndex = b2 >> 4;
		int rateIndex = (b2 >> 2) & 3;
		if ( (data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || (b1 & 6) != 2
				|| bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3 )
			return 0;
		boolean mpeg1 = version == 3;
		sampleRate = SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
		samplesPerFrame = mpeg1 ? 1152 : 576;
		int bitrate = BITRATES[mpeg1 ? 0 : 1][bitrateIndex] * 1000;
		return samplesPerFrame / 8 * bitrate / sampleRate + ((b2 >> 1) & 1);
	}

	//write frames startFrame to startFrame + numFrames - 1
	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
		FileOutputStream out = new FileOutputStream(outputFile);
		try {
			for ( int i = startFrame; i < startFrame + numFrames; i++ )
				out.write(data, frames.get(i)[0], frames.get(i)[1]);
		} finally {
			out.close();
		}
	}

	public int getNumFrames() {
		return frames.size();
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public int getSampleRate() {
		return sampleRate;
	}
}
