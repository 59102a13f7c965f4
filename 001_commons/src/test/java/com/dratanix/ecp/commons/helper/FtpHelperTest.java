/*
 * Runs FtpHelper against an in-process FtpServer that is started fresh for each test. It has one
 * write-enabled user whose home is a temporary folder, so every result can be checked directly on
 * disk. The tests cover single and batch upload into new remote directories, listing, single and
 * mapped download, rename, delete, a rejected login, and batches that contain a missing file.
 */
package com.dratanix.ecp.commons.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FtpHelper against an Apache FtpServer on a free loopback port.
 */
public class FtpHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;

    private int port;

    private File home;

    @Before
    public void startServer() throws Exception {
        // Binding port 0 makes the OS choose a free port; the probe is closed at once so that the
        // FTP listener can bind the same number.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        home = tmp.newFolder("home");

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        // User ecp with password secret gets WritePermission as its only authority, which allows
        // uploads, renames and deletes under home.
        BaseUser user = new BaseUser();
        user.setName("ecp");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
    }

    @After
    public void stopServer() {
        // Runs after each test, passing or failing, so no server is left listening.
        server.stop();
    }

    /**
     * Writes a UTF-8 file into the temp root, which the batch calls then use as their local
     * directory.
     */
    private File local(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void uploadListDownloadRenameDelete() throws Exception {
        FtpHelper ftp = new FtpHelper("127.0.0.1", port, "ecp", "secret");
        assertTrue(ftp.connect());

        // The arguments are the local path, the remote name and the remote directory; /docs does
        // not exist yet, so one.txt appearing under home/docs shows that the upload creates the
        // directory.
        assertTrue(ftp.upload(local("one.txt", "1").getPath(), "one.txt", "/docs"));
        local("two.txt", "2");
        local("three.txt", "3");
        // The batch form takes the names, the remote directory, and then the local directory,
        // given with a trailing separator.
        assertTrue(ftp.upload(Arrays.asList("two.txt", "three.txt"), "/more", tmp.getRoot().getPath() + File.separator));
        assertEquals("1", new String(Files.readAllBytes(new File(home, "docs/one.txt").toPath()), StandardCharsets.UTF_8));

        String[] listed = ftp.getFileList("/more");
        // Sorted so that the comparison does not depend on the server's listing order; getFileList
        // returns bare names.
        Arrays.sort(listed);
        assertArrayEquals(new String[] { "three.txt", "two.txt" }, listed);

        File back = new File(tmp.getRoot(), "back.txt");
        assertTrue(ftp.download(back.getPath(), "one.txt", "/docs"));
        assertEquals("1", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
        Map<String, String> many = new HashMap<String, String>();
        // Maps each remote path to its local target path.
        many.put("/more/two.txt", new File(tmp.getRoot(), "back2.txt").getPath());
        assertTrue(ftp.download(many));
        assertTrue(new File(tmp.getRoot(), "back2.txt").exists());

        assertTrue(ftp.rename("/more/three.txt", "/more/3.txt"));
        assertTrue(new File(home, "more/3.txt").exists());
        // delete takes the directory and the file name separately, while rename takes two full
        // paths.
        assertTrue(ftp.delete("/more", "3.txt"));
        assertFalse(new File(home, "more/3.txt").exists());
        ftp.close();
    }

    @Test
    public void wrongPasswordFailsToConnect() {
        try {
            new FtpHelper("127.0.0.1", port, "ecp", "wrong").connect();
            fail();
        } catch (BaseRuntimeException ex) {
            // A rejected login ends in a BaseRuntimeException with code 120 rather than a false
            // return.
            assertEquals("120", ex.getErrorCode());
        }
    }

    @Test
    public void batchTransfersReportAFileThatFails() throws Exception {
        FtpHelper ftp = new FtpHelper("127.0.0.1", port, "ecp", "secret");
        assertTrue(ftp.connect());
        local("here.txt", "h");
        // One name is missing: the batch returns false, yet here.txt is still uploaded, so a
        // single failure neither stops nor undoes the other transfers.
        assertFalse(ftp.upload(Arrays.asList("here.txt", "missing.txt"), "/batch", tmp.getRoot().getPath() + File.separator));
        assertTrue(new File(home, "batch/here.txt").exists());

        Map<String, String> many = new HashMap<String, String>();
        many.put("/batch/here.txt", new File(tmp.getRoot(), "h.txt").getPath());
        many.put("/batch/missing.txt", new File(tmp.getRoot(), "m.txt").getPath());
        // HashMap order is unspecified, so whichever entry comes first, here.txt must still be
        // fetched while the result is false.
        assertFalse(ftp.download(many));
        assertTrue(new File(tmp.getRoot(), "h.txt").exists());
        ftp.close();
    }
}
