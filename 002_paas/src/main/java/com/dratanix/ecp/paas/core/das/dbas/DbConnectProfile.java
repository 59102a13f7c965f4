/*
 * Pairs a JDBC Connection with its pool alias and a context-initialization time.
 */
package com.dratanix.ecp.paas.core.das.dbas;

import java.sql.Connection;

/**
 * The database connection profile.
 * 
 */
public interface DbConnectProfile {
    public Connection getConnection();
    
    public String getDbPoolAlias();
    
    public long initializedContextTime();
}
