/*
 * Wraps one result row for typed reads. The row map goes from column name to value, and the meta
 * map from column index to column name. Each index-based getter turns the index into a name
 * through meta and delegates to the name-based version. A value already of the wanted type is
 * returned as it is; any other value is converted from its toString text.
 */
package com.dratanix.ecp.paas.impl.das.dbas;

import com.dratanix.ecp.commons.utils.DateUtil;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessResponseRow;

import java.util.Date;
import java.util.Map;

public final class DbAccessResponseRowImpl implements DbAccessResponseRow
{
    private Map<Integer, String> meta = null;
    private Map<String,?> row = null;
    
    public DbAccessResponseRowImpl(Map<String,?> row,Map<Integer, String> meta)
    {
        this.row = row;
        this.meta = meta;
    }
    
    @Override
    public Date getDate(int columnIndex, String format)
    {
        // An index missing from meta gives a null name, which is then looked up in the row as is.
        return this.getDate(this.meta.get(columnIndex), format);
    }

    @Override
    public Date getDate(String column,String format)
    {
        Object target = this.row.get(column);
        Date d = null;

        if( target != null)
        {
            // A value that is not a Date is parsed from its text with the given format; a missing
            // or null value yields null rather than an error.
            d = Date.class.isInstance(target) ? (Date) target : DateUtil.convertStrToDate(target.toString(), format);
        }

        return d;
    }

    @Override
    public float getFloat(int columnIndex)
    {
        return this.getFloat(this.meta.get(columnIndex));
    }

    @Override
    public float getFloat(String column)
    {
        Object target = this.row.get(column);
        Float t = null;

        if( target != null)
        {
            // For example a Double 1.5 becomes the text "1.5" and then 1.5f; non-numeric text
            // throws NumberFormatException.
            t = Float.class.isInstance(target) ? (Float) target : Float.valueOf(target.toString());

            return t;
        }
        else
        {
            // Unlike getString and getDate, the numeric getters treat a missing or null value as
            // an error, since a primitive cannot hold null.
            throw new IllegalStateException("没有找到数据列[" + column + "], 无法转成float数值.");
        }
    }

    @Override
    public int getInt(int columnIndex)
    {
        return this.getInt(this.meta.get(columnIndex));
    }

    @Override
    public int getInt(String column)
    {
        Object target = this.row.get(column);
        Integer t = null;
        
        if( target != null)
        {
            // The text must be a whole number that fits an int: a Long 9999999999 or the text
            // "3.0" throws NumberFormatException.
            t = Integer.class.isInstance(target) ? (Integer) target : Integer.valueOf(target.toString());
            
            return t;
        }
        else
        {
            throw new IllegalStateException("没有找到数据列[" + column + "], 无法转成int数值.");
        }
    }

    @Override
    public long getLong(int columnIndex)
    {
        return this.getLong(this.meta.get(columnIndex));
    }

    @Override
    public long getLong(String column)
    {
        Object target = this.row.get(column);
        Long t = null;
        
        if( target != null)
        {
            t = Long.class.isInstance(target) ? (Long) target : Long.valueOf(target.toString());
            
            return t;
        }
        else
        {
            throw new IllegalStateException("没有找到数据列[" + column + "], 无法转成long数值.");
        }
    }

    @Override
    public Map<Integer, String> getResultMeta()
    {
        return this.meta;
    }

    @Override
    public String getString(int columnIndex)
    {
        return this.getString(this.meta.get(columnIndex));
    }

    @Override
    public String getString(String column)
    {
        // Gives null for a missing or null value, and otherwise the value's own toString form.
        Object target = this.row.get(column);

        if( target != null )
            return target.toString();
        else
            return null;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" @").append(this.getClass().getSimpleName()).append("{");
        sb.append(" meta:").append(this.meta).append(",\n");
        sb.append(" row:").append(this.row);
        sb.append("}");

        return sb.toString();
    }
}
