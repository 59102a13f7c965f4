/*
 * Plain mutable holder for one database request. It carries an id, SQL text with positional
 * parameters or a stored-procedure name with input parameters, and a sharding hash, timeout and
 * response threshold. Each getter returns what its setter last stored, with no checks. toString
 * prints a short summary for debugging.
 */
package com.dratanix.ecp.paas.impl.das.dbas;

import com.dratanix.ecp.paas.core.das.dbas.DbAccessRequest;

public class DbAccessRequestImpl implements DbAccessRequest
{
    private String   id         = null;
    private String   sql        = null;
    private String   hash       = null;
    /**
     * Timeout and threshold default to 0, and every other field to null, until set.
     */
    private long     reqTimeout = 0;
    private int      threshold  = 0;
    private String   storeProcedureName    = null;
    private Object[] storeProcedureInParams     = null;

    private Object[] sqlParams = null;
    
    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public long getRequestTimeout()
    {
        return reqTimeout;
    }

    @Override
    public int getResponseThreshold()
    {
        return threshold;
    }

    @Override
    public String getShardingHashCode()
    {
        return hash;
    }

    @Override
    public String getSql()
    {
        return sql;
    }

    @Override
    public void setId(String reqId)
    {
        id = reqId;
    }

    @Override
    public void setRequestTimeout(long timeout)
    {
        reqTimeout = timeout;
    }

    @Override
    public void setResponseThreshold(int max)
    {
        threshold = max;
    }

    @Override
    public void setShardingHashCode(String hashcode)
    {
        hash = hashcode;
    }

    @Override
    public void setSql(String sql)
    {
        this.sql = sql;
    }
    @Override
    public String getStoreProcedureName()
    {
        return storeProcedureName;
    }

    @Override
    public Object[] getStoreProcedureInParams()
    {
        return storeProcedureInParams;
    }

    @Override
    public void setStoreProcedureName(String storeProcedureName)
    {
        this.storeProcedureName = storeProcedureName;
    }

    @Override
    public void setStoreProcedureInParams(Object[] inParams)
    {
        // Stores the caller's array itself, so later changes to that array show through
        // getStoreProcedureInParams.
        this.storeProcedureInParams = inParams;
    }

    /**
     * Prints id, SQL, hash, threshold and timeout only; the SQL parameters, the stored-procedure
     * name and its inputs do not appear in the output.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" @").append(this.getClass().getSimpleName()).append("{\n");
        sb.append("\n id:").append(this.id).append(",");
        sb.append("\n sql:").append(this.sql).append(",");
        sb.append("\n hash:").append(this.hash).append(",");
        sb.append("\n threshold:").append(this.threshold).append(",");
        sb.append("\n timeout:").append(this.reqTimeout);
        sb.append("}");

        return sb.toString();
    }

    @Override
    public Object[] getSqlParameters()
    {
        return sqlParams;
    }

    @Override
    public void setSqlParameters(Object[] sqlParams)
    {
        // Keeps the caller's array rather than a copy, as with the stored-procedure inputs.
        this.sqlParams = sqlParams;
    }
}
