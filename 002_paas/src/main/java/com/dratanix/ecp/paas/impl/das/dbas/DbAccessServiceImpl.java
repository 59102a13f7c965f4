/*
 * Runs SQL for one configured resource against the connection profiles that a DbConnectService
 * returns for it, in several modes: one shard chosen by a sharding hash code, or every read or
 * write profile at once with the results merged. The public entry points build a request with
 * createRequest, then get a profile with one of the getProfile(s)AndFillResponse helpers. They run
 * the statement through the private executeQuery, executePreparedQuery or executeUpdate workers
 * and record timings on a DbAccessResponseImpl. Fan-out, batch and submit variants hand Runnable
 * inner tasks to one static thread pool and wait on a CountDownLatch with a timeout. Responses for
 * requests that never finished are filled in as failures. Every error is turned into a failed
 * response rather than thrown, except a missing DbConnectService in the transactional batch.
 */
package com.dratanix.ecp.paas.impl.das.dbas;

import com.dratanix.ecp.commons.helper.BaseRuntimeException;
import com.dratanix.ecp.commons.helper.Errors;
import com.dratanix.ecp.commons.utils.CloseUtil;
import com.dratanix.ecp.commons.utils.LogUtils;
import com.dratanix.ecp.commons.utils.SeqUUIDUtil;
import com.dratanix.ecp.commons.utils.ThreadPoolUtil;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessRequest;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessResponse;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessResponseHandler;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessService;
import com.dratanix.ecp.paas.core.das.dbas.DbConnectProfile;
import com.dratanix.ecp.paas.core.das.dbas.DbConnectService;
import com.dratanix.ecp.paas.impl.das.DataAccessServiceManager;
import com.dratanix.ecp.paas.impl.support.Updatable;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class DbAccessServiceImpl implements DbAccessService, Updatable {

	/**
	 * Default request timeout in milliseconds, here 60000. Batch waits add it as slack to the
	 * largest request timeout, and the all-profile waits use twice this value.
	 */
	private static int MAX_SQL_EXECUTE_TIME = 60 * 1000;

	/**
	 * One pool shared by every instance. It runs all asynchronous work here: per-profile fan-out,
	 * batch items and submitted requests with callbacks.
	 */
	protected static ExecutorService threadPool = ThreadPoolUtil.newExecutorService(30, 60, 10, 300, "异步执行SQL(asyncExeSQL)");

	/**
	 * Key passed to DataAccessServiceManager.getDbConnectService on every call. While it is null
	 * the lookup is made with null, so an instance built with the no-argument constructor needs
	 * setResourceId first.
	 */
	private String resourceId = null;

	/**
	 * Query modes for ExecuteAllQueryTask: simple runs a plain Statement, prepared binds
	 * getSqlParameters into a PreparedStatement. A null mode is treated as simple.
	 */
	public static final String QUERY_TYPE_SIMPLE = "simple";

	public static final String QUERY_TYPE_PREPARED = "prepared";

	public DbAccessServiceImpl() {
	}

	public DbAccessServiceImpl(String resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Every request gets a sequential UUID id, the default 60000 ms timeout and a row threshold of
	 * Integer.MAX_VALUE, so no result is capped unless the caller lowers it.
	 */
	@Override
	public DbAccessRequest createRequest() {
		DbAccessRequestImpl impl = new DbAccessRequestImpl();
		impl.setId(SeqUUIDUtil.toSequenceUUID());
		impl.setRequestTimeout(MAX_SQL_EXECUTE_TIME);
		impl.setResponseThreshold(Integer.MAX_VALUE);
		return impl;
	}

	/**
	 * A null sharding hash code means no single shard is chosen, so the query is run on every read
	 * profile and merged by executeAllQuery. Otherwise one read profile is picked by the hash
	 * code.
	 */
	@Override
	public DbAccessResponse executeQuery(DbAccessRequest request) {
		if (request.getShardingHashCode() == null) {
			return executeAllQuery(request, QUERY_TYPE_SIMPLE);
		}
		LogUtils.db("数据库访问请求DbAccessRequest:" + request);
		long start = System.currentTimeMillis();
		DbAccessResponseImpl res = new DbAccessResponseImpl();
		res.setReqId(request.getId());

		// The helper first marks res successful and only clears that on a lookup failure, so
		// isSuccess here tells whether a profile was found.
		DbConnectProfile profile = getProfileAndFillResponse("r", request.getShardingHashCode(), res);
		if (res.isSuccess()) {
			res.setContext(profile.initializedContextTime());
			Connection conn = profile.getConnection();
			// The private worker closes only its statement and result set, so the connection is
			// closed here after it returns.
			executeQuery(res, request, conn);
			CloseUtil.closeSilently(conn);
		}

		// Elapsed covers the profile lookup and connection fetch as well as the SQL itself, unlike
		// the executed time set by the worker.
		res.setElapsed(System.currentTimeMillis() - start);
		LogUtils.db("数据库访问响应DbAccessResponse:" + res);

		return res;
	}

	@Override
	public DbAccessResponse executeQuery(String sql) {
		DbAccessRequest req = this.createRequest();
		req.setSql(sql);
		return executeAllQuery(req, QUERY_TYPE_SIMPLE);
	}

	@Override
	public DbAccessResponse executeQuery(String sql, String shardingHashCode) {
		DbAccessRequest req = this.createRequest();
		req.setSql(sql);
		req.setShardingHashCode(shardingHashCode);
		return executeQuery(req);
	}

	/**
	 * Runs each keyed request on the pool through executeQuery(DbAccessRequest), so requests with
	 * a null sharding code fan out further. Results come back under the same keys.
	 */
	@Override
	public Map<String, DbAccessResponse> executeQueryBatch(final Map<String, DbAccessRequest> requests) {
		LogUtils.db("数据库访问请求DbAccessRequest:" + requests);
		long start = System.currentTimeMillis();
		// Tasks put into this map from pool threads, hence the synchronized wrapper. Entries
		// appear in completion order, not in the order of the request map.
		Map<String, DbAccessResponse> responses = Collections.synchronizedMap(new LinkedHashMap<String, DbAccessResponse>());
		CountDownLatch latch = new CountDownLatch(requests.size());
		long maxTimeout = 0;
		for (Map.Entry<String, DbAccessRequest> e : requests.entrySet()) {
			DbAccessRequest req = e.getValue();
			maxTimeout = req.getRequestTimeout() > maxTimeout ? req.getRequestTimeout() : maxTimeout;
			ExecuteQueryBatchTask task = new ExecuteQueryBatchTask();
			task.key = e.getKey();
			task.req = req;
			task.responses = responses;
			task.latch = latch;
			threadPool.submit(task);
		}

		// Waits for the slowest request plus one default slack. Example: timeouts of 60000 and
		// 30000 ms give 60000 + 60000 = 120000 ms.
		long timeout = maxTimeout + MAX_SQL_EXECUTE_TIME;
		try {
			latch.await(timeout, TimeUnit.MILLISECONDS);
			// await returns after the timeout without throwing, so a remaining count is turned
			// into an exception to reach the same fill-in path as an interrupt.
			if (latch.getCount() > 0) {
				throw Errors.clone(Errors.E301, "异步执行超时,同步等待锁:" + latch.getCount());
			}

		} catch (Exception ex) {
			String cause = new StringBuilder("资源[").append(this.resourceId).append("]执行SQL超时时限:").append(timeout).toString();
			BaseRuntimeException are = Errors.clone(Errors.E301, cause);
			// Only keys with no response yet get a failure carrying the timeout cause, so results
			// that did arrive are kept.
			for (Map.Entry<String, DbAccessRequest> e : requests.entrySet()) {
				DbAccessResponse itemRes = responses.get(e.getKey());
				if (itemRes == null) {
					DbAccessRequest itemReq = e.getValue();
					DbAccessResponseImpl res = new DbAccessResponseImpl();
					res.setReqId(itemReq.getId());
					res.setSuccess(false);
					res.setException(are);
					res.setElapsed(System.currentTimeMillis() - start);
					responses.put(e.getKey(), res);
				}
			}
		}

		LogUtils.db("数据库访问响应DbAccessResponse:" + responses);
		return responses;
	}

	/**
	 * Runs all requests in order on one connection from the profile for the given alias, as a
	 * single transaction. Each response is keyed as in the input map. Execution stops at the first
	 * failure and the whole set is rolled back.
	 */
	protected Map<String, DbAccessResponseImpl> executeTransaction(String alias, final Map<String, DbAccessRequest> requests) {
		long start = System.currentTimeMillis();
		Map<String, DbAccessResponseImpl> responses = new LinkedHashMap<String, DbAccessResponseImpl>();
		DbAccessResponseImpl connRes = new DbAccessResponseImpl();
		DbConnectProfile profile = getProfileAndFillResponse(alias, connRes);
		Connection conn = null;
		if (connRes.isSuccess()) {
			connRes.setContext(profile.initializedContextTime());
			conn = profile.getConnection();
			boolean success = true;
			DbAccessResponseImpl lastRes = connRes;
			try {
				// Auto-commit is turned off so the updates below only become visible through the
				// commit, or are undone by the rollback.
				conn.setAutoCommit(false);
				for (Map.Entry<String, DbAccessRequest> e : requests.entrySet()) {
					long executeStartTime = System.currentTimeMillis();
					DbAccessRequest req = e.getValue();
					DbAccessResponseImpl res = new DbAccessResponseImpl();
					res.setReqId(req.getId());
					// After the first failure later requests are not executed. They are recorded
					// as failed with the exception of the previous response, which carries the
					// original error forward.
					if (success) {
						executeUpdate(res, req, conn);
						success = success && res.isSuccess();
					} else {
						res.setSuccess(success);
						res.setException(lastRes.getException());
					}
					res.setContext(profile.initializedContextTime());
					res.setExecuted(System.currentTimeMillis() - executeStartTime);
					responses.put(e.getKey(), res);
					lastRes = res;
				}
				// On rollback every response, including those whose statements succeeded, is
				// marked failed with the last exception, because none of their changes remain.
				if (success) {
					conn.commit();
				} else {
					conn.rollback();
					for (String key : responses.keySet()) {
						DbAccessResponseImpl res = responses.get(key);
						res.setSuccess(false);
						res.setException(lastRes.getException());
					}
				}

			} catch (Exception ex) {
				BaseRuntimeException are = Errors.clone(Errors.E305, ex);
				for (Map.Entry<String, DbAccessRequest> e : requests.entrySet()) {
					DbAccessRequest req = e.getValue();
					DbAccessResponseImpl res = new DbAccessResponseImpl();
					res.setReqId(req.getId());
					res.setSuccess(false);
					res.setException(are);
					res.setContext(profile.initializedContextTime());
					res.setElapsed(System.currentTimeMillis() - start);
					responses.put(e.getKey(), res);
				}
			}
		} else {
			// Without a profile nothing runs, and each request gets the lookup error from connRes.
			for (Map.Entry<String, DbAccessRequest> e : requests.entrySet()) {
				DbAccessRequest req = e.getValue();
				DbAccessResponseImpl res = new DbAccessResponseImpl();
				res.setReqId(req.getId());
				res.setSuccess(false);
				res.setException(connRes.getException());
				res.setElapsed(System.currentTimeMillis() - start);
				responses.put(e.getKey(), res);
			}
		}
		CloseUtil.closeSilently(conn);
		return responses;
	}

	@Override
	public DbAccessResponse executeUpdate(DbAccessRequest request) {
		if (request.getShardingHashCode() == null) {
			return executeUpdateAll(request);
		}
		LogUtils.db("数据库访问请求DbAccessRequest:" + request);
		long start = System.currentTimeMillis();
		DbAccessResponseImpl res = new DbAccessResponseImpl();
		res.setReqId(request.getId());

		DbConnectProfile profile = getProfileAndFillResponse("w", request.getShardingHashCode(), res);
		if (res.isSuccess()) {
			res.setContext(profile.initializedContextTime());
			Connection conn = profile.getConnection();
			executeUpdate(res, request, conn);
			CloseUtil.closeSilently(conn);
		}

		res.setElapsed(System.currentTimeMillis() - start);
		LogUtils.db("数据库访问响应DbAccessResponse:" + res);

		return res;
	}

	/**
	 * Creates a statement on a connection the caller owns and keeps open. Transactions and
	 * executePriSubInsert rely on this to run several updates on one connection. The catch here
	 * mainly covers createStatement failures, since the inner overload handles its own execution
	 * errors.
	 */
	private void executeUpdate(DbAccessResponseImpl res, DbAccessRequest req, Connection conn) {
		BaseRuntimeException are;
		Statement sm = null;
		try {
			sm = conn.createStatement();
			executeUpdate(res, req, sm);
		} catch (Exception ex) {
			are = Errors.valueOf(ex, Errors.E302);
			res.setSuccess(false);
			res.setException(are);
			LogUtils.error(are.toString(), ex);
		} finally {
			CloseUtil.closeSilently(sm);
		}
	}

	/**
	 * Executes the update and asks for generated keys. It stores the first column of the first
	 * generated row as the generated key. Rows is set to 0 on failure.
	 */
	private void executeUpdate(DbAccessResponseImpl res, DbAccessRequest req, Statement sm) {
		BaseRuntimeException are;
		int affected = 0;
		boolean success = true;
		try {
			// JDBC query timeouts are in seconds: 60000 ms becomes 60. A positive timeout under
			// 1000 ms truncates to 0, which JDBC treats as no limit.
			if (req.getRequestTimeout() > 0) {
				sm.setQueryTimeout((int) (req.getRequestTimeout() / 1000));
			}
			long start = System.currentTimeMillis();
			affected = sm.executeUpdate(req.getSql(), Statement.RETURN_GENERATED_KEYS);

			ResultSet rs = null;
			try {
				// Some drivers or statements give no generated keys or throw here. Either case
				// leaves the generated key unset without failing the update.
				rs = sm.getGeneratedKeys();
				if(rs != null && rs.next()) {
					res.setGeneratedKey(rs.getObject(1));
				}
			} catch (Exception e) {
				// 获取生成的主键失败时忽略
			} finally {
				CloseUtil.closeSilently(rs);
			}
			
			long end = System.currentTimeMillis();
			res.setExecuted(end - start);
		} catch (Exception ex) {
			String cause = String.format("资源[%s]执行SQL[%s]异常", this.resourceId, req.getSql());
			are = Errors.clone(Errors.E333, cause);
			success = false;
			res.setException(are);
			LogUtils.error(are.toString(), ex);
		}
		// Success and rows are written after both paths so the response is complete even when the
		// update threw.
		res.setSuccess(success);
		res.setRows(affected);
	}

	@Override
	public DbAccessResponse executeUpdate(String sql) {
		DbAccessRequest req = this.createRequest();
		req.setSql(sql);
		return executeUpdateAll(req);
	}

	@Override
	public DbAccessResponse executeUpdate(String sql, String shardingHashCode) {
		DbAccessRequest req = this.createRequest();
		req.setSql(sql);
		req.setShardingHashCode(shardingHashCode);
		return executeUpdate(req);
	}

	/**
	 * Applies one update to every write profile in parallel. All tasks share this one response,
	 * and each adds its affected rows under a lock. Example: shards that change 3 and 5 rows give
	 * rows 8.
	 */
	private DbAccessResponse executeUpdateAll(DbAccessRequest request) {
		LogUtils.db("数据库访问请求DbAccessRequest:" + request);
		long start = System.currentTimeMillis();
		DbAccessResponseImpl res = new DbAccessResponseImpl();
		res.setReqId(request.getId());

		List<DbConnectProfile> profiles = getProfilesAndFillResponse("w", res);
		if (res.isSuccess()) {
			long maxContextTime = 0;
			CountDownLatch latch = new CountDownLatch(profiles.size());
			for (DbConnectProfile p : profiles) {
				// The reported context time is the largest initialization time among the profiles.
				maxContextTime = p.initializedContextTime() > maxContextTime ? p.initializedContextTime() : maxContextTime;
				ExecuteUpdateAllTask task = new ExecuteUpdateAllTask();
				task.req = request;
				task.res = res;
				task.conn = p.getConnection();
				task.latch = latch;
				threadPool.submit(task);
			}

			// A fixed wait of 120000 ms that ignores the request timeout. Tasks still running
			// after it keep writing into the shared response.
			long timeout = MAX_SQL_EXECUTE_TIME * 2;
			try {
				latch.await(timeout, TimeUnit.MILLISECONDS);
				if (latch.getCount() > 0) {
					throw Errors.clone(Errors.E301, "异步执行超时,同步等待锁:" + latch.getCount());
				}
			} catch (Exception ex) {
				String cause = new StringBuilder("资源[").append(this.resourceId).append("]执行SQL超时时限:").append(timeout).toString();
				BaseRuntimeException are = Errors.clone(Errors.E302, cause);
				res.setSuccess(false);
				res.setException(are);
			}
			res.setContext(maxContextTime);
		}

		res.setElapsed(System.currentTimeMillis() - start);
		LogUtils.db("数据库访问响应DbAccessResponse:" + res);

		return res;
	}

	@Override
	public Map<String, DbAccessResponse> executeUpdateBatch(final Map<String, DbAccessRequest> requests, boolean transaction) {
		return transaction ? updateBatchWithTrasaction(requests) : updateBatchNoTransaction(requests);
	}

	@Override
	public String getResourceId() {
		return this.resourceId;
	}

	@Override
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	@Override
	public void submitQuery(DbAccessRequest request, DbAccessResponseHandler callbackHandler) {
		SubmitQueryTask task = new SubmitQueryTask();
		task.req = request;
		task.handler = callbackHandler;
		threadPool.submit(task);
	}

	@Override
	public void submitQuery(String sql, DbAccessResponseHandler callbackHandler) {
		DbAccessRequest req = this.createRequest();
		req.setSql(sql);
		this.submitQuery(req, callbackHandler);
	}

	@Override
	public void submitQuery(String sql, String shardingHashCode, DbAccessResponseHandler callbackHandler) {
		DbAccessRequest req = this.createRequest();
		req.setSql(sql);
		req.setShardingHashCode(shardingHashCode);
		this.submitQuery(req, callbackHandler);

	}

	@Override
	public void submitQueryBatch(Map<DbAccessRequest, DbAccessResponseHandler> requestMap) {
		for (Map.Entry<DbAccessRequest, DbAccessResponseHandler> e : requestMap.entrySet()) {
			SubmitQueryTask task = new SubmitQueryTask();
			task.req = e.getKey();
			task.handler = e.getValue();
			threadPool.submit(task);
		}
	}

	@Override
	public void submitUpdate(DbAccessRequest request, DbAccessResponseHandler callbackHandler) {
		SubmitUpdateTask task = new SubmitUpdateTask();
		task.req = request;
		task.handler = callbackHandler;
		threadPool.submit(task);
	}

	@Override
	public void submitUpdate(String sql, DbAccessResponseHandler callbackHandler) {
		DbAccessRequest req = this.createRequest();
		req.setSql(sql);
		this.submitUpdate(req, callbackHandler);
	}

	@Override
	public void submitUpdate(String sql, String shardingHashCode, DbAccessResponseHandler callbackHandler) {
		DbAccessRequest req = this.createRequest();
		req.setSql(sql);
		req.setShardingHashCode(shardingHashCode);
		this.submitUpdate(req, callbackHandler);
	}

	@Override
	public void submitUpdateBatch(Map<DbAccessRequest, DbAccessResponseHandler> requestMap, boolean transaction) {
		SubmitUpdateBatchTask task = new SubmitUpdateBatchTask();
		task.requestMap = requestMap;
		task.transaction = transaction;
		threadPool.submit(task);

	}

	@Override
	public DbAccessResponse callStoreProcedure(String storeProcedureName, Object[] inParams) {
		BaseRuntimeException are;
		DbAccessResponseImpl res = new DbAccessResponseImpl();
		Connection conn = null;
		CallableStatement stmt = null;
		ResultSet rs = null;
		try {
			long startTime = System.currentTimeMillis();
			DbAccessRequest req = this.createRequest();
			req.setStoreProcedureName(storeProcedureName);
			req.setStoreProcedureInParams(inParams);
			res.setReqId(req.getId());
			DbConnectProfile p = getProfileAndFillResponse("w", "0", res);
			if (res.isSuccess()) {
				conn = p.getConnection();
				// The statement text has the form {?=call name(?,?)}, so parameter 1 is the return
				// value.
				stmt = conn.prepareCall(buildSqlserverSql(req));
				stmt.registerOutParameter(1, Types.OTHER);// 返回标志位
				int idx = 0;
				int offset = 0;
				// Input values start at JDBC index 2 because index 1 is the registered return
				// value. For example, inParams[0] binds to index 2. Only String, Integer, Long,
				// Double and Float values are bound by this chain.
				for (int i = 1; i <= req.getStoreProcedureInParams().length; i++) {
					idx = i + 1;
					offset = i - 1;
					if (req.getStoreProcedureInParams()[offset] instanceof String) {
						stmt.setString(idx, (String) req.getStoreProcedureInParams()[offset]);
					} else if (req.getStoreProcedureInParams()[offset] instanceof Integer) {
						stmt.setInt(idx, (Integer) req.getStoreProcedureInParams()[offset]);
					} else if (req.getStoreProcedureInParams()[offset] instanceof Long) {
						stmt.setLong(idx, (Long) req.getStoreProcedureInParams()[offset]);
					} else if (req.getStoreProcedureInParams()[offset] instanceof Double) {
						stmt.setDouble(idx, (Double) req.getStoreProcedureInParams()[offset]);
					} else if (req.getStoreProcedureInParams()[offset] instanceof Float) {
						stmt.setFloat(idx, (Float) req.getStoreProcedureInParams()[offset]);
					}
				}
				stmt.execute();
				int rsNum = 0;
				int updateCount = -1;
				// Walks the mixed results of the call. Update counts are skipped with
				// getMoreResults, and each result set is read. The loop ends only when there is
				// neither an update count nor a result set.
				do {
					updateCount = stmt.getUpdateCount();
					if (updateCount != -1) {
						stmt.getMoreResults();// 移动到下一个结果集
					} else {
						rs = stmt.getResultSet();
						// updateCount为-1且rs为null表示没有更多结果,循环才会退出
						if (rs != null) {
							rsNum++;
							if (rs != null) {
								extractResultData(res, req, rs, startTime);
							}
							stmt.getMoreResults();// 移动到下一个结果集
						}
					}
				} while (updateCount != -1 || rs != null);

			}
			// Elapsed is set only on the normal path. A SQLException leaves it unset and returns a
			// failed response with an E333 cause.
			res.setElapsed(System.currentTimeMillis() - startTime);
			LogUtils.db("数据库访问响应DbAccessResponse:" + res);
		} catch (SQLException e) {
			String errorCause = new StringBuilder("调用存储过程 [").append(storeProcedureName).append("] 异常").toString();
			are = Errors.clone(Errors.E333, errorCause);
			res.setSuccess(false);
			res.setException(are);
			e.printStackTrace();
		} finally {
			CloseUtil.closeSilently(rs);
			CloseUtil.closeSilently(stmt);
			CloseUtil.closeSilently(conn);
		}
		return res;
	}

	@Override
	public Object update() {
		return this;
	}

	@Override
	public DbAccessResponse executePreparedQuery(DbAccessRequest request) {
		if (request.getShardingHashCode() == null) {
			return executeAllQuery(request, QUERY_TYPE_PREPARED);
		}
		LogUtils.db("数据库访问请求DbAccessRequest:" + request);
		long start = System.currentTimeMillis();
		DbAccessResponseImpl res = new DbAccessResponseImpl();
		res.setReqId(request.getId());

		DbConnectProfile profile = getProfileAndFillResponse("r", request.getShardingHashCode(), res);
		if (res.isSuccess()) {
			res.setContext(profile.initializedContextTime());
			Connection conn = profile.getConnection();
			executePreparedQuery(res, request, conn);
			CloseUtil.closeSilently(conn);
		}

		res.setElapsed(System.currentTimeMillis() - start);
		LogUtils.db("数据库访问响应DbAccessResponse:" + res);

		return res;
	}

	@Override
	public DbAccessResponse executePreparedQuery(String sql, Object[] params) {
		DbAccessRequest request = this.createRequest();
		request.setSql(sql);
		request.setSqlParameters(params);
		return executePreparedQuery(request);
	}

	@Override
	public DbAccessResponse executePreparedQuery(String sql, Object[] params, String shardingHashCode) {
		DbAccessRequest request = this.createRequest();
		request.setSql(sql);
		request.setSqlParameters(params);
		request.setShardingHashCode(shardingHashCode);
		return executePreparedQuery(request);
	}

	@Override
	public void submitPreparedQuery(String sql, Object[] params, DbAccessResponseHandler callbackHandler) {
		this.submitPreparedQuery(sql, params, null, callbackHandler);
	}

	@Override
	public void submitPreparedQuery(String sql, Object[] params, String shardingHashCode, DbAccessResponseHandler callbackHandler) {
		SubmitQueryTask task = new SubmitQueryTask();
		task.req = this.createRequest();
		task.req.setSql(sql);
		task.req.setSqlParameters(params);
		task.req.setShardingHashCode(shardingHashCode);
		task.handler = callbackHandler;
		task.prepared = true;
		threadPool.submit(task);
	}

	@Override
	public DbAccessResponse executePriSubInsert(String primarySql, List<String> subSql, String shardingHashCode) {
		DbAccessResponseImpl res = new DbAccessResponseImpl();
		long startTime = System.currentTimeMillis();
		Connection conn = null;
		DbConnectProfile p = getProfileAndFillResponse("w", shardingHashCode, res);
		try {
			if (res.isSuccess()) {
				conn = p.getConnection();
				boolean success = true;
				conn.setAutoCommit(false);
				// 主表
				DbAccessResponseImpl primaryTableRes = new DbAccessResponseImpl();
				DbAccessRequest primaryTableReq = this.createRequest();
				primaryTableReq.setSql(primarySql);
				primaryTableReq.setShardingHashCode(shardingHashCode);
				executeUpdate(primaryTableRes, primaryTableReq, conn);
				if (primaryTableRes.isSuccess()) {
					// The generated key must be a Long. Another key type fails this cast outside
					// the SQLException catch.
					Long pid = (Long) primaryTableRes.getGeneratedKey();
					for (String sql : subSql) {
						DbAccessResponseImpl subTableRes = new DbAccessResponseImpl();
						DbAccessRequest subTableReq = this.createRequest();
						if (success) {
							// Sub statements run only while all earlier ones succeeded. After a
							// failure the rest are skipped and just keep the response failed.
							subTableReq.setSql(sql.replace("#pid#", String.valueOf(pid)));
							subTableReq.setShardingHashCode(shardingHashCode);
							executeUpdate(subTableRes, subTableReq, conn);
							success = success && subTableRes.isSuccess();
							// Each executed sub statement overwrites the response exception, so
							// after a full success it holds the last statement's null exception.
							res.setException(subTableRes.getException());
						} else {
							res.setSuccess(success);
						}
					}
				} else {
					success = false;
					res.setSuccess(success);
					res.setException(primaryTableRes.getException());
				}
				// The commit happens only if the primary and every executed sub statement
				// succeeded. Otherwise all of them are rolled back together.
				if (success) {
					res.setSuccess(true);
					conn.commit();
				} else {
					res.setSuccess(false);
					conn.rollback();
				}
			}
		} catch (SQLException e) {
			String errorCause = "主从表插入异常";
			BaseRuntimeException are = Errors.clone(Errors.E333, errorCause);
			res.setSuccess(false);
			res.setException(are);
		} finally {
			CloseUtil.closeSilently(conn);
		}
		return res;
	}

	/**
	 * Runs each request as an independent pool task on its own write connection chosen by its
	 * sharding code. A failure in one does not affect the others.
	 */
	protected Map<String, DbAccessResponse> updateBatchNoTransaction(final Map<String, DbAccessRequest> requests) {
		LogUtils.db("数据库访问请求DbAccessRequest:" + requests);
		long start = System.currentTimeMillis();
		long maxTimeout = 0;
		Map<String, DbAccessResponse> responses = Collections.synchronizedMap(new LinkedHashMap<String, DbAccessResponse>());
		CountDownLatch latch = new CountDownLatch(requests.size());
		for (Map.Entry<String, DbAccessRequest> e : requests.entrySet()) {
			DbAccessRequest req = e.getValue();
			maxTimeout = req.getRequestTimeout() > maxTimeout ? req.getRequestTimeout() : maxTimeout;
			UpdateBatchNoTransactionTask task = new UpdateBatchNoTransactionTask();
			task.key = e.getKey();
			task.req = req;
			task.responses = responses;
			task.startTime = start;
			task.latch = latch;
			threadPool.submit(task);
		}

		long timeout = maxTimeout + MAX_SQL_EXECUTE_TIME;
		try {
			latch.await(timeout, TimeUnit.MILLISECONDS);
			if (latch.getCount() > 0) {
				throw Errors.clone(Errors.E301, "异步执行超时,同步等待锁:" + latch.getCount());
			}

		} catch (Exception ex) {
			BaseRuntimeException are = Errors.clone(Errors.E301, ex);
			for (Map.Entry<String, DbAccessRequest> e : requests.entrySet()) {
				DbAccessResponse itemRes = responses.get(e.getKey());
				if (itemRes == null) {
					DbAccessRequest itemReq = e.getValue();
					DbAccessResponseImpl res = new DbAccessResponseImpl();
					res.setReqId(itemReq.getId());
					res.setSuccess(false);
					res.setException(are);
					res.setElapsed(System.currentTimeMillis() - start);
					responses.put(e.getKey(), res);
				}
			}
		}

		LogUtils.db("数据库访问响应DbAccessResponse:" + responses);
		return responses;

	}

	/**
	 * Groups requests by the write pool alias their sharding code maps to, and runs one
	 * transaction per alias on the pool. Atomicity therefore holds only within a database, not
	 * across them.
	 */
	protected Map<String, DbAccessResponse> updateBatchWithTrasaction(final Map<String, DbAccessRequest> requests) {
		LogUtils.db("数据库访问请求DbAccessRequest:" + requests);
		long start = System.currentTimeMillis();
		Map<String, Map<String, DbAccessRequest>> divides = new LinkedHashMap<String, Map<String, DbAccessRequest>>();
		long maxTimeout = 0;
		for (String key : requests.keySet()) {
			DbAccessRequest req = requests.get(key);
			maxTimeout = req.getRequestTimeout() > maxTimeout ? req.getRequestTimeout() : maxTimeout;
			DbConnectService dbcs = DataAccessServiceManager.getDbConnectService(this.resourceId);
			if (dbcs == null) {
				throw Errors.clone(Errors.E304, new StringBuilder("资源[").append(resourceId).append("]没有配置数据库").toString());
			}
			// Requests sharing an alias keep their input order inside the group, which is the
			// order executeTransaction runs them.
			String alias = dbcs.getWritePoolAlias(req.getShardingHashCode());
			Map<String, DbAccessRequest> sameDbReqs = divides.get(alias);
			if (sameDbReqs == null) {
				sameDbReqs = new LinkedHashMap<String, DbAccessRequest>();
				divides.put(alias, sameDbReqs);
			}
			sameDbReqs.put(key, req);
		}

		Map<String, DbAccessResponse> responses = Collections.synchronizedMap(new LinkedHashMap<String, DbAccessResponse>());
		// The latch counts groups, not requests. Example: three requests whose codes map to
		// aliases A, A and B give a count of 2.
		CountDownLatch latch = new CountDownLatch(divides.size());
		for (Map.Entry<String, Map<String, DbAccessRequest>> e : divides.entrySet()) {
			UpdateBatchWithTrasactionTask task = new UpdateBatchWithTrasactionTask();
			task.alias = e.getKey();
			task.sameDbReqs = e.getValue();
			task.responses = responses;
			task.startTime = start;
			task.latch = latch;
			threadPool.submit(task);
		}

		long timeout = maxTimeout + MAX_SQL_EXECUTE_TIME;
		try {
			latch.await(timeout, TimeUnit.MILLISECONDS);
			if (latch.getCount() > 0) {
				throw Errors.clone(Errors.E301, "异步执行超时,同步等待锁:" + latch.getCount());
			}

		} catch (Exception ex) {
			BaseRuntimeException are = Errors.clone(Errors.E301, ex);
			for (Map.Entry<String, DbAccessRequest> e : requests.entrySet()) {
				DbAccessResponse itemRes = responses.get(e.getKey());
				if (itemRes == null) {
					DbAccessRequest itemReq = e.getValue();
					DbAccessResponseImpl res = new DbAccessResponseImpl();
					res.setReqId(itemReq.getId());
					res.setSuccess(false);
					res.setException(are);
					res.setElapsed(System.currentTimeMillis() - start);
					responses.put(e.getKey(), res);
				}
			}
		}

		LogUtils.db("数据库访问响应DbAccessResponse:" + responses);
		return responses;

	}

	/**
	 * Runs one request against one profile for executeAllQuery. The result goes into the shared
	 * item list, and any failure is also copied onto the shared overall response.
	 */
	private class ExecuteAllQueryTask implements Runnable {

		private DbAccessRequest req;

		private DbAccessResponseImpl res;

		private DbConnectProfile profile;

		private List<DbAccessResponseImpl> responseItems;

		private CountDownLatch latch;

		private String queryType;

		@Override
		public void run() {
			DbAccessResponseImpl item = new DbAccessResponseImpl();
			item.setReqId(req.getId());
			Connection conn = profile.getConnection();
			try {
				if (QUERY_TYPE_SIMPLE.equals(queryType) || queryType == null) {
					executeQuery(item, req, conn);
				} else if (QUERY_TYPE_PREPARED.equals(queryType)) {
					executePreparedQuery(item, req, conn);
				}
				// A single failing profile marks the whole merged response as failed, though the
				// data from other profiles is still merged.
				if (!item.isSuccess()) {
					res.setSuccess(false);
					res.setException(item.getException());
				}
			} catch (Exception ex) {
				BaseRuntimeException are = Errors.valueOf(ex, Errors.E303);
				LogUtils.error("ExecuteAllQueryTask error", are);
			} finally {
				// The item is always added and the latch always counted down, even after an
				// exception, so the waiting thread is not held until its timeout.
				responseItems.add(item);
				CloseUtil.closeSilently(conn);
				latch.countDown();
			}
		}

	}

	/**
	 * One batch entry. It stores its response under its key, and always counts down so
	 * executeQueryBatch can stop waiting.
	 */
	private class ExecuteQueryBatchTask implements Runnable {

		private String key;

		private DbAccessRequest req;

		private Map<String, DbAccessResponse> responses;

		private CountDownLatch latch;

		@Override
		public void run() {
			try {
				DbAccessResponse res = executeQuery(req);
				responses.put(key, res);
			} catch (Exception ex) {
				BaseRuntimeException are = Errors.valueOf(ex, Errors.E303);
				LogUtils.error("SubmitQueryTask error", are);
			} finally {
				latch.countDown();
			}

		}

	}

	/**
	 * Runs the update on one write connection and folds the result into the shared response. Rows
	 * add up, executed time keeps the maximum, and any failure marks the total failed.
	 */
	private class ExecuteUpdateAllTask implements Runnable {

		private DbAccessRequest req;

		private DbAccessResponseImpl res;

		private Connection conn;

		private CountDownLatch latch;

		@Override
		public void run() {
			try {
				DbAccessResponseImpl response = new DbAccessResponseImpl();
				response.setReqId(req.getId());
				executeUpdate(response, req, conn);
				// All profile tasks update the same response object, so the read-modify-write of
				// rows is done under its monitor.
				synchronized (res) {
					res.setRows(res.getRows() + response.getRows());
					if (response.executedTime() > res.executedTime()) {
						res.setExecuted(response.executedTime());
					}
					if (!response.isSuccess()) {
						res.setSuccess(false);
						res.setException(response.getException());
					}
				}
			} finally {
				CloseUtil.closeSilently(conn);
				latch.countDown();
			}
		}

	}

	/**
	 * Runs a query for a submit call and passes the response to its handler. The prepared flag
	 * picks PreparedStatement execution.
	 */
	private class SubmitQueryTask implements Runnable {

		private DbAccessRequest req;

		private DbAccessResponseHandler handler;

		private boolean prepared;

		@Override
		public void run() {
			try {
				DbAccessResponse res = prepared ? executePreparedQuery(req) : executeQuery(req);
				handler.handle(res);
			} catch (Exception ex) {
				BaseRuntimeException are = Errors.valueOf(ex, Errors.E303);
				LogUtils.error("SubmitQueryTask error", are);
			}
		}

	}

	/**
	 * Bridges the handler map to the keyed batch API and back. Each request gets a synthetic
	 * string key, and each response is routed to the handler of the request under that key.
	 */
	private class SubmitUpdateBatchTask implements Runnable {

		private Map<DbAccessRequest, DbAccessResponseHandler> requestMap;

		private boolean transaction;

		@Override
		public void run() {
			try {
				// Keys are the iteration positions "0", "1", … of requestMap.keySet(), which map
				// each batch response back to its request.
				Map<String, DbAccessRequest> reqs = new HashMap<String, DbAccessRequest>();
				int i = 0;
				for (DbAccessRequest req : requestMap.keySet()) {
					reqs.put(Integer.toString(i), req);
					i++;
				}
				Map<String, DbAccessResponse> ress = executeUpdateBatch(reqs, transaction);
				DbAccessResponseHandler handler;
				DbAccessResponse res;
				DbAccessRequest req;
				for (Map.Entry<String, DbAccessResponse> e : ress.entrySet()) {
					res = e.getValue();
					req = reqs.get(e.getKey());
					// The handler is found by request, so it depends on the request's equals and
					// hashCode. An exception from one handler stops the remaining handlers.
					handler = requestMap.get(req);
					handler.handle(res);
				}
			} catch (Exception ex) {
				BaseRuntimeException are = Errors.valueOf(ex, Errors.E302);
				LogUtils.error("SubmitUpdateBatchTask error", are);
			}
		}

	}

	/**
	 * Runs an update for a submit call through the routing executeUpdate and passes the response
	 * to the handler.
	 */
	private class SubmitUpdateTask implements Runnable {

		private DbAccessRequest req;

		private DbAccessResponseHandler handler;

		@Override
		public void run() {
			try {
				DbAccessResponse res = executeUpdate(req);
				handler.handle(res);
			} catch (Exception ex) {
				BaseRuntimeException are = Errors.valueOf(ex, Errors.E302);
				LogUtils.error("SubmitUpdateTask error", are);
			}
		}

	}

	/**
	 * One non-transactional batch entry. It uses its own write connection and reports elapsed time
	 * from the batch start, not from its own start.
	 */
	private class UpdateBatchNoTransactionTask implements Runnable {

		private String key;

		private DbAccessRequest req;

		private Map<String, DbAccessResponse> responses;

		private long startTime;

		private CountDownLatch latch;

		@Override
		public void run() {
			Connection conn = null;
			try {
				DbAccessResponseImpl res = new DbAccessResponseImpl();
				res.setReqId(req.getId());
				DbConnectProfile profile = getProfileAndFillResponse("w", req.getShardingHashCode(), res);
				if (res.isSuccess()) {
					res.setContext(profile.initializedContextTime());
					conn = profile.getConnection();
					executeUpdate(res, req, conn);
				}
				res.setElapsed(System.currentTimeMillis() - startTime);
				responses.put(key, res);
			} finally {
				CloseUtil.closeSilently(conn);
				latch.countDown();
			}
		}

	}

	/**
	 * Runs all requests for one write alias as one transaction. Each response is stamped with
	 * elapsed time from the batch start before it is published into the shared map.
	 */
	private class UpdateBatchWithTrasactionTask implements Runnable {

		private String alias;

		private Map<String, DbAccessRequest> sameDbReqs;

		private Map<String, DbAccessResponse> responses;

		private long startTime;

		private CountDownLatch latch;

		@Override
		public void run() {
			try {
				Map<String, DbAccessResponseImpl> ress = executeTransaction(this.alias, sameDbReqs);
				for (Map.Entry<String, DbAccessResponseImpl> e : ress.entrySet()) {
					DbAccessResponseImpl res = e.getValue();
					res.setElapsed(System.currentTimeMillis() - startTime);
					responses.put(e.getKey(), res);
				}
			} finally {
				latch.countDown();
			}
		}

	}

	/**
	 * Runs the query on every read profile in parallel, then merges the per-profile results into
	 * one response. Metadata comes from the first item that has it, executed time is the maximum,
	 * and data is capped at the request's response threshold.
	 */
	private DbAccessResponse executeAllQuery(DbAccessRequest request, String queryType) {
		long start = System.currentTimeMillis();
		LogUtils.db("数据库访问请求DbAccessRequest:" + request);
		DbAccessResponseImpl response = new DbAccessResponseImpl();
		response.setReqId(request.getId());
		List<DbConnectProfile> profiles = getProfilesAndFillResponse("r", response);
		if (response.isSuccess()) {
			List<DbAccessResponseImpl> ress = Collections.synchronizedList(new LinkedList<DbAccessResponseImpl>());
			CountDownLatch latch = new CountDownLatch(profiles.size());
			long maxContext = 0;
			long timeout = MAX_SQL_EXECUTE_TIME * 2;

			maxContext = exectuteQueryTaskByThreadPool(request, response, profiles, ress, latch, maxContext, queryType);

			try {
				latch.await(timeout, TimeUnit.MILLISECONDS);
				if (latch.getCount() > 0) {
					throw Errors.clone(Errors.E301, "异步执行超时,同步等待锁:" + latch.getCount());
				}
				Map<Integer, String> resultMeta = null;
				Map<Integer, String> resultMetaType = null;
				List<Map<String, ?>> resultData = new LinkedList<Map<String, ?>>();
				int totalRows = 0;
				long maxExecuted = 0;
				List<Map<String, ?>> itemResultData;
				// Items appear in the order the profile tasks finished, so the merged row order
				// follows completion, not profile order.
				for (DbAccessResponseImpl item : ress) {
					maxExecuted = item.executedTime() > maxExecuted ? item.executedTime() : maxExecuted;
					itemResultData = item.getResultData();
					if (resultMeta == null) {
						resultMeta = item.getResultMeta();
					}
					if (resultMetaType == null) {
						resultMetaType = item.getResultMetaType();
					}
					// A shard's rows are appended only while the merged list is not already over
					// the threshold. The trim loop below then cuts any overshoot.
					if (itemResultData == null || resultData.size() > request.getResponseThreshold()) {
						continue;
					} else {
						totalRows += itemResultData.size();
						resultData.addAll(itemResultData);
					}
				}
				// Removes rows from the end until the size equals the threshold. Example:
				// threshold 100 and shards of 60, 60 and 60 rows. The third shard is skipped at
				// size 120, then 20 rows are removed, leaving rows 100.
				for (int i = resultData.size(); i > request.getResponseThreshold(); i--) {
					totalRows--;
					resultData.remove(i - 1);
				}
				response.setContext(maxContext);
				response.setExecuted(maxExecuted);
				response.setRows(totalRows);
				response.setResultMeta(resultMeta);
				response.setResultMetaType(resultMetaType);
				response.setResultData(resultData);
			} catch (Exception ex) {
				String cause = new StringBuilder("资源[").append(this.resourceId).append("]执行sql超时,时限:").append(timeout / 1000).append("秒").toString();
				BaseRuntimeException are = Errors.clone(Errors.E301, cause);
				response.setSuccess(false);
				response.setException(are);
				LogUtils.error(are.toString(), ex);
			}
		}

		response.setElapsed(System.currentTimeMillis() - start);
		LogUtils.db("数据库访问响应DbAccessResponse:" + response);

		return response;
	}

	/**
	 * 提交线程池执行SQL查询任务
	 * 
	 * @param request
	 * @param response
	 * @param profiles
	 * @param ress
	 * @param latch
	 * @param maxContext
	 * @param queryType
	 * @return 最大的上下文初始化时间
	 */
	private long exectuteQueryTaskByThreadPool(DbAccessRequest request, DbAccessResponseImpl response, List<DbConnectProfile> profiles, List<DbAccessResponseImpl> ress, CountDownLatch latch, long maxContext, String queryType) {
		ExecuteAllQueryTask task;
		for (DbConnectProfile p : profiles) {
			// maxContext is passed in and returned by value, so the caller must use the return
			// value to see the largest initialization time.
			maxContext = p.initializedContextTime() > maxContext ? p.initializedContextTime() : maxContext;
			task = new ExecuteAllQueryTask();
			task.req = request;
			task.res = response;
			task.responseItems = ress;
			task.profile = p;
			task.latch = latch;
			task.queryType = queryType;
			threadPool.submit(task);
		}
		return maxContext;
	}

	/**
	 * Runs a plain SQL query on the caller's connection and fills the response through
	 * extractResultData. It closes its statement and result set but not the connection.
	 */
	private void executeQuery(DbAccessResponseImpl res, DbAccessRequest req, Connection conn) {
		BaseRuntimeException are;
		Statement sm = null;
		ResultSet rs = null;
		int affected = 0;
		boolean success = true;
		try {
			sm = conn.createStatement();
			if (req.getRequestTimeout() > 0) {
				sm.setQueryTimeout((int) (req.getRequestTimeout() / 1000));
			}
			long start = System.currentTimeMillis();
			rs = sm.executeQuery(req.getSql());
			affected = extractResultData(res, req, rs, start);
		} catch (Exception ex) {
			String cause = String.format("资源[%s]执行SQL[%s]异常", this.resourceId, req.getSql());
			are = Errors.clone(Errors.E333, cause);
			success = false;
			res.setException(are);
			LogUtils.error(are.toString(), ex);
		} finally {
			CloseUtil.closeSilently(rs);
			CloseUtil.closeSilently(sm);
		}
		res.setSuccess(success);
		res.setRows(affected);
	}

	/**
	 * Same as executeQuery on a connection, but binds getSqlParameters by position. A null
	 * parameter array fails inside the try and ends as an E333 failure response.
	 */
	private void executePreparedQuery(DbAccessResponseImpl res, DbAccessRequest req, Connection conn) {
		BaseRuntimeException are;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int affected = 0;
		boolean success = true;
		try {
			pstmt = conn.prepareStatement(req.getSql());
			if (req.getRequestTimeout() > 0) {
				pstmt.setQueryTimeout((int) (req.getRequestTimeout() / 1000));
			}
			int index = 1;
			// Array element i-1 binds to JDBC index i. The separate index variable always stays
			// equal to i.
			for (int i = 1; i <= req.getSqlParameters().length; i++) {
				if (req.getSqlParameters()[i - 1] == null) {
					pstmt.setNull(index, Types.NULL);
					index++;
					continue;
				}

				if (req.getSqlParameters()[i - 1] instanceof String) {
					pstmt.setString(index, (String) req.getSqlParameters()[i - 1]);
					index++;
				} else if (req.getSqlParameters()[i - 1] instanceof Integer) {
					pstmt.setInt(index, (Integer) req.getSqlParameters()[i - 1]);
					index++;
				} else if (req.getSqlParameters()[i - 1] instanceof Long) {
					pstmt.setLong(index, (Long) req.getSqlParameters()[i - 1]);
					index++;
				} else if (req.getSqlParameters()[i - 1] instanceof Double) {
					pstmt.setDouble(index, (Double) req.getSqlParameters()[i - 1]);
					index++;
				} else if (req.getSqlParameters()[i - 1] instanceof Float) {
					pstmt.setFloat(index, (Float) req.getSqlParameters()[i - 1]);
					index++;
				} else if (req.getSqlParameters()[i - 1] instanceof Timestamp) {
					pstmt.setTimestamp(index, (Timestamp) req.getSqlParameters()[i - 1]);
					index++;
				} else if (req.getSqlParameters()[i - 1] instanceof Date) {
					pstmt.setDate(index, new java.sql.Date(((Date) req.getSqlParameters()[i - 1]).getTime()));
					index++;
				} else if (req.getSqlParameters()[i - 1] instanceof java.sql.Date) {
					pstmt.setDate(index, (java.sql.Date) req.getSqlParameters()[i - 1]);
					index++;
				} else {
					pstmt.setObject(index, req.getSqlParameters()[i - 1]);
					index++;
				}
			}
			long start = System.currentTimeMillis();
			rs = pstmt.executeQuery();
			affected = extractResultData(res, req, rs, start);
		} catch (Exception ex) {
			String cause = String.format("资源[%s]执行SQL[%s]异常", this.resourceId, req.getSql());
			are = Errors.clone(Errors.E333, cause);
			success = false;
			res.setException(are);
			LogUtils.error(are.toString(), ex);
		} finally {
			CloseUtil.closeSilently(rs);
			CloseUtil.closeSilently(pstmt);
		}
		res.setSuccess(success);
		res.setRows(affected);
	}

	/**
	 * Copies a result set into the response. Column labels are lowercased and keyed by position,
	 * and each row becomes a label-to-value map. It returns the number of rows read and sets
	 * executed time from the given start.
	 */
	private int extractResultData(DbAccessResponseImpl res, DbAccessRequest req, ResultSet rs, long start) throws SQLException {
		int affected = 0;
		Map<Integer, String> metaData = new LinkedHashMap<Integer, String>(50, 0.85F);
		Map<Integer, String> metaDataType = new LinkedHashMap<Integer, String>(50, 0.85F);
		List<Map<String, ?>> resultData = new LinkedList<Map<String, ?>>();

		ResultSetMetaData meta = rs.getMetaData();

		int columns = meta.getColumnCount();
		for (int i = 1; i <= columns; i++) {
			Integer columnIndex = Integer.valueOf(i);
			// Labels are lowercased, so two columns whose labels differ only in case, or are
			// equal, share one row key, and the later column's value wins.
			String columnName = meta.getColumnLabel(i).toLowerCase();
			metaData.put(columnIndex, columnName);
			metaDataType.put(columnIndex, meta.getColumnTypeName(i));
		}

		Map<String, Object> row;
		Object columnValue;
		String columnName;

		int maxRows = req.getResponseThreshold();
		int rows = 0;
		// A threshold of zero or less means no limit. Otherwise reading stops at the threshold
		// without calling next() again. Example: threshold 2 on five rows reads two.
		while ((maxRows <= 0 || rows < maxRows) && rs.next()) {
			affected++;
			rows++;
			row = new LinkedHashMap<String, Object>();
			for (int i = 1; i <= columns; i++) {
				columnValue = rs.getObject(i);
				columnName = metaData.get(i);
				row.put(columnName, columnValue);
			}
			resultData.add(row);
		}

		res.setResultMeta(metaData);
		res.setResultMetaType(metaDataType);
		// Rows are added to any data already on the response, which lets callStoreProcedure gather
		// several result sets into one response.
		res.addResultData(resultData);

		long end = System.currentTimeMillis();
		res.setExecuted((end - start));

		return affected;
	}

	/**
	 * 根据入参个数动态拼sql
	 * 
	 * @param req
	 * @return
	 */
	private String buildCallSql(DbAccessRequest req) {
		// Builds the plain form without a return value. Example: two parameters give call
		// name(?,?); and none give call name();.
		StringBuffer sql = new StringBuffer();
		sql.append("call ").append(req.getStoreProcedureName()).append("(");
		for (int i = 0; i < req.getStoreProcedureInParams().length; i++) {
			if (i == (req.getStoreProcedureInParams().length - 1)) {
				sql.append("?");
			} else {
				sql.append("?").append(",");
			}
		}
		sql.append(");");
		LogUtils.db("precedure sql : " + sql.toString());
		return sql.toString();
	}

	/**
	 * 拼接带返回值的存储过程调用sql
	 * 
	 * @param req
	 * @return
	 */
	private String buildSqlserverSql(DbAccessRequest req) {
		// Example: procedure p with three parameters gives {?=call p(?,?,?)}, and with none gives
		// {?=call p()}.
		StringBuffer sql = new StringBuffer();
		sql.append("{?=call ").append(req.getStoreProcedureName()).append("(");
		for (int i = 0; i < req.getStoreProcedureInParams().length; i++) {
			if (i == (req.getStoreProcedureInParams().length - 1)) {
				sql.append("?");
			} else {
				sql.append("?").append(",");
			}
		}
		sql.append(")}");
		return sql.toString();
	}

	// 内部函数

	protected DbConnectProfile getProfileAndFillResponse(String alias, DbAccessResponseImpl response) {
		// Looks up a profile by pool alias, as executeTransaction needs. The response is set
		// successful first and cleared only on failure, and the profile is null whenever it is
		// cleared.
		DbConnectProfile p = null;
		response.setSuccess(true);
		DbConnectService dbcs = DataAccessServiceManager.getDbConnectService(this.resourceId);
		if (dbcs == null) {
			String errorCause = new StringBuilder("资源[").append(this.resourceId).append("]未配置数据库连接").toString();
			BaseRuntimeException are = Errors.clone(Errors.E304, errorCause);
			response.setSuccess(false);
			response.setException(are);
			return null;
		}
		try {
			p = dbcs.getConnectProfile(alias);
		} catch (Exception ex) {
			BaseRuntimeException are = Errors.clone(Errors.E304, ex);
			response.setSuccess(false);
			response.setException(are);
		}
		return p;
	}

	private DbConnectProfile getProfileAndFillResponse(String rwMode, String hashcode, DbAccessResponseImpl response) {
		// Looks up a profile by read/write mode ("r" or "w") and sharding hash code. The success
		// flag is handled the same way as in the alias variant, so callers test isSuccess before
		// using the profile.
		DbConnectProfile p = null;
		response.setSuccess(true);
		DbConnectService dbcs = DataAccessServiceManager.getDbConnectService(this.resourceId);
		if (dbcs == null) {
			String errorCause = new StringBuilder("资源[").append(this.resourceId).append("]未配置数据库连接").toString();
			BaseRuntimeException are = Errors.clone(Errors.E304, errorCause);
			response.setSuccess(false);
			response.setException(are);
			return p;
		}
		try {
			p = dbcs.getConnectProfile(rwMode, hashcode);
		} catch (Exception ex) {
			BaseRuntimeException are = Errors.valueOf(ex, Errors.E304);
			response.setSuccess(false);
			response.setException(are);
		}
		return p;
	}

	private List<DbConnectProfile> getProfilesAndFillResponse(String rwMode, DbAccessResponseImpl response) {
		// Returns all profiles for the mode, for the fan-out paths. Their count sets the latch
		// size, so the list must not be null when the response is successful.
		List<DbConnectProfile> ps = null;
		response.setSuccess(true);
		DbConnectService dbcs = DataAccessServiceManager.getDbConnectService(this.resourceId);
		if (dbcs == null) {
			String errorCause = new StringBuilder("资源[").append(this.resourceId).append("]未配置数据库连接").toString();
			BaseRuntimeException are = Errors.clone(Errors.E304, errorCause);
			response.setSuccess(false);
			response.setException(are);
			return null;
		}
		try {
			ps = dbcs.getConnectProfiles(rwMode);
		} catch (Exception ex) {
			BaseRuntimeException are = Errors.valueOf(ex, Errors.E304);
			response.setSuccess(false);
			response.setException(are);
		}
		return ps;
	}

}
