/*
 * Feeds byte codes through WPFilterInputStream and checks what it gives, one value at a time in
 * filter and in bulk through read(byte[], int, int).
 */
package com.belrorel.core.parser.wordperfect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class WPFilterInputStreamTest {

	/**
	 * Codes above 127 wrap to negative bytes through the cast; ByteArrayInputStream hands them
	 * back as 0 to 255.
	 */
	private static WPFilterInputStream stream(int... codes) {
		byte[] bytes = new byte[codes.length];
		for (int i = 0; i < codes.length; i++)
			bytes[i] = (byte) codes[i];
		return new WPFilterInputStream(new ByteArrayInputStream(bytes));
	}

	private static String filter(int... codes) throws IOException {
		WPFilterInputStream in = stream(codes);
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != -1; c = in.read())
			sb.append((char) c);
		return sb.toString();
	}

	@Test
	public void translatesCodes() throws IOException {
		assertEquals("a b-c\u00e4\u00dc\0", filter('a', 128, 'b', 169, 172, 'c', 5, 29, 7));
	}

	@Test
	public void handlesSequences() throws IOException {
		// 192 33 1 192 is a known sequence, 192 with other bytes is pushed back
		assertEquals("\u00e0x\0yz\0", filter(192, 33, 1, 192, 'x', 192, 'y', 'z', 192));
		// A second four-byte sequence starting and ending with 192 that gives one char.
		assertEquals("\u0092", filter(192, 28, 4, 192));
		// 195 or 196 with 8, 12 or 14 and the lead byte again is skipped
		assertEquals("ab\0dc", filter('a', 195, 8, 195, 'b', 196, 'd', 'c'));
	}

	@Test
	public void readsIntoArray() throws IOException {
		byte[] buf = new byte[5];
		WPFilterInputStream in = stream('a', 128, 5);
		assertEquals(3, in.read(buf, 1, 4));
		// read(buf, 1, 4) fills from index 1: 'a', then 128 as a space and 5 as byte 228; three
		// bytes are returned, and buf[0] and buf[4] stay zero.
		assertArrayEquals(new byte[] { 0, 'a', ' ', (byte) 228, 0 }, buf);
		assertEquals(-1, in.read(buf, 0, 5));
	}
}
