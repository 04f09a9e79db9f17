/*
 * Decodes a reply into strings. The header gives one-character error and address fields, plus a
 * two-character index field when the data starts with two spaces or a space and a quote and has at
 * least four bytes. Each ';'-terminated segment of the rest follows, so "AB12;;34;" yields A, B,
 * 12, an empty string and 34.
 */
package no.ralvebex.paypoint;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits byte array data to strings. The first two bytes (four bytes if the
 * data starts with '  ' or ' "') are returned as separate header fields. The
 * rest of the data is split into strings, each terminated by a delimiter
 * sequence (';').
 */
final class MessageSplitter {

	private static final byte[] semicolon = new byte[]{';'};
	private static final byte[] doubleSpace = new byte[]{' ', ' '};
	private static final byte[] spaceQuote = new byte[]{' ', '"'};

	/**
	 * Splits bytes to a List<String>
	 * @param bytes Data
	 * @param outCharset Charset for byte to String conversion
	 * @return List of data
	 */
	public final List<String> split(byte[] bytes, Charset outCharset) {
		List<String> parts = new ArrayList<String>();
		ListSink listSink = new ListSink(parts, outCharset);

		// Fewer than two bytes give an empty list with no header fields at all.
		if (bytes.length < 2) {
			return parts;
		}

		int providedError = 0;
		if (startsWith(bytes, 0, doubleSpace) ||
				startsWith(bytes, 0, spaceQuote)) {
			providedError = 2;
		}

		String error;
		String firstPart;
		// A space-prefixed input of only two or three bytes falls back to the two-byte header.
		if (providedError == 0 || bytes.length < 4) {
			firstPart = new String(bytes, 0, 2, outCharset);
		} else {
			firstPart = new String(bytes, 0, 4, outCharset);
		}
		error = firstPart.substring(0,1);
		String addr = firstPart.substring(1,2);
		parts.add(error);
		parts.add(addr);
		if (firstPart.length() == 4) {
			String idx = firstPart.substring(2,4);
			parts.add(idx);
		}
		// The rest starts right after the header, so 9 bytes with a 2-byte header leave 7 to scan.
		int remainLength = bytes.length - firstPart.length();
		if (remainLength > 0) {
			scanSegments(bytes, firstPart.length(), remainLength, semicolon, listSink);
		}
		return parts;
	}

	/**
	 * Walks the range one segment at a time and passes each span before a delimiter to the
	 * handler. The last segment must also end with the delimiter, otherwise
	 * IllegalArgumentException is thrown and split returns no list.
	 */
	private static void scanSegments(byte[] source, int startIndex, int length, byte[] delimiter, SegmentHandler segmentHandler) {
		int idx = startIndex;
		int endIndex = startIndex + length;
		while (idx < endIndex) {
			int firstPos = find(delimiter, source, idx, endIndex);
			if (firstPos == -1) {
				throw new IllegalArgumentException("Invalid data");
			}
			segmentHandler.onSegment(source, idx, firstPos-idx);
			idx = firstPos + delimiter.length;
		}
	}

	/**
	 * Searches for the first index in [startIndex, endIndex) where the whole needle matches and
	 * still fits before endIndex, and returns -1 if there is none.
	 */
	private static int find(byte[] needle, byte[] haystack, int startIndex, int endIndex) {
		for (int k = startIndex; k < endIndex-needle.length+1; k++) {
			boolean match = true;
			for (int j = 0; j < needle.length; j++) {
				if (haystack[k+j] != needle[j]) {
					match = false;
					break;
				}
			}
			if (match) {
				return k;
			}
		}

		return -1;
	}

	/**
	 * Precondition: source holds prefix.length bytes from startIndex; split checks for at least
	 * two bytes before calling.
	 */
	private static boolean startsWith(byte[] source, int startIndex, byte[] prefix) {
		for (int idx = 0; idx < prefix.length; idx++) {
			if (source[startIndex+idx] != prefix[idx]) {
				return false;
			}
		}
		return true;
	}

	private interface SegmentHandler {
		public void onSegment(byte[] source, int startIndex, int length);
	}

	private final class ListSink implements SegmentHandler {

		private final Charset charset;
		private final List<String> out;

		ListSink(List<String> out, Charset charset) {
			this.charset = charset;
			this.out = out;
		}

		@Override
		public final void onSegment(byte[] source, int startIndex, int length) {
			out.add(new String(Arrays.copyOfRange(source, startIndex, startIndex+length), charset));
		}
	}
}
