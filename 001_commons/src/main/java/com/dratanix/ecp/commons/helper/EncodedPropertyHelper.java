/*
 * Reads key=value lines from files, classpath resources, every matching classpath resource, JSON
 * item lists fetched over HTTP, or http, file and jar URLs. It merges them into one in-memory
 * Properties and into the JVM system properties. Every location passed to the single-URL loader is
 * remembered in locations. reload re-reads all of them immediately and then again after each
 * interval on a one-thread scheduler. put lets later values win, while putIfAbsent keeps values
 * that are already present.
 */
package com.dratanix.ecp.commons.helper;

import com.dratanix.ecp.commons.utils.CloseUtil;
import com.dratanix.ecp.commons.utils.JsonUtil;
import com.dratanix.ecp.commons.utils.ThreadPoolUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 编码机器属性文件
 */
public class EncodedPropertyHelper {

    /** LOGGER */
    private static final Logger logger = LoggerFactory
            .getLogger(EncodedPropertyHelper.class);

    /**
     * One-thread scheduler on which reload chains its repeated re-reads.
     */
    private static ScheduledExecutorService service = ThreadPoolUtil
            .newScheduledExecutorService(1, "EPH-Reload");

    /** 单例对象 */
    private static EncodedPropertyHelper instance;

    /**
     * Creates the object lazily on first call; reload(String) also replaces it with whichever
     * object ran the reload.
     */
    public static EncodedPropertyHelper getInstance() {
        if (instance == null) {
            instance = new EncodedPropertyHelper();
        }
        return instance;
    }

    /** 属性 */
    private Properties prop;

    /** 加载的属性 */
    private Set<String> locations;

    /**
     * 间隔刷新检测
     */
    private long interval = 1000 * 60 * 5;

    public Properties getProp() {
        return prop;
    }

    /**
     * Loads each location in iteration order and copies its entries into one result, so a later
     * location overrides an earlier one with the same key. A location that throws is logged and
     * skipped, and a null or empty collection yields an empty Properties.
     */
    private Properties loadFrom(Collection<String> urls) {
        Properties op = new Properties();
        if (urls != null && urls.size() > 0) {
            for (String i : urls) {
                try {
                    Properties p = loadFrom(i);
                    if (p != null && p.size() > 0) {
                        for (Map.Entry e : p.entrySet()) {
                            String k = (String) e.getKey();
                            String v = (String) e.getValue();
                            op.setProperty(k, v);

                            logger.debug("set property k:{}, v:{}", k, v);
                        }
                    }
                } catch (Exception ex) {
                    logger.warn("config error with location:{}, ex:{}", i,
                            ex.getMessage());
                }
            }

            return op;
        }

        return op;
    }

    /**
     * A simple line parser rather than Properties.load: each line is trimmed, lines starting with
     * # are skipped, and the line is split at the first '=' only. For example, "a = b=c" stores
     * key "a" with value "b=c". There are no escapes, continuation lines or ':' separators. A bad
     * line is logged and the rest are still read, and the reader is closed when parsing ends.
     */
    private void loadFrom(Properties prop, LineNumberReader lnr) {
        if (lnr != null && prop != null) {
            try {
                String line = null;
                while ((line = lnr.readLine()) != null) {
                    try {
                        line = line.trim();
                        if (line.startsWith("#")) {// 注释
                            continue;
                        }
                        int s = line.indexOf('=');
                        // s > 0 needs an '=' that is not the first character, so lines with no '='
                        // or with an empty key are dropped.
                        if (s > 0) {
                            String k = line.substring(0, s).trim();
                            String v = line.substring(s + 1).trim();

                            // An entry is kept only if both key and value are at most 1024 chars;
                            // each oversized part is logged separately.
                            if (k.length() <= 1024 && v.length() <= 1024) {
                                prop.put(k, v);
                            }
                            if (k.length() > 1024) {
                                logger.warn(
                                        "property deprecated big key[{}bytes] k:{}, v:{}",
                                        1024, k, v);
                            }
                            if (v.length() > 1024) {
                                logger.warn(
                                        "property deprecated big value[{}bytes] k:{}, v:{}",
                                        1024, k, v);
                            }
                        }
                    } catch (Exception iex) {
                        logger.warn("config lnr[{}] error:{}", lnr,
                                iex.getMessage());
                    }
                }
            } catch (Exception ex) {
                logger.warn("load Reader to properties error:{}",
                        ex.getMessage());
            } finally {
                CloseUtil.closeSilently(lnr);
            }
        } else {
            logger.debug("reader[{}] or prop[{}]  is null", lnr, prop);
        }
    }

    /**
     * Picks the source from the form of the string and tries the forms in this order: an existing
     * file path, a leading "/" resolved against this class, "classpath:", "classpath*:", "paas:",
     * and finally a parsed URL. Branches that only open a reader leave it in lnr for the shared
     * parse below. Branches that parse by themselves leave lnr null. Failures are logged and
     * return whatever entries were already collected.
     */
    private Properties loadFrom(String url) {
        if (locations == null) {
            locations = new CopyOnWriteArraySet<String>();
        }
        // Recording happens before any loading, so even a location that fails is retried by
        // reload. The set ignores duplicates.
        locations.add(url);

        Properties p = new Properties();

        FileReader fr = null;
        StringReader sr = null;
        LineNumberReader lnr = null;

        InputStreamReader ir = null;
        FileInputStream fin = null;

        try {
            if (url != null) {
                File file = new File(url);

                // A real file wins over every prefix. FileReader uses the platform default
                // charset, while the other branches decode as utf-8.
                if (file.exists() && file.isFile()) {
                    fr = new FileReader(url);
                    lnr = new LineNumberReader(fr);
                } else if (url.startsWith("/")) {
                    ir = new InputStreamReader(this.getClass()
                            .getResourceAsStream(url), "utf-8");
                    lnr = new LineNumberReader(ir);
                } else if (url.startsWith("classpath:")) {
                    try {
                        String loc = url.substring("classpath:".length());

                        ir = new InputStreamReader(this.getClass()
                                .getClassLoader().getResourceAsStream(loc),
                                "utf-8");

                        lnr = new LineNumberReader(ir);
                    } catch (Exception ex) {
                        logger.warn("force classpath to properties error:{}",
                                ex.getMessage());
                    }

                } else if (url.startsWith("classpath*:")) {
                    try {
                        String loc = url.substring("classpath*:".length());
                        // Collects every resource with this name across the class loader's path,
                        // e.g. the same properties file packaged in several jars.
                        Enumeration<URL> resourceUrls = this.getClass()
                                .getClassLoader().getResources(loc);
                        if (resourceUrls.hasMoreElements()) {
                            while (resourceUrls.hasMoreElements()) {
                                try {
                                    URL u = resourceUrls.nextElement();

                                    URLConnection con = u.openConnection();
                                    // Caching is turned off so each reload reads current resource
                                    // content rather than a cached copy.
                                    con.setUseCaches(false);

                                    InputStreamReader iisr = new InputStreamReader(
                                            con.getInputStream(), "utf-8");
                                    LineNumberReader ilnr = new LineNumberReader(
                                            iisr);
                                    // Parses each resource straight into p, so a later resource
                                    // overrides an earlier one on the same key.
                                    this.loadFrom(p, ilnr);
                                } catch (Exception iex) {
                                    logger.warn(
                                            "force URL@classpath* to properties error:{}",
                                            iex.getMessage());
                                }
                            }
                        } else {
                            logger.debug("force classpath* not found:{}", loc);
                        }
                    } catch (Exception ex) {
                        logger.warn("force classpath* to properties error:{}",
                                ex.getMessage());
                    }

                } else if (url.startsWith("paas:")) {
                    logger.info("paas:{}", url);
                    try {
                        String remoteUrl = url.substring("paas:".length());

                        String rtv = HttpClientHelper.getInstance().get(
                                remoteUrl);
                        // The response must be a JSON object with an "items" list of {"k","v"}
                        // objects. For example, {"items":[{"k":"a","v":"1"}]} yields a=1. A null k
                        // or v makes Properties.put throw; items stored before that remain in p.
                        @SuppressWarnings("unchecked")
                        Map<String, Object> json = (Map<String, Object>) JsonUtil
                                .toBean(rtv, Map.class);

                        @SuppressWarnings("unchecked")
                        List<Map<String, String>> items = (List<Map<String, String>>) json
                                .get("items");

                        if (items != null) {
                            for (Map<String, String> i : items) {
                                String k = i.get("k");
                                String v = i.get("v");

                                p.put(k, v);
                            }
                        }

                    } catch (Exception ex) {
                        logger.warn("force pass* to properties error:{}",
                                ex.getMessage());
                    }
                } else {
                    try {
                        URL u = new URL(url);

                        // Only the exact protocol "http" is fetched. Protocols other than http,
                        // file and jar reach the not-found branch.
                        if ("http".equals(u.getProtocol())) {
                            String res = HttpClientHelper.getInstance().get(url);

                            sr = new StringReader(res);
                            lnr = new LineNumberReader(sr);
                        } else if ("file".equals(u.getProtocol())) {
                            File uf = new File(u.getPath());

                            fin = new FileInputStream(uf);

                            ir = new InputStreamReader(fin, "utf-8");
                            lnr = new LineNumberReader(ir);
                        } else if ("jar".equals(u.getProtocol())) {
                            // Splits a jar URL path such as "file:/x/app.jar!/conf/a.properties"
                            // into "file:/x/app.jar" and "/conf/a.properties". substring(5) strips
                            // "file:", and substring(1) strips the entry's leading slash.
                            String[] info = u.getPath().split("\\!");

                            File f = new File(info[0].substring(5));
                            JarFile jf = null;
                            try {
                                jf = new JarFile(f, false,
                                        ZipFile.OPEN_READ);

                                ZipEntry ze = jf.getEntry(info[1].substring(1));
                                ir = new InputStreamReader(
                                        jf.getInputStream(ze), "utf-8");
                                lnr = new LineNumberReader(ir);
                                // 读取须在关闭JarFile之前完成
                                this.loadFrom(p, lnr);
                                // Cleared so the shared parse below sees null and does not read a
                                // reader that was already consumed and closed.
                                lnr = null;

                            } catch (Exception iex) {
                                logger.warn("JAR to properties error:{}",
                                        iex.getMessage());
                            } finally {
                                if (jf != null) {
                                    try {
                                        jf.close();
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                }
                            }
                        } else {
                            logger.warn("not found:{}", url);
                        }
                    } catch (Exception ex) {
                        // Strings that are not URLs at all, such as "app.properties", end up here
                        // and are retried as a plain class loader resource.
                        logger.warn("URL to properties error:{}", ex.getMessage());
                        try {
                            ir = new InputStreamReader(this.getClass()
                                    .getClassLoader().getResourceAsStream(url),
                                    "utf-8");

                            lnr = new LineNumberReader(ir);
                        } catch (Throwable thr) {
                            logger.warn(
                                    "default classpath to properties error:{}",
                                    thr.getMessage());
                        }
                    }
                }

                // Shared parse point for every branch that only opened a reader. A null reader
                // just logs at debug level.
                this.loadFrom(p, lnr);
            }

        } catch (Exception ex) {
            logger.warn("load URL[{}] for properties fail", url);
        } finally {
            // Closes every reader and stream any branch may have opened, whichever branch ran.
            CloseUtil.closeSilently(lnr);
            CloseUtil.closeSilently(ir);
            CloseUtil.closeSilently(sr);
            CloseUtil.closeSilently(fr);
            CloseUtil.closeSilently(fin);
        }

        logger.debug("load properties:{}", p);

        return p;
    }

    /**
     * Loads and merges all locations first, then applies the result with overwrite semantics.
     */
    public void put(Collection<String> urls) {
        Properties p = loadFrom(urls);

        this.put(p);
    }

    /**
     * Each entry overwrites both the helper's Properties and the JVM system property of the same
     * name. Keys that vanish from a source are never removed.
     */
    public void put(Properties p) {
        if (this.prop == null) {
            this.prop = new Properties();
        }

        if (p != null && p.size() > 0) {
            for (Map.Entry e : p.entrySet()) {
                String k = (String) e.getKey();
                String v = (String) e.getValue();

                this.prop.setProperty(k, v);
                System.setProperty(k, v);
            }
        }

    }

    public void put(String url) {
        Properties p = loadFrom(url);

        this.put(p);
    }

    /**
     * Loads all locations, then applies only the missing keys.
     */
    public void putIfAbsent(List<String> urls) {
        Properties p = loadFrom(urls);

        this.putIfAbsent(p);
    }

    /**
     * The two stores are checked independently. A key already set as a system property can still
     * be added to the helper's Properties, and the reverse also holds.
     */
    public void putIfAbsent(Properties p) {
        if (this.prop == null) {
            this.prop = new Properties();
        }

        if (p != null && p.size() > 0) {
            for (Map.Entry e : p.entrySet()) {
                String k = (String) e.getKey();
                String v = (String) e.getValue();

                String pv = (String) this.prop.get(k);
                if (pv == null) {
                    this.prop.setProperty(k, v);

                    logger.debug("set prop k:{}, v:{}", k, v);
                }

                String ov = System.getProperty(k);
                if (ov == null) {
                    System.setProperty(k, v);

                    logger.info("set system property k:{}, v:{}", k, v);
                }
            }
        }

    }

    public void putIfAbsent(String url) {
        Properties p = loadFrom(url);

        this.putIfAbsent(p);
    }

    /**
     * Uses the current interval, which starts at 1000 * 60 * 5 = 300000 ms.
     */
    public void reload(final List<String> urls) {
        this.reload(urls, this.interval);
    }

    /**
     * Adds the urls to locations, which also holds every location loaded earlier through the
     * single-URL loader. Values under 5000 ms are ignored, so asking for 2000 keeps the previous
     * interval, e.g. 300000. The first run happens synchronously on the caller's thread. Each call
     * starts its own chain of runs, and every chain reads the shared interval when it schedules
     * its next run.
     */
    public void reload(final List<String> urls, final long millis) {
        if (locations == null) {
            locations = new CopyOnWriteArraySet<String>();
        }
        if (urls != null) {
            locations.addAll(urls);
        }

        if (millis >= 1000 * 5) {
            this.interval = millis;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Re-applies every location with overwrite semantics, so changed values
                    // replace old ones in both stores.
                    put(locations);

                } catch (Exception ex) {
                    logger.warn("reload locations[{}] error:{}", locations,
                            ex.getMessage());
                } finally {
                    // 每次检测完后，间隔interval毫秒再检测一次
                    service.schedule(this, interval, TimeUnit.MILLISECONDS);
                }
            }
        };
        // Runs immediately, and the finally block inside the task then schedules the next run even
        // if this one failed.
        task.run();
    }

    /**
     * Wraps the single url in a list, and afterwards makes this object the one getInstance
     * returns.
     */
    public void reload(final String url) {
        List<String> urls = new ArrayList<String>();
        urls.add(url);

        this.reload(urls);

        instance = this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("@").append(this.getClass().getSimpleName()).append("{");
        sb.append("locations:").append(locations).append(",");
        sb.append("prop:").append(prop);
        sb.append("}");
        return sb.toString();
    }
}
