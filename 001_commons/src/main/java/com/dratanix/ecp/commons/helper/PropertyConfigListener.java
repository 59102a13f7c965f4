/*
 * On web application startup, stores the webapp root path in a static field and walks every
 * servlet context init parameter. Parameters named property-files or remote-files are split on
 * commas and passed as a list to the shared EncodedPropertyHelper instance to reload; an exception
 * there is logged and the loop continues. Each init parameter is also copied into system
 * properties unless one of that name already exists.
 */
package com.dratanix.ecp.commons.helper;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyConfigListener implements ServletContextListener {

	private static final Logger logger = LoggerFactory.getLogger(EncodedPropertyHelper.class);

	/**
	 * Static, so it stays null until contextInitialized has run.
	 */
	private static String realPath;

	public static String getRealPath() {
		return realPath;
	}

	@Override
	public void contextDestroyed(ServletContextEvent sc) {
	}

	@Override
	public void contextInitialized(ServletContextEvent sc) {
		logger.info("PropertyConfigListener react to contextInitialized");
		realPath = sc.getServletContext().getRealPath("/");
		logger.info("webapp read path:{}", realPath);
		Enumeration enums = sc.getServletContext().getInitParameterNames();
		while (enums.hasMoreElements()) {
			String name = (String) enums.nextElement();
			String value = sc.getServletContext().getInitParameter(name);
			if ("property-files".equals(name) || "remote-files".equals(name)) {
				String[] fs = value.split(",");
				try {
					List<String> pf = Arrays.asList(fs);
					EncodedPropertyHelper ep = EncodedPropertyHelper.getInstance();
					ep.reload(pf);
				} catch (Exception ex) {
					logger.warn("load properties fail. file path:{}", value,ex);
				}
			}
			if (System.getProperty(name) == null) {
				System.setProperty(name, value);
			}
		}
	}

}
