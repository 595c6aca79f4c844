/*
 * Provides the process-wide DrmAgentInf by loading drm-config.properties into a DrmAgentConfig and
 * handing it to DrmAgentImpl.initConfig. The first getInstance call builds the single instance,
 * either from an explicit file path or by searching the classpath; later calls return it
 * unchanged, whatever path they pass. Any failure while loading is thrown from getInstance as a
 * DrmException and no instance is stored, so the next call tries again.
 */
package cn.net.calladex.edi.client;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.util.DsmLogger;
import org.apache.commons.io.IOUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DrmAgent extends DrmAgentImpl {

    private static DrmAgentInf instance;

    public static synchronized DrmAgentInf getInstance() throws DrmException {
        if (DrmAgent.instance == null) {
            synchronized (DrmAgentImpl.class) {
                if (DrmAgent.instance == null) {
                    DrmAgent.instance = new DrmAgent(null);
                }
            }
        }

        return DrmAgent.instance;
    }

    /**
     * Example: getInstance("a.properties") followed by getInstance("b.properties") returns the
     * agent built from a.properties both times.
     */
    public static synchronized DrmAgentInf getInstance(String filePath) throws DrmException {
        if (DrmAgent.instance == null) {
            synchronized (DrmAgentImpl.class) {
                if (DrmAgent.instance == null) {
                    DrmAgent.instance = new DrmAgent(filePath);
                }
            }
        }

        return DrmAgent.instance;
    }

    private DrmAgent(String filePath) throws DrmException {
        try {
            initConfig(filePath);
        } catch (Exception e) {
            throw new DrmException(e);
        }
        DsmLogger.info("init config successfully.");
    }

    private void initConfig(String filePath) throws DrmException {
        DrmAgentConfig config = new DrmAgentConfig();
        InputStream in = null;
        try {
            Properties res = new Properties();
            if (filePath != null) {
                try {
                    in = new FileInputStream(filePath);
                } catch (FileNotFoundException e) {
                    throw new DrmException("config file:" + filePath + " not found.");
                }
            } else {
                in = ClassLoader.getSystemResourceAsStream("drm-config.properties");
                // Lookup order is drm-config.properties via the system class loader, then via this
                // class's loader, then conf/drm-config.properties via each; the first stream found
                // is used.
                if (in == null) {
                    in = this.getClass().getClassLoader().getResourceAsStream("drm-config.properties");
                }
                if (in == null) {
                    in = ClassLoader.getSystemResourceAsStream("conf/drm-config.properties");
                }
                if (in == null) {
                    in = this.getClass().getClassLoader().getResourceAsStream("conf/drm-config.properties");
                }
                if (in == null) {
                    DsmLogger.info("cannot find drm-config.properties in ClassPath.");
                    throw new DrmException("cannot find drm-config.properties in ClassPath.");
                }
            }
            res.load(in);
            config.setServerIp(res.getProperty("drm.serverip"));
            // Missing keys take defaults: port 8080, refresh interval 60, and the policy path from
            // the user.dir system property.
            config.setPort(Integer.parseInt(res.getProperty("drm.port", "8080")));
            String secure = res.getProperty("drm.secure");
            if (secure != null) {
                // Boolean.valueOf yields true only for "true" in any case; when the key is absent
                // the config's own default stays.
                config.setSecure(Boolean.valueOf(secure));
            }
            config.setUserId(res.getProperty("drm.user"));
            config.setPassword(res.getProperty("drm.password"));
            config.setPath(res.getProperty("drm.path"));
            config.setPolicyPath(res.getProperty("policy.path"));
            if (config.getPolicyPath() == null) {
                config.setPolicyPath(System.getProperty("user.dir"));
            }
            config.setPolicyRefreshInterval(Integer.parseInt(res.getProperty("policy.refresh.interval", "60")));

            super.initConfig(config);
        } catch (IOException e) {
            DsmLogger.info(e);
            throw new DrmException(e.getMessage(), e);
        } finally {
            // closeQuietly accepts the null stream left when the lookup fails.
            IOUtils.closeQuietly(in);
        }
    }
}
