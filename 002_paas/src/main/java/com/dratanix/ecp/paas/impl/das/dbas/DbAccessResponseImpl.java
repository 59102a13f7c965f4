/*
 * Holds the outcome of one database access: request id, success flag, exception, three time
 * values, affected rows, generated key, column metadata and a list of result sets. Setters fill
 * it, and the DbAccessResponse getters read it back. Result sets are kept in arrival order and
 * numbered from 1. The no-argument getResultData and iterator both work on the first set only.
 */
package com.dratanix.ecp.paas.impl.das.dbas;

import com.dratanix.ecp.commons.helper.BaseRuntimeException;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessResponse;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessResponseRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 数据库访问响应: 每次addResultData为一个结果集, 按顺序保存
 */
public class DbAccessResponseImpl implements DbAccessResponse {

	private static final long serialVersionUID = 1L;

	private String reqId;

	private boolean success;

	private BaseRuntimeException exception;

	/**
	 * context, elapsed and executed come back from initializedContextTime, elapsedTime and
	 * executedTime exactly as they were set.
	 */
	private long context;

	private long elapsed;

	private long executed;

	private int rows;

	private Object generatedKey;

	/**
	 * Passed to each row that iterator builds; it stays null if never set.
	 */
	private Map<Integer, String> resultMeta;

	private Map<Integer, String> resultMetaType;

	/**
	 * Never null itself; each entry is one result set, and an entry may be null if it was added
	 * that way.
	 */
	private List<List<Map<String, ?>>> resultDataAll = new ArrayList<List<Map<String, ?>>>();

	@Override
	public int affectedRows() {
		return rows;
	}

	@Override
	public long elapsedTime() {
		return elapsed;
	}

	@Override
	public long executedTime() {
		return executed;
	}

	@Override
	public BaseRuntimeException getException() {
		return exception;
	}

	@Override
	public Object getGeneratedKey() {
		return generatedKey;
	}

	@Override
	public String getReqId() {
		return reqId;
	}

	@Override
	public List<Map<String, ?>> getResultData() {
		return getResultData(1);
	}

	/**
	 * 第resultSetNo个结果集, 从1开始
	 */
	@Override
	public List<Map<String, ?>> getResultData(int resultSetNo) {
		// Out-of-range numbers give null instead of throwing: with two sets, 0 and 3 return null,
		// while 2 returns the second set.
		return resultSetNo >= 1 && resultSetNo <= resultDataAll.size() ? resultDataAll.get(resultSetNo - 1) : null;
	}

	@Override
	public List<List<Map<String, ?>>> getResultDataAll() {
		// Returns the live internal list, not a copy, so changes made by the caller show up in
		// every later getter.
		return resultDataAll;
	}

	@Override
	public Map<Integer, String> getResultMeta() {
		return resultMeta;
	}

	@Override
	public Map<Integer, String> getResultMetaType() {
		return resultMetaType;
	}

	@Override
	public long initializedContextTime() {
		return context;
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	@Override
	public Iterator<DbAccessResponseRow> iterator() {
		// Rows are wrapped into a new list at call time, so sets added later do not affect an
		// iterator already handed out; with no first set, the iterator is empty.
		List<DbAccessResponseRow> list = new ArrayList<DbAccessResponseRow>();
		List<Map<String, ?>> data = getResultData();
		if (data != null) {
			for (Map<String, ?> row : data) {
				list.add(new DbAccessResponseRowImpl(row, resultMeta));
			}
		}
		return list.iterator();
	}

	/**
	 * Returns the same value as affectedRows.
	 */
	public int getRows() {
		return rows;
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setException(BaseRuntimeException exception) {
		this.exception = exception;
	}

	public void setContext(long context) {
		this.context = context;
	}

	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	public void setExecuted(long executed) {
		this.executed = executed;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setGeneratedKey(Object generatedKey) {
		this.generatedKey = generatedKey;
	}

	public void setResultMeta(Map<Integer, String> resultMeta) {
		this.resultMeta = resultMeta;
	}

	public void setResultMetaType(Map<Integer, String> resultMetaType) {
		this.resultMetaType = resultMetaType;
	}

	/**
	 * 以一个结果集替换全部结果
	 */
	public void setResultData(List<Map<String, ?>> resultData) {
		// Clearing first leaves exactly one result set afterwards, even when the argument is null.
		resultDataAll.clear();
		addResultData(resultData);
	}

	public void addResultData(List<Map<String, ?>> resultData) {
		// Appends without checks; a null set still takes up a position and so shifts the numbers
		// of the sets after it.
		resultDataAll.add(resultData);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The text starts with a space, and result data and metadata are left out.
		sb.append(" @").append(this.getClass().getSimpleName()).append("{");
		sb.append(" reqId:").append(reqId).append(",");
		sb.append(" success:").append(success).append(",");
		sb.append(" rows:").append(rows).append(",");
		sb.append(" generatedKey:").append(generatedKey).append(",");
		sb.append(" context:").append(context).append(",");
		sb.append(" executed:").append(executed).append(",");
		sb.append(" elapsed:").append(elapsed).append(",");
		sb.append(" exception:").append(exception);
		sb.append("}");
		return sb.toString();
	}
}
