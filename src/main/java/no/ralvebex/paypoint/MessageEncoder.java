package no.ralvebex.paypoint;

import java.nio.charset.Charset;

final class MessageEncoder {
    public MessageEncoder(byte[] byteBuffer) {
        this.buffer = byteBuffer;
    }

    /**
     * Writes 'I', the low 16 bits of command big-endian, 0x32, "0000", "000", then the app
     * data. Returns 11 + appLeng; for example, 20 bytes of data gives 31. The buffer must hold
     * that many bytes.
     */
    public final int encode(int command, byte[] appData, int appOffset, int appLeng) {
        position = 0;
        buffer[position++] = 'I';
        buffer[position++] = (byte)(command >> 8);
        buffer[position++] = (byte)command;
        buffer[position++] = 0x32;

        // Add spec for remaining fields in host message

        System.arraycopy(fourZeros, 0, buffer, position, fourZeros.length);
        position += fourZeros.length;

        System.arraycopy(threeZeros, 0, buffer, position, threeZeros.length);
        position += threeZeros.length;

        // End spec for remaining fields

        System.arraycopy(appData, appOffset, buffer, position, appLeng);
        position += appLeng;
        return position;
    }

    private byte[]                  buffer;
    private int                     position = 0;

    private static Charset          charset  = Charset.forName("ISO-8859-1");
    private static final byte[]     fourZeros = "0000".getBytes(charset);
    private static final byte[]     threeZeros = "000".getBytes(charset);
}
