/*
 * JNA binding to the native library FtMb. The library is loaded when the interface is first
 * initialised, so a missing library fails at the first use of INSTANCE.
 */
package cn.net.calladex.edi.util;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * 透明加密驱动库：读取驱动为文件保存的DRM文件头
 */
public interface FtMbLibrary extends Library {

    FtMbLibrary INSTANCE = Native.load("FtMb", FtMbLibrary.class);

    /**
     * @return 0成功
     */
    int dsmread(String path, byte[] head, int len);
}
