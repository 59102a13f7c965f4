package com.dratanix.ecp.paas.core.das.dbas;

import java.util.List;

/**
 * The database connection service.
 * 
 */

public interface DbConnectService {

    /**
     * @param shardingFactor key for sharding if use it, such as userId
     * @return
     */
    public DbConnectProfile getConnectProfile(String shardingFactor);
    
    /**
     * @param shardingFactor key for sharding if use it, such as userId
     * @param tbName the table name or prefix for shard
     * @return
     */
    public DbConnectProfile getConnectProfile(String shardingFactor, String tbName);
    
    public List<DbConnectProfile> getConnectProfiles(String shardingFactor);
    
    public String getWritePoolAlias(String tableName);
}
