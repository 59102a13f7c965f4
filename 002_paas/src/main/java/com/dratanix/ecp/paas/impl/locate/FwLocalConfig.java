/*
 * Loads the framework's XML configuration into a singleton at class load and answers lookups for
 * pools, their nodes, resources, environments, services and plain properties from the parsed map
 * tree in props. The source is the fw.config system property, read as a file path or else as a
 * URL, with the classpath /fw.config.xml as the fallback. Timed reload stays on unless
 * fw.config.reload is "false". Each parse also copies the properties section into System
 * properties without overwriting existing ones, and lookups throw RuntimeException when a
 * requested id is absent.
 */
package com.dratanix.ecp.paas.impl.locate;

import com.dratanix.ecp.commons.helper.ReloadableProperties;
import com.dratanix.ecp.commons.utils.LogUtils;
import com.dratanix.ecp.commons.utils.XmlUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FwLocalConfig extends ReloadableProperties{
	
	private static final String SERVICE_TYPE = "service_type";
	private static final String SERVICE_TYPE_DATASOURCE = "datasource";
	private static final String SERVICE_TYPE_MEMCACHED = "memcached";
	private static final String SERVICE_TYPE_COMPONENT = "component";
	private static final String SERVICE_TYPE_RABBITMQ = "rabbitMQ";
	private static final String POOL_TYPE_COMPONENT = "component";
	private static final String POOL_TYPE_CACHE = "cache";
	private static final String POOL_TYPE_DB = "db";
	private static final String POOL_TYPE_MQ = "mq";

	
	static{
		init();
	}
	/**
	 * Normalises a child entry: null when it is missing, the map itself when it is one, otherwise
	 * a one-entry map keyed by the value's text, so "abc" becomes {abc=abc}.
	 */
	private static Map<String, Object> gentlyToMap(Map<String, Object> source, String key){
		Object o = source.get(key);
		if(o == null){
			return null;
		}
		if(o instanceof Map){
			return (Map)o;
		}
		Map<String, Object> n = new HashMap<>();
		n.put(o.toString(), o);
		return n;
	}
	

	private URL sourceUrl = null;

	private static FwLocalConfig instance;
	public static FwLocalConfig getInstance(){
		return instance;
	}

	private static void init(){
		instance = new FwLocalConfig();
		
		String path = System.getProperty("fw.config");
		if(path != null){
			try{
				File f = new File(path);
				if(f.exists() && f.isFile()){
					instance.sourceUrl = f.toURL();
				}else{
					// A path that is not an existing file is tried as a URL; a malformed one
					// throws, lands in the catch and falls back to the classpath file.
					instance.sourceUrl = new URL(path);
				}
			}catch(Exception ex){
				URL url = FwLocalConfig.class.getResource("/fw.config.xml");
				if(url==null){
					throw new RuntimeException("系统属性fw.config不存在,或者无法访问, 配置文件未找到:/fw.config.xml", ex);
				}
				instance.sourceUrl = url;
			}
		}else{
			URL url = FwLocalConfig.class.getResource("/fw.config.xml");
			if(url==null){
				throw new RuntimeException("配置文件(/fw.config.xml)不存在");
			}
			instance.sourceUrl = url;
		}
		
		String rl = System.getProperty("fw.config.reload");
		// Only the exact string "false" turns timed reload off; a missing property leaves it on.
		instance.setTimingReload(rl==null ? true : !"false".equals(rl));
		
		// sourceUrl, returned by getSourceURL, and the reload flag are both set before initialize
		// runs.
		instance.initialize();
		
		LogUtils.debug(new StringBuilder("FwLocalConfig - System.getProperty:").append(System.getProperties()).toString());
		LogUtils.debug(new StringBuilder("FwLocalConfig - local config properties:").append(instance.props).toString());
	}
	
	private static void putInSystemProperty(Map<String, Object> configMap){
		if(configMap == null){
			return;
		}
		try{
			Map<String, Object> properties = gentlyToMap(configMap, "properties");
			Iterator<Map.Entry<String, Object>> i = properties.entrySet().iterator();
			while(i.hasNext()){
				Map.Entry<String, Object> e = i.next();
				// Values already present as System properties win, and only String values are
				// copied; any exception is logged so that reload still returns the parsed map.
				String exist = System.getProperty(e.getKey());
				if(exist == null){
					Object value = e.getValue();
					if(value != null && (value instanceof String)){
						System.setProperty(e.getKey(), (String)value);
					}
				}
			}
		}catch(Exception ex){
			LogUtils.error("将配置的属性放入系统属性发生异常", ex);
		}
	}
	
	/**
	 * Builds a map from each node item's mapping_no to that item, adding pool_id, node_type and a
	 * services list. The items are the objects inside props, so these keys are written into the
	 * loaded configuration itself.
	 */
	public Map<String, Object> getNodeConfig(String poolId){
		Map<String, Object> n = new HashMap<>();
		
		Map<String, Object> pools = gentlyToMap(props,"pool");
		Map<String, Object> pool = null;
		if(pools != null){
			pool = gentlyToMap(pools, poolId);
		}
		if(pool==null){
			throw new RuntimeException("虚拟节点配置未找到,poolId:" + poolId);
		}
		//判断pool节点类型
		String poolType = (String)pool.get("pool_type");//节点类型，缓存、数据库等
		Map<String, Object> ns = gentlyToMap(pool, "nodes");
		if(ns == null){
			return n;
		}
		Object o = ns.get("item");
		if(o == null){
			return n;
		}
		
		List<Map> ls = null;
		// A single node item is wrapped in a list so the same loop handles one or many.
		if(o instanceof List){
			ls = (List)o;
		}else{
			ls = new ArrayList<>();
			ls.add((Map)o);
		}

		for(int i=0; i<ls.size(); i++){
			Map item = ls.get(i);
			item.put("pool_id", poolId);
			item.put("node_type", poolType);
			String express = (String)item.get("service");
			List<Map> services = new LinkedList<Map>();
			//逻辑节点为数据库
			if(POOL_TYPE_DB.equals(poolType)){
				// Database service text has the form master:slaves. For example, m1:s1,s2 gives
				// mapping_no 0 to m1 and 1 and 2 to s1 and s2; any other number of colon-separated
				// parts throws.
				String[] exp = express.split(":");
				if(2!=exp.length){
					throw new RuntimeException("service格式不对");
				}
				item.put("masterNo", "0");
				Map master = new HashMap();
				master.put("mapping_no", "0");
				master.put("service_id", exp[0]);
				services.add(master);
				
				String[] ss = exp[1].split(",");
				for(int j=1; j<=ss.length; j++){
					Map slave = new HashMap();
					slave.put("mapping_no", Integer.toString(j));
					slave.put("service_id", ss[j-1]);
					services.add(slave);
				}
			}else if(POOL_TYPE_CACHE.equals(poolType)){//逻辑节点为缓存
				// Cache, component and mq pools list services by comma and number them from 0; any
				// other pool type leaves services empty.
				String[] exp = express.split(",");
				for(int k=0; k<exp.length; k++){
					Map s = new HashMap();
					s.put("mapping_no", Integer.toString(k));
					s.put("service_id", exp[k]);
					services.add(s);
				}
			}else if(POOL_TYPE_COMPONENT.equals(poolType)){
				String[] exp = express.split(",");
				for(int k=0; k<exp.length; k++){
					Map s = new HashMap();
					s.put("mapping_no", Integer.toString(k));
					s.put("service_id", exp[k]);
					services.add(s);
				}
			} else if (POOL_TYPE_MQ.equals(poolType)) {
				String[] exp = express.split(",");
				for(int k=0; k<exp.length; k++){
					Map s = new HashMap();
					s.put("mapping_no", Integer.toString(k));
					s.put("service_id", exp[k]);
					services.add(s);
				}
			}

			item.put("services", services);
			String mapping = (String)item.get("mapping_no");
			// Items sharing a mapping_no overwrite each other, so the last one wins.
			n.put(mapping, item);
		}
		
		return n;
	}
	
	/**
	 * Returns a copy of the pool entry without its nodes, plus pool_id. An absent pool section
	 * yields an empty map, while an absent pool id throws.
	 */
	public Map<String, Object> getPoolConfig(String poolId){
		Map<String, Object> p = new HashMap<>();
		
		Map<String, Object> pools = gentlyToMap(props,"pool");
		if(pools != null){
			Map<String, Object> rtv = gentlyToMap(pools, poolId);
			if(rtv == null){
				throw new RuntimeException("虚拟池配置未找到,poolId:" + poolId);
			}
			p.putAll(rtv);
			p.put("pool_id", poolId);
			p.remove("nodes");
		}
		
		return p;
	}
	
	public <T> T getProperties(String key) {
		Map<String, Object> properties = gentlyToMap(props, "properties");
		if(properties != null) {
			return (T)(properties != null ? properties.get(key) : null);
		}else
			return null;
	}
	
	public Map<String, Object> getResourceConfig(String resourceId){
		Map<String, Object> rsc = new HashMap<>();
		Map<String, Object> rscs = gentlyToMap(props, "resource");
		if(rscs != null){
			// Unlike the other lookups this casts directly, so a resource entry that is not a map
			// raises ClassCastException.
			Map<String, Object> rtv = (Map<String, Object>)rscs.get(resourceId);
			if(rtv == null){
				throw new RuntimeException("资源配置为空, resourceId:" + resourceId);
			}
			rsc.putAll(rtv);
			rsc.put("resource_id", resourceId);
		}
		
		return rsc;
	}
	
	public Map getResourceEnvironment(String resourceId){
		Map<String, Object> rtv = null;
		Map<String, Object> rsc = getResourceConfig(resourceId);
		if(rsc != null){
			rtv = gentlyToMap(rsc, "environments");
		}
		// getResourceConfig never returns null, so this throws only when the environments entry is
		// missing.
		if(rtv == null){
			throw new RuntimeException("资源环境变量配置未找到, resourceId:" + resourceId);
		}
		
		return rtv;
	}

	protected long getScanInterval() {
		return 30000;
	}
	
	public Map<String, Object> getServiceConfig(String serviceId){
		Map<String, Object> srcs = gentlyToMap(props, "service");
		if(srcs != null){
			Iterator i = srcs.entrySet().iterator();
			while(i.hasNext()){
				Map.Entry<String, Object> e = (Map.Entry<String, Object>) i.next();
				Map<String, Object> src = gentlyToMap(srcs, e.getKey());
				// Service sections are searched in map order, and the first one holding serviceId
				// wins. The found map is updated in place with service_id and with a service_type
				// derived from the section name; e.g. datasource gives db and rabbitMQ gives mq.
				Object tar = src.get(serviceId);
				if(tar != null){
					Map service = (Map)tar;
					service.put("service_id", serviceId);
					
					if(SERVICE_TYPE_MEMCACHED.equals(e.getKey())){//cache
						service.put(SERVICE_TYPE, POOL_TYPE_CACHE);
					}else if(SERVICE_TYPE_DATASOURCE.equals(e.getKey())){//database
						service.put(SERVICE_TYPE, POOL_TYPE_DB);
					}else if(SERVICE_TYPE_COMPONENT.equals(e.getKey())) {
						service.put(SERVICE_TYPE, POOL_TYPE_COMPONENT);
					}else if(SERVICE_TYPE_RABBITMQ.equals(e.getKey())) {
						service.put(SERVICE_TYPE, POOL_TYPE_MQ);
					}
					
					return service;
				}
			}
		}
		
		throw new RuntimeException("服务配置未找到,serviceId:" + serviceId);
	}

	protected URL getSourceURL(){
		return this.sourceUrl;
	}
	
	public <T> T getValue(String key){
		return (T)props.get(key);
	}
	
	/**
	 * On a parse failure the previous map, tarStorage, is returned instead, so a broken file does
	 * not replace the loaded configuration.
	 */
	protected Map reload(InputStream in, Map tarStorage){
		try{
			Map rtv = (Map)XmlUtil.toMap(in);
			putInSystemProperty(rtv);//将配置的properties加入系统配置
			return rtv;
		}catch(Exception ex){
			LogUtils.error("FwLocalConfig - 重新加载XML配置文件失败", ex);
			return tarStorage;
		}
	}
}
