/*
 * Checks that the local config is reloaded after its file changes. A static block copies the
 * classpath fw.config.xml to a temp file and points the fw.config system property at it before any
 * test code reads the config. The test then rewrites the env value of resource "test" in that copy
 * and polls once a second, for up to 45 seconds, which is longer than the 30 s scan interval,
 * until the new value is seen.
 */
package com.dratanix.ecp.paas.impl.locate;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * fw.config names the file, as on an application's command line; a change to it is read again on the
 * config's scan interval (30 s).
 */
public class FwLocalConfigReloadTest {

    private static final File CONFIG;

    static {
        try {
            CONFIG = File.createTempFile("fw.config", ".xml");
            CONFIG.deleteOnExit();
            Files.copy(Paths.get(FwLocalConfigReloadTest.class.getResource("/fw.config.xml").toURI()), CONFIG.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        // Set in the static initializer, before the first FwPaasConfig call, so the first config
        // load reads this copy.
        System.setProperty("fw.config", CONFIG.getPath());
    }

    @Test
    public void changedFileIsReadAgain() throws Exception {
        assertEquals("test", FwPaasConfig.getResourceEnvironment("test").get("env"));
        String xml = new String(Files.readAllBytes(CONFIG.toPath()), StandardCharsets.UTF_8);
        Files.write(CONFIG.toPath(), xml.replace("<env>test</env>", "<env>changed</env>").getBytes(StandardCharsets.UTF_8));
        // Moves the modification time a second ahead, so the file counts as changed even if the
        // rewrite falls in the same file-time tick as the copy.
        CONFIG.setLastModified(System.currentTimeMillis() + 1000);
        for (int i = 0; i < 45 && !"changed".equals(FwPaasConfig.getResourceEnvironment("test").get("env")); i++) {
            Thread.sleep(1000);
        }
        assertEquals("changed", FwPaasConfig.getResourceEnvironment("test").get("env"));
    }
}
