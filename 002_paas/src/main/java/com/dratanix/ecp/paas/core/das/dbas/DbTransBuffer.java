/*
 * Collects operations for DbAccessHelper.procTransaction. Each append method builds a new child
 * DbTransBuffer holding one operation, adds it to this instance's list and returns this instance
 * so calls can be chained. Children keep their own, empty lists.
 */
package com.dratanix.ecp.paas.core.das.dbas;

import java.util.LinkedList;

/**
 * for procTransaction parameters.
 * 
 */
public class DbTransBuffer {
    private String sql;
    private Object obj;
    /**
     * Stays at its default of 0 for entries made by append(String), which matches none of the
     * three constants.
     */
    private int type;
    private Object whereObj;
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    private LinkedList<DbTransBuffer> buffer = new LinkedList<DbTransBuffer>();
    
    
    public DbTransBuffer appendInsert(Object obj) {
        DbTransBuffer db = new DbTransBuffer();
        db.setObj(obj);
        db.setType(INSERT);
        buffer.add(db);
        return this;
    }
    
    public DbTransBuffer appendUpdate(Object setObj, Object whereObj) {
        DbTransBuffer db = new DbTransBuffer();
        db.setObj(setObj);
        db.setWhereObj(whereObj);
        db.setType(UPDATE);
        buffer.add(db);
        return this;
    }
    
    /**
     * The same argument is stored as both obj and whereObj.
     */
    public DbTransBuffer appendDelete(Object whereObj) {
        DbTransBuffer db = new DbTransBuffer();
        db.setObj(whereObj);
        db.setWhereObj(whereObj);
        db.setType(DELETE);
        buffer.add(db);
        return this;
    }    
    
    /**
     * Only sql is set, so obj, whereObj and type keep their defaults.
     */
    public DbTransBuffer append(String sql) {
        DbTransBuffer db = new DbTransBuffer();
        db.setSql(sql);
        buffer.add(db);
        return this;
    }
    
    public String getSql() {
        return sql;
    }
    
    public void setSql(String sql) {
        this.sql = sql;
    }
    
    public Object getObj() {
        return obj;
    }
    
    public void setObj(Object obj) {
        this.obj = obj;
    }
    
    public int getType() {
        return type;
    }
    
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the field itself, so changes made by a caller show up in this buffer.
     */
    public LinkedList<DbTransBuffer> getBuffer() {
        return buffer;
    }

    public Object getWhereObj() {
        return whereObj;
    }

    public void setWhereObj(Object whereObj) {
        this.whereObj = whereObj;
    }
}
