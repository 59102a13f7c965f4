package com.dratanix.ecp.commons.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class EncodedPropertyHelperTest {

    @Test
    public void loadsFileIntoItselfAndSystemProperties() throws Exception {
        File f = File.createTempFile("eph", ".properties");
        f.deleteOnExit();
        Files.write(f.toPath(), "# comment\neph.file.a = 1\neph.file.b=x=y\n".getBytes(StandardCharsets.UTF_8));
        EncodedPropertyHelper helper = new EncodedPropertyHelper();
        helper.put(f.getPath());
        assertEquals("1", helper.getProp().getProperty("eph.file.a"));
        assertEquals("x=y", helper.getProp().getProperty("eph.file.b"));
        assertEquals("1", System.getProperty("eph.file.a"));
        assertFalse(helper.getProp().containsKey("# comment"));
    }

    @Test
    public void loadsClasspathLocation() {
        EncodedPropertyHelper helper = new EncodedPropertyHelper();
        helper.put("classpath:eph-test.properties");
        assertEquals("from-classpath", helper.getProp().getProperty("eph.cp.value"));
    }
}
