/*
 * Checks that each LogUtils method writes to its own log4j category at a fixed level.
 */
package com.dratanix.ecp.commons.utils;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class LogUtilsTest {

    @Test
    public void writesToItsNamedCategories() {
        StringWriter out = new StringWriter();
        // %c:%p:%m; prints category, level and message, so a single string records all four calls
        // in order.
        WriterAppender appender = new WriterAppender(new PatternLayout("%c:%p:%m;"), out);
        // Setting DEBUG on every category keeps any of the four calls from being filtered out.
        for (String category : new String[] { "errorfile", "debugfile", "actionfile", "dbfile" }) {
            Logger.getLogger(category).addAppender(appender);
            Logger.getLogger(category).setLevel(Level.DEBUG);
        }
        LogUtils.error("e");
        LogUtils.debug("d");
        LogUtils.action("a");
        LogUtils.db("sql");
        assertEquals("errorfile:ERROR:e;debugfile:DEBUG:d;actionfile:INFO:a;dbfile:INFO:sql;", out.toString());
    }
}
