/*
 * Wraps proxool pools that are reached through JDBC URLs of the form proxool.<alias>.
 * registerPoolFromProperty configures a pool and keeps its properties by alias. removePool drops
 * only the live pool, so rebuildPool can later register the same definition again. checkAlive
 * borrows a connection to run a test query. Lookup and removal work from proxool's live alias
 * list, while rebuilding depends on the stored definitions.
 */
package com.dratanix.ecp.paas.impl.das.dbas;

import com.dratanix.ecp.commons.helper.Errors;
import com.dratanix.ecp.commons.utils.CloseUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.configuration.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * proxool连接池管理: 注册、获取连接、移除、重建及存活检查
 */
public class DbConnectionProvider {

	private static Logger logger = LoggerFactory.getLogger(DbConnectionProvider.class);

	/** PropertyConfigurator要求的属性前缀 */
	private static final String PREFIX = "jdbc-0.";

	private static final String ALIAS = PREFIX + "proxool.alias";

	/** 已注册连接池的定义, 用于重建 */
	private static Map<String, Properties> poolDefines = new ConcurrentHashMap<String, Properties>();

	static {
		try {
			// Loading the driver class registers it with DriverManager, which getConnection needs
			// in order to accept proxool. URLs. If loading fails, class initialization stops.
			Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * 由proxool.*、user、password映射生成连接池定义, 忽略空值
	 */
	public static Properties buildPoolDefineProps(Map<String, Object> proxool) {
		Properties p = new Properties();
		for (Map.Entry<String, Object> e : proxool.entrySet()) {
			if (e.getValue() != null) {
				// Each key gains the jdbc-0. prefix, so proxool.alias becomes
				// jdbc-0.proxool.alias, the key that ALIAS later reads. Entries with null values
				// are skipped.
				p.setProperty(PREFIX + e.getKey(), e.getValue().toString());
			}
		}
		return p;
	}

	public static void registerPoolFromProperty(Properties poolDefine) {
		try {
			PropertyConfigurator.configure(poolDefine);
			// The definition is stored only after configure succeeds, so a failed registration
			// leaves nothing for rebuildPool.
			poolDefines.put(poolDefine.getProperty(ALIAS), poolDefine);
		} catch (Exception ex) {
			throw Errors.clone(Errors.E330, ex);
		}
	}

	public static boolean hasPool(String alias) {
		return Arrays.asList(ProxoolFacade.getAliases()).contains(alias);
	}

	public static Connection getConnection(String alias) {
		try {
			return DriverManager.getConnection("proxool." + alias);
		} catch (Exception ex) {
			throw Errors.clone(Errors.E330, ex);
		}
	}

	public static void removePool(String alias) {
		try {
			if (hasPool(alias)) {
				ProxoolFacade.removeConnectionPool(alias);
			}
		} catch (Exception ex) {
			// Failures are logged rather than thrown, and the stored definition is kept for
			// rebuildPool.
			logger.warn("移除连接池[{}]异常:{}", alias, ex.getMessage());
		}
	}

	/**
	 * 按注册时的定义重新注册连接池
	 */
	public static void rebuildPool(String alias) {
		Properties define = poolDefines.get(alias);
		try {
			if (define != null && !hasPool(alias)) {
				registerPoolFromProperty(define);
			}
		} catch (Exception ex) {
			logger.warn("重建连接池[{}]异常:{}", alias, ex.getMessage());
		}
	}

	public static boolean checkAlive(String alias) {
		Connection conn = null;
		Statement sm = null;
		try {
			conn = getConnection(alias);
			sm = conn.createStatement();
			sm.execute("select 1");
			return true;
		} catch (Exception ex) {
			logger.warn("连接池[{}]不可用:{}", alias, ex.getMessage());
			return false;
		} finally {
			CloseUtil.closeSilently(sm);
			// The statement is closed before its connection. Any failure, including E330 from
			// getConnection, yields false.
			CloseUtil.closeSilently(conn);
		}
	}
}
