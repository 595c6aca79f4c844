/*
 * Routes all SDK logging through one java.util.logging logger. The info methods log plain messages
 * and exceptions, and setPath can add a file handler once per JVM, after which records go to that
 * file as well as to the logger's other handlers.
 */
package cn.net.calladex.edi.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class DsmLogger {

    private static final Logger LOG = Logger.getLogger("cn.net.calladex.edi");

    /**
     * Read and written only inside synchronized setPath, so two callers cannot both add a handler.
     */
    private static boolean fileHandlerAdded = false;

    public static Logger getLog() {
        return LOG;
    }

    public static void info(String message) {
        LOG.info(message);
    }

    public static void info(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        // The message and the full stack trace form a single INFO record.
        LOG.info(t.getMessage() + "\n" + sw);
    }

    /**
     * 日志同时写入指定目录下的文件（只设置一次）
     */
    public static synchronized void setPath(String folder) {
        // Once a handler has been added, later calls are ignored even if they name a different
        // folder.
        if (fileHandlerAdded) {
            return;
        }
        try {
            // Opens the log file in append mode, so restarts add to the existing file.
            FileHandler handler = new FileHandler(folder + File.separator + "drm-sdk.log", true);
            handler.setFormatter(new SimpleFormatter());
            LOG.addHandler(handler);
            // Set only after the handler is attached, so a call that failed can be retried with
            // another folder.
            fileHandlerAdded = true;
        } catch (IOException e) {
            // A folder that cannot be written is reported as a warning; the caller gets no
            // exception.
            LOG.warning("cannot write log to " + folder + ":" + e.getMessage());
        }
    }
}
