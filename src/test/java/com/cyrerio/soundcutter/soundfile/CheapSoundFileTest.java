package com.cyrerio.soundcutter.soundfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheapSoundFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	//a frame with header bytes 0xff, b1, b2, marked with a number
	private byte[] frame(int b1, int b2, int length, int mark) {
		byte[] frame = new byte[length];
		frame[0] = (byte) 0xff;
		frame[1] = (byte) b1;
		frame[2] = (byte) b2;
		frame[4] = (byte) mark;
		return frame;
	}

	private String write(byte[]... parts) throws IOException {
		File file = folder.newFile();
		for ( byte[] part : parts )
			Files.write(file.toPath(), part, StandardOpenOption.APPEND);
		return file.getPath();
	}

	@Test
	public void readsMpeg1And2FramesBetweenId3v2TagAndId3v1Tag() throws Exception {
		//an ID3v2 tag of 10 + 417 bytes and an ID3v1 tag, each starting what looks like a frame, around
		//MPEG 1 frames of 128 kbit/s at 44.1 kHz (the second padded) and an MPEG 2 one of 64 kbit/s at
		//22.05 kHz, padded: 72 * 64000 / 22050 + 1 bytes
		byte[] id3v2 = Arrays.copyOf(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 3, 0x21, -1, -5, -112}, 427);
		byte[] id3v1 = Arrays.copyOf(new byte[] {'T', 'A', 'G', -1, -5, -112}, 500);
		CheapSoundFile soundFile = CheapSoundFile.create(write(id3v2, frame(0xfb, 0x90, 417, 0), frame(0xfb, 0x92, 418, 1), frame(0xf3, 0x82, 209, 2), id3v1), null);
		assertEquals(3, soundFile.getNumFrames());
		assertEquals(576, soundFile.getSamplesPerFrame());
		assertEquals(22050, soundFile.getSampleRate());
		File out = folder.newFile();
		soundFile.WriteFile(out, 1, 2);
		assertArrayEquals(Files.readAllBytes(Paths.get(write(frame(0xfb, 0x92, 418, 1), frame(0xf3, 0x82, 209, 2)))), Files.readAllBytes(out.toPath()));
	}
}
