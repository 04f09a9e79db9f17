/*
 * Writes a frame into a caller-owned buffer: an 11-byte header ('I', the index as two big-endian
 * bytes, '2' and seven ASCII zeros) followed by the message bytes.
 */
package no.ralvebex.paypoint;

import java.nio.charset.Charset;

/**
 * The FrameWriter class writes frames into a given buffer.
 */
final class FrameWriter {
	private static Charset charset = Charset.forName("ISO-8859-1");
	private static final byte[] padding4 = "0000".getBytes(charset);
	private static final byte[] padding3 = "000".getBytes(charset);
	private byte[] buffer;
	private int position = 0;
	
	/**
	 * @return buffer length written
	 */
	public final int writeFrame(int index, byte[] message, int offset, int length) {
		position = 0;
		this.buffer[position++] = 'I';
		this.buffer[position++] = (byte)(index >> 8);
		this.buffer[position++] = (byte)index;
		this.buffer[position++] = '2';
		System.arraycopy(padding4, 0, this.buffer, position, padding4.length);
		position += padding4.length;
		System.arraycopy(padding3, 0, this.buffer, position, padding3.length);
		position += padding3.length;
		System.arraycopy(message, offset, this.buffer, position, length);
		position += length;
		return position;
	}

	/**
	 * Creates a new instance of FrameWriter.
	 */
	public FrameWriter(byte[] buffer) {
		this.buffer = buffer;
	}
}
