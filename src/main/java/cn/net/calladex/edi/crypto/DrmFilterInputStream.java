/*
 * Base class for the encrypting and decrypting input streams; it turns an output-side transformer
 * into a pull-based input stream. Subclasses set target to a stream that writes into buffer. A
 * read with nothing pending pulls up to 4096 source bytes, pushes them through target, and moves
 * the buffer's contents into pending. When the source ends, it closes target so the tail is
 * flushed, then reports -1 once that tail has been consumed.
 */
package cn.net.calladex.edi.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 读出源流的数据经加密或解密输出流（target）写入buffer后的字节
 */
abstract class DrmFilterInputStream extends InputStream {

    private final InputStream in;
    protected final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    protected OutputStream target;
    /**
     * Holds transformed bytes not yet returned, with pos as the next index to return; pos equal to
     * pending.length means it is empty.
     */
    private byte[] pending = new byte[0];
    private int pos = 0;
    private boolean eof = false;

    DrmFilterInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // The mask maps the byte to 0-255, so a 0xFF byte is never mistaken for the end-of-stream
        // value -1.
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // Loops because a chunk can produce no output yet, for example while a header or a partial
        // 16-byte block is being held back.
        while (pos == pending.length) {
            if (eof) {
                return -1;
            }
            byte[] readBuffer = new byte[4096];
            int transBytes = in.read(readBuffer);
            if (transBytes == -1) {
                target.close();
                eof = true;
            } else {
                target.write(readBuffer, 0, transBytes);
            }
            pending = buffer.toByteArray();
            buffer.reset();
            pos = 0;
        }
        int n = Math.min(len, pending.length - pos);
        System.arraycopy(pending, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        // Closes only the source; target is closed only when the source has been read to its end.
        in.close();
    }
}
