/*
 * Keeps a map of settings read from a URL that a subclass supplies, along with the parser that
 * turns the stream into that map. initialize reads the source once. If timed reload was switched
 * on beforehand, it also schedules a periodic check that compares the source's last-modified value
 * with the one recorded at the last good load, and reads the source again when they differ. The
 * current map is held in the volatile field props and is replaced as a whole on each successful
 * load.
 */
package com.dratanix.ecp.commons.helper;

import com.dratanix.ecp.commons.utils.CloseUtil;
import com.dratanix.ecp.commons.utils.ThreadPoolUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 可重新加载的配置：读取来源一次，开启定时重载时按间隔检查来源的修改时间，变化后重新读取
 */
public abstract class ReloadableProperties {

    private static final Logger logger = LoggerFactory.getLogger(ReloadableProperties.class);

    /**
     * Static, so the periodic checks of every instance run on this one scheduler.
     */
    private static ScheduledExecutorService service = ThreadPoolUtil.newScheduledExecutorService(1,
            "RP-Reload");

    /** 加载的配置 */
    protected volatile Map props;

    /**
     * Must be set before initialize, which reads it once; changing it afterwards neither starts
     * nor stops the check.
     */
    private boolean timingReload;

    /** 来源最后修改时间 */
    private long lastModified;

    public void setTimingReload(boolean timingReload) {
        this.timingReload = timingReload;
    }

    /**
     * 首次加载，开启定时重载时启动检查
     */
    public void initialize() {
        load();
        if (timingReload) {
            long interval = getScanInterval();
            // With a fixed delay, the first check comes one interval after the first load, and
            // each later check comes one interval after the previous one ends; a zero or negative
            // interval makes scheduleWithFixedDelay throw IllegalArgumentException.
            service.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // lastModified returns -1 when the source cannot be opened, which never equals
                    // a recorded value, so load is tried again at each interval while the source
                    // stays unreachable.
                    if (lastModified(getSourceURL()) != lastModified) {
                        load();
                    }
                }
            }, interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    private void load() {
        URL url = getSourceURL();
        InputStream in = null;
        try {
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            // Read before the body so that the recorded time belongs to the content being parsed;
            // it is stored only after reload succeeds, so after a failed load the old map stays
            // and the next check retries.
            long modified = con.getLastModified();
            in = con.getInputStream();
            // The previous map is handed in as tarStorage; it is null on the first load.
            props = reload(in, props);
            lastModified = modified;
        } catch (Exception ex) {
            logger.warn("load source[{}] error:{}", url, ex.getMessage());
        } finally {
            CloseUtil.closeSilently(in);
        }
    }

    private static long lastModified(URL url) {
        try {
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            try {
                return con.getLastModified();
            } finally {
                CloseUtil.closeSilently(con.getInputStream());
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    protected abstract long getScanInterval();

    protected abstract URL getSourceURL();

    protected abstract Map reload(InputStream in, Map tarStorage);
}
