/*
 * Builds outgoing frames in a caller-owned buffer: an eleven-byte header ('I', two command bytes
 * high byte first, '2', seven ASCII zeros) followed by the payload. Each call restarts at index
 * zero and returns the frame length, so a 5-byte payload gives 16. The buffer must hold 11 plus
 * length bytes.
 */
package no.ralvebex.paypoint;

import java.nio.charset.Charset;

final class FrameBuilder {

	private static Charset latin1Charset = Charset.forName("ISO-8859-1");
	private static final byte[] padding4 = "0000".getBytes(latin1Charset);
	private static final byte[] padding3 = "000".getBytes(latin1Charset);

	private byte[] buffer;
	private int position = 0;

	public FrameBuilder(byte[] outbuffer) {
		this.buffer = outbuffer;
	}

	public final int buildFrame(int command, byte[] data, int start, int length) {
		position = 0;
		buffer[position++] = 'I';
		buffer[position++] = (byte) (command>>8);
		buffer[position++] = (byte) (command);
		buffer[position++] = '2';
		System.arraycopy(padding4, 0, buffer, position, padding4.length); position += padding4.length;
		System.arraycopy(padding3, 0, buffer, position, padding3.length); position += padding3.length;
		System.arraycopy(data, start, buffer, position, length); position += length;
		return position;
	}
}
