/*
 * Reads the 256-byte header at the start of a file or stream. The stream form returns whatever it
 * got; the file form returns null unless all 256 bytes were present and always closes the file.
 */
package cn.net.calladex.edi.util;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DrmFileUtils {

    private static final int HEAD_LENGTH = 256;

    /**
     * 读取文件的256字节文件头，文件不足256字节时返回null
     */
    public static byte[] readHeadData(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] head = readHeadData(in);
            // A file shorter than 256 bytes gives null rather than a short array.
            return head.length == HEAD_LENGTH ? head : null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * 从流中读取至多256字节，返回实际读到的字节
     */
    public static byte[] readHeadData(InputStream in) throws IOException {
        byte[] head = new byte[HEAD_LENGTH];
        // IOUtils.read keeps reading until the array is full or the stream ends, so a stream that
        // gives 100 bytes per read still fills all 256.
        int len = IOUtils.read(in, head);
        // On a short stream the array is trimmed to the bytes read, so an empty stream gives a
        // zero-length array. Either way the stream is left open and positioned after what was
        // read.
        return len == HEAD_LENGTH ? head : Arrays.copyOf(head, len);
    }
}
