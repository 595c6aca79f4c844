/*
 * Accumulates byte chunks and hands out the largest multiple of a block size, keeping the rest for
 * later calls; getOtherBytes drains whatever is left at the end. Every add and every take copies
 * the whole buffer into a new array, so cost grows with the amount held.
 */
package cn.net.calladex.edi.util;

import java.util.Arrays;

/**
 * 字节缓存：按指定大小的整数倍取出数据
 */
public class ByteCache {

    private byte[] buffer = new byte[0];

    public void addBytes(byte[] b, int len) {
        // len must not exceed b.length, or arraycopy throws and the buffer stays unchanged.
        byte[] newBuffer = Arrays.copyOf(buffer, buffer.length + len);
        System.arraycopy(b, 0, newBuffer, buffer.length, len);
        buffer = newBuffer;
    }

    public void addBytes(byte[] b) {
        addBytes(b, b.length);
    }

    /**
     * 取出缓存中size整数倍的最多字节，不足size时返回null
     */
    public byte[] getBytesBySize(int size) {
        // Integer division rounds down to whole blocks. For example, 37 bytes with size 16 gives
        // 32 bytes out and 5 kept; 10 bytes gives 0, which means null. A size of 0 throws
        // ArithmeticException.
        return take(buffer.length / size * size);
    }

    /**
     * 取出缓存中剩余的全部字节，为空时返回null
     */
    public byte[] getOtherBytes() {
        return take(buffer.length);
    }

    private byte[] take(int len) {
        // Returns null instead of an empty array, so callers must test for null.
        if (len == 0) {
            return null;
        }
        byte[] result = Arrays.copyOf(buffer, len);
        buffer = Arrays.copyOfRange(buffer, len, buffer.length);
        return result;
    }
}
