package com.dratanix.ecp.paas.core.das.dbas;

import java.util.List;

/**
 * The database connection service.
 * 
 */

public interface DbConnectService {

    /**
     * @param alias the connection pool alias, that is a datasource's service id
     * @return
     */
    public DbConnectProfile getConnectProfile(String alias);
    
    /**
     * @param rwMode "w" for the master, else a readable slave
     * @param shardingFactor key for sharding if use it, such as userId
     * @return
     */
    public DbConnectProfile getConnectProfile(String rwMode, String shardingFactor);
    
    /**
     * Every profile for one mode, such as all readable slaves.
     */
    public List<DbConnectProfile> getConnectProfiles(String rwMode);
    
    /**
     * Alias of the master pool that shardingFactor resolves to.
     */
    public String getWritePoolAlias(String shardingFactor);
}
