/*
 * Holds string keys used to read framework configuration entries: service id, services, database
 * pool, mapping number, master number, node type and pool id.
 */
package com.dratanix.ecp.paas.impl.consts;

public class FwConfigConsts
{
    
    public final static String SERVICE_ID  = "service_id";
    
    public final static String SERVICES     = "services";

    public final static String DB_POOL     = "dbPool";

    public final static String MAPPING_NO  = "mapping_no";
    
    public final static String MASTER_NO   = "masterNo";

    public final static String NODE_TYPE   = "node_type";

    public final static String POOL_ID     = "pool_id";

}
