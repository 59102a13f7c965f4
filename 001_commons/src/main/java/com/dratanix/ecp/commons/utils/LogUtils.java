/*
 * Sends messages to four log4j loggers, one each for errors, debug, actions and database activity,
 * each looked up by name when the class loads; the log4j configuration decides where each name's
 * output goes.
 */
package com.dratanix.ecp.commons.utils;

import org.apache.log4j.Logger;

public class LogUtils {

    private static Logger errorLogger = Logger.getLogger("errorfile");

    private static Logger debugLogger = Logger.getLogger("debugfile");

    private static Logger actionLogger = Logger.getLogger("actionfile");
    
    private static Logger dbLogger = Logger.getLogger("dbfile");

    public static void error(String message) {
        errorLogger.error(message);
    }

    public static void error(String message, Exception ex) {
        errorLogger.error(message, ex);
    }

    public static void debug(String message) {
        // Logged at DEBUG level, so it is dropped unless this logger's configured threshold allows
        // DEBUG.
        debugLogger.debug(message);
    }

    public static void action(String message) {
        actionLogger.info(message);
    }
    
    
    public static void db(String message){
        dbLogger.info(message);
    }

}
