/*
 * Checks Base64Util's file encoding: a 5000-byte file is encoded, and the text must hold no CR or
 * LF. Decoding it as an image and as audio must write two different files, each matching the
 * source byte for byte. A file that cannot be read encodes to an empty string.
 */
package com.dralaren.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 聊天图片、语音的Base64传输：整条消息在socket上占一行
 */
@RunWith(RobolectricTestRunner.class)
public class Base64UtilTest {

	@Test
	public void fileRoundTripsInOneLine() throws IOException {
		// 5000 bytes are long enough that an encoder which wraps lines would insert breaks. Using
		// i*31 cut to a byte varies the values, so a shifted or shortened copy fails the
		// comparison.
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31);
		}
		File src = File.createTempFile("chat", ".jpg");
		FileOutputStream out = new FileOutputStream(src);
		out.write(data);
		out.close();

		String base64 = Base64Util.encodeFile(src.getPath());
		assertFalse(base64.contains("\n"));
		assertFalse(base64.contains("\r"));

		String image = Base64Util.decodeFile(base64);
		String sound = Base64Util.decodeAudioFile(base64);
		assertTrue(new File(image).isAbsolute());
		// The two decoders must write to different paths, or one would overwrite the other.
		assertFalse(image.equals(sound));
		assertArrayEquals(data, read(new File(image)));
		assertArrayEquals(data, read(new File(sound)));
	}

	@Test
	public void unreadableFileGivesEmptyText() {
		// Nothing creates this file, so reading it fails and the encoder must return empty text
		// instead of throwing.
		assertEquals("", Base64Util.encodeFile(new File(FileUtil.SDPath, "missing.jpg").getPath()));
	}

	private static byte[] read(File file) throws IOException {
		// readFully throws EOFException if the file is shorter than the length read up front.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		in.readFully(data);
		in.close();
		return data;
	}
}
