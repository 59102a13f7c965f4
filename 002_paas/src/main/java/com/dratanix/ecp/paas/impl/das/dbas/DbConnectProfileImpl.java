/*
 * Holds a JDBC connection together with its pool alias and a time value. All three are fixed at
 * construction and returned unchanged by the profile getters.
 */
package com.dratanix.ecp.paas.impl.das.dbas;

import com.dratanix.ecp.paas.core.das.dbas.DbConnectProfile;

import java.sql.Connection;

/**
 * 数据库连接资料: 连接、连接池别名及获取连接耗时
 */
public class DbConnectProfileImpl implements DbConnectProfile {

	private Connection connection;

	private String alias;

	private long contextTime;

	public DbConnectProfileImpl(Connection connection, String alias, long contextTime) {
		this.connection = connection;
		this.alias = alias;
		this.contextTime = contextTime;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public String getDbPoolAlias() {
		return alias;
	}

	@Override
	public long initializedContextTime() {
		return contextTime;
	}

	@Override
	public String toString() {
		// Leaves the connection itself out of the text and shows only the alias and the time.
		return " @" + this.getClass().getSimpleName() + "{ alias:" + alias + ", context:" + contextTime + "}";
	}
}
