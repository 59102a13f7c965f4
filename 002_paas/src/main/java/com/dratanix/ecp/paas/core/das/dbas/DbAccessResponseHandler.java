package com.dratanix.ecp.paas.core.das.dbas;

/**
 * The response handler for DbAccessService.
 * 
 */
public interface DbAccessResponseHandler {
    
    /**
     * on response event handle
     * 
     * @param res
     */
    public void handle(DbAccessResponse res);
}
