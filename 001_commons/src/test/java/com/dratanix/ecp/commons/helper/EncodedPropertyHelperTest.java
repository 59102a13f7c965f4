/*
 * Exercises EncodedPropertyHelper on each location form used here: plain file paths, classpath:
 * and leading-slash resources, file, jar and http URLs, classpath*: merging, and the paas: prefix.
 * Every loaded key is expected both in the helper's Properties and in System properties. put
 * replaces existing values, putIfAbsent leaves them alone, missing sources are skipped, and reload
 * rereads a changed file on its interval. The tests write into global System properties under eph.
 * keys.
 */
package com.dratanix.ecp.commons.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

public class EncodedPropertyHelperTest {

    /**
     * Creates a UTF-8 temp file that is removed when the JVM exits, so each test gets its own
     * source.
     */
    private static File file(String text) throws IOException {
        File f = File.createTempFile("eph", ".properties");
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * spring.handlers keys are full namespace URIs, so this check matches only their endings.
     */
    private static boolean hasKeyEndingWith(Properties p, String end) {
        for (Object k : p.keySet()) {
            if (k.toString().endsWith(end)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loadsFileIntoItselfAndSystemProperties() throws Exception {
        // The comment line, the spaces around the first '=' and the second '=' inside b's value
        // test ordinary properties parsing: the key becomes eph.file.a and b's value is x=y.
        File f = file("# comment\neph.file.a = 1\neph.file.b=x=y\n");
        EncodedPropertyHelper helper = new EncodedPropertyHelper();
        helper.put(f.getPath());
        assertEquals("1", helper.getProp().getProperty("eph.file.a"));
        assertEquals("x=y", helper.getProp().getProperty("eph.file.b"));
        assertEquals("1", System.getProperty("eph.file.a"));
        assertFalse(helper.getProp().containsKey("# comment"));
    }

    @Test
    public void loadsClasspathResourceAndUrlLocations() throws Exception {
        EncodedPropertyHelper helper = new EncodedPropertyHelper();
        helper.put("classpath:eph-test.properties");
        assertEquals("from-classpath", helper.getProp().getProperty("eph.cp.value"));

        helper = new EncodedPropertyHelper();
        // A leading slash with no such file on disk is expected to resolve on the classpath,
        // giving the same value as classpath:.
        helper.put("/eph-test.properties");
        assertEquals("from-classpath", helper.getProp().getProperty("eph.cp.value"));

        helper = new EncodedPropertyHelper();
        helper.put(file("eph.url=file\n").toURI().toURL().toString());
        assertEquals("file", helper.getProp().getProperty("eph.url"));

        // spring.handlers is in several Spring jars: classpath*: merges them all
        helper = new EncodedPropertyHelper();
        helper.put("classpath*:META-INF/spring.handlers");
        assertTrue(hasKeyEndingWith(helper.getProp(), "schema/aop"));
        assertTrue(hasKeyEndingWith(helper.getProp(), "schema/context"));

        helper = new EncodedPropertyHelper();
        String jarUrl = getClass().getClassLoader().getResource("META-INF/spring.handlers").toString();
        // Precondition: the first spring.handlers found must sit inside a jar, so that the
        // jar:file: URL form is really exercised; on failure, the message shows the URL.
        assertTrue(jarUrl, jarUrl.startsWith("jar:file:"));
        helper.put(jarUrl);
        assertFalse(helper.getProp().isEmpty());
    }

    @Test
    public void loadsHttpAndConfigCenterLocations() throws Exception {
        // Port 0 lets the OS pick a free loopback port; stop(0) in finally shuts the server down
        // even when the assertion fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.properties", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = "eph.http=served\n".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        try {
            EncodedPropertyHelper helper = new EncodedPropertyHelper();
            helper.put("http://127.0.0.1:" + server.getAddress().getPort() + "/app.properties");
            assertEquals("served", helper.getProp().getProperty("eph.http"));
        } finally {
            server.stop(0);
        }

        // the config center stand-in started by scripts/services.sh
        EncodedPropertyHelper helper = new EncodedPropertyHelper();
        helper.put("paas:http://127.0.0.1:18090/properties?id=remote_app");
        assertEquals("hello from the config center", helper.getProp().getProperty("remote.greeting"));
    }

    @Test
    public void putOverridesAndPutIfAbsentKeepsAndMissingSourcesAreSkipped() throws Exception {
        // Trace: eph.kept starts as "system"; put skips the missing first path without throwing
        // and loads the second, so System now holds "file".
        System.setProperty("eph.kept", "system");
        EncodedPropertyHelper helper = new EncodedPropertyHelper();
        helper.put(Arrays.asList("/no/such/file.properties", file("eph.first=1\neph.kept=file\n").getPath()));
        assertEquals("1", helper.getProp().getProperty("eph.first"));
        assertEquals("file", System.getProperty("eph.kept"));

        System.setProperty("eph.kept", "system");
        // After System's eph.kept is reset, putIfAbsent leaves eph.first=1 and eph.kept=file in
        // the helper and "system" in System, but adds eph.new=3 to both, since that key was absent
        // from each.
        helper.putIfAbsent(Collections.singletonList(file("eph.first=2\neph.kept=again\neph.new=3\n").getPath()));
        assertEquals("1", helper.getProp().getProperty("eph.first"));
        assertEquals("file", helper.getProp().getProperty("eph.kept"));
        assertEquals("system", System.getProperty("eph.kept"));
        assertEquals("3", System.getProperty("eph.new"));
    }

    @Test
    public void reloadReadsChangedSourcesOnItsInterval() throws Exception {
        File f = file("eph.reload=1\n");
        EncodedPropertyHelper helper = new EncodedPropertyHelper();
        // Uses a 5000 ms interval; sleeping 6000 ms after the rewrite leaves room for a check to
        // see the new modification time and refresh both the helper and System.
        helper.reload(Collections.singletonList(f.getPath()), 5000);
        assertEquals("1", helper.getProp().getProperty("eph.reload"));
        Files.write(f.toPath(), "eph.reload=2\n".getBytes(StandardCharsets.UTF_8));
        Thread.sleep(6000);
        assertEquals("2", helper.getProp().getProperty("eph.reload"));
        assertEquals("2", System.getProperty("eph.reload"));
    }
}
