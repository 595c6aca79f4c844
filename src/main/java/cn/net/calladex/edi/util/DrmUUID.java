/*
 * Converts between the 8-4-4-4-12 UUID text form and 16 raw bytes through hex.
 */
package cn.net.calladex.edi.util;

import java.util.regex.Pattern;

public class DrmUUID {

    private static final Pattern UUID_PATTERN = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * 8-4-4-4-12格式的UUID转16字节，格式不符时返回null
     */
    public static byte[] UUID2bytes(String uuid) {
        // A null or wrongly shaped string gives null instead of throwing; callers must check for
        // it.
        if (uuid == null || !UUID_PATTERN.matcher(uuid).matches()) {
            return null;
        }
        // Without the hyphens the text has exactly 32 hex digits, which become 16 bytes; uppercase
        // digits parse as well.
        return RadixUtils.hexStringToBytes(uuid.replace("-", ""));
    }

    public static String bytes2UUID(byte[] bytes) {
        // Needs at least 16 bytes, or substring throws. The output is always lowercase, so
        // uppercase input text does not come back identical.
        String hex = RadixUtils.bytesToHexString(bytes);
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32);
    }
}
