/*
 * Reads a byte stream and rewrites it byte by byte. Bytes 32 to 126 pass unchanged, a few single
 * codes get fixed values, some groups opened by 192, 195 or 196 collapse to one value or are
 * skipped, and any other byte becomes 0. The wrapped stream is a pushback stream, so a group that
 * does not match is handed back and re-read as plain bytes. The array read sends every byte
 * through the single-byte read, so both give the same output.
 */
package com.belrorel.core.parser.wordperfect;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.apache.commons.lang.ArrayUtils;

/**
 * Filters a WordPerfect input stream, translating special character codes and
 * replacing unprintable bytes.
 *
 */
public class WPFilterInputStream extends FilterInputStream {
	protected static final int[] SPECIAL_CHARS = { 5, 6, 26, 27, 28, 29 };

	public WPFilterInputStream(InputStream in) {
		// A capacity of 4 covers the largest unread, which is the three bytes examined after a
		// 192.
		super(new PushbackInputStream(in, 4));
	}

	public int read() throws IOException {
		int result = this.in.read();
		// End of stream (-1) and printable bytes skip translation. Control bytes such as 10 and 13
		// are not listed below, so they come out as 0.
		if (((result < 32) || (result > 126)) && (result != -1)) {
			// 172 is dropped by recursively reading, and filtering, the byte after it, so a run of
			// 172 bytes recurses once per byte.
			if (result == 128)
				result = 32;
			else if (result == 169)
				result = 45;
			else if (result == 172)
				result = read();
			else if (ArrayUtils.contains(SPECIAL_CHARS, result))
				result = substituteSpecialChars(result);
			else if (result == 192) {
				// The three bytes after 192 must all arrive, end with -64 (192 as a signed byte)
				// and have 1 or 4 in the middle. For example, 192, 33, 1, 192 returns 224 and
				// consumes all four bytes.
				byte[] buf = new byte[3];
				int bytesRead = fillByteArray(this.in, buf);
				if ((bytesRead == 3) && (buf[2] == -64)) {
					if (buf[1] == 1) {
						switch (buf[0]) {
						case 32:
							return 192;
						case 33:
							return 224;
						case 26:
							return 193;
						case 27:
							return 225;
						case 28:
							return 194;
						case 29:
							return 226;
						case 34:
							return 197;
						case 35:
							return 229;
						case 36:
							return 198;
						case 37:
							return 230;
						case 38:
							return 199;
						case 39:
							return 231;
						case 46:
							return 200;
						case 47:
							return 232;
						case 40:
							return 201;
						case 41:
							return 233;
						case 42:
							return 202;
						case 43:
							return 234;
						case 44:
							return 203;
						case 45:
							return 235;
						case 54:
							return 204;
						case 55:
							return 236;
						case 48:
							return 205;
						case 49:
							return 237;
						case 50:
							return 206;
						case 51:
							return 238;
						case 52:
							return 207;
						case 53:
							return 239;
						case 86:
						case 78:
							return 208;
						case 87:
							return 240;
						case 56:
							return 209;
						case 57:
							return 241;
						case 64:
							return 210;
						case 65:
							return 242;
						case 58:
							return 211;
						case 59:
							return 243;
						case 60:
							return 212;
						case 61:
							return 244;
						case 82:
							return 213;
						case 83:
							return 245;
						case 62:
							return 214;
						case 63:
							return 246;
						case 80:
							return 216;
						case 81:
							return 248;
						case 66:
							return 218;
						case 67:
							return 250;
						case 68:
							return 219;
						case 69:
							return 251;
						case 70:
							return 220;
						case 71:
							return 252;
						case 72:
							return 217;
						case 73:
							return 249;
						case 74:
							return 89;
						case 84:
							return 221;
						case 88:
							return 222;
						case 89:
							return 254;
						case 23:
							return 223;
						case 75:
							return 255;
						case 76:
							return 195;
						case 77:
							return 227;
						case 30:
							return 196;
						case 31:
							return 228;
						case 85:
							return 253;
						}
					} else if (buf[1] == 4) {
						switch (buf[0]) {
						case 28:
							return 146;
						case 29:
							return 145;
						}
					}
				}

				((PushbackInputStream) this.in).unread(buf, 0, bytesRead);

				// No match: the three bytes were pushed back, so they are read next as plain
				// bytes, and the opening 192 yields 0.
				result = 0;
			} else if ((result == 195) || (result == 196)) {
				// The group is skipped when its closing byte equals the opener (-61 and -60 are
				// 195 and 196 signed) and its middle byte is 8, 12 or 14. For example, 195, 8, 195
				// is dropped and the following byte is returned.
				byte[] buf = new byte[2];
				int bytesRead = fillByteArray(this.in, buf);
				if ((((bytesRead != 2) || ((result != 195) || (buf[1] != -61))) && ((result != 196) || (buf[1] != -60)))
						|| ((buf[0] != 8) && (buf[0] != 12) && (buf[0] != 14))) {
					((PushbackInputStream) this.in).unread(buf, 0, bytesRead);

					// Only the opener is replaced by 0; the bytes after it go back to the stream.
					result = 0;
				} else {
					result = read();
				}
			} else {
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Only called with members of SPECIAL_CHARS, each of which has its own value here.
	 */
	private int substituteSpecialChars(int result) {
		if (result == 5)
			return 228;
		if (result == 6)
			return 196;
		if (result == 26)
			return 246;
		if (result == 27)
			return 214;
		if (result == 28)
			return 252;
		if (result == 29) {
			return 220;
		}
		return 0;
	}

	/**
	 * Values above 127 are stored as negative bytes by the cast. Returns -1 only when the first
	 * byte hits end of stream; len 0 gives 0.
	 */
	public int read(byte[] byteArray, int off, int len) throws IOException {
		int i;
		for (i = off; i < off + len; i++) {
			int b = read();
			if (b != -1)
				byteArray[i] = (byte) b;
			else {
				if (i == off)
					return -1;
				break;
			}
		}
		return i - off;
	}

	/**
	 * Loops because one read may return fewer bytes than asked. The count can fall short of the
	 * array length at end of stream, and callers unread only that many.
	 */
	public int fillByteArray(InputStream in, byte[] byteArray) throws IOException {
		int result = 0;
		int bytesRead = in.read(byteArray);
		while (bytesRead >= 0) {
			result += bytesRead;
			if (result == byteArray.length)
				break;
			bytesRead = in.read(byteArray, result, byteArray.length - result);
		}

		return result;
	}
}
