/*
 * At startup, passes the root Spring WebApplicationContext stored in the servlet context to the
 * BeanFactory class unless it already holds one, then looks up a bean name not expected to exist.
 * Runtime exceptions are printed and rethrown.
 */
package com.dratanix.ecp.commons.helper;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.web.context.WebApplicationContext;

public class WebInitListener implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent event) {
		System.out.println("WebInitListener destroyed.");
	}

	public void contextInitialized(ServletContextEvent event) {
		try {
			if (BeanFactory.hasApplicationContext()) {
				// ignore
			}
			else {
				WebApplicationContext context = null;
				try {
					// Any Throwable here leaves context null, so nothing is registered.
					context = ((WebApplicationContext)event.getServletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));
				}
				catch (Throwable err) {
					// may not exist
				}
				if (context != null) {
					BeanFactory.setApplicationContext(context);
				}
			}
			
			// test with an unknown bean name
			BeanFactory.containBean("xxx-unknown");
		}
		catch(RuntimeException ex) {
			ex.printStackTrace();
			throw ex;
		}
		System.out.println("WebInitListener contextInitialized.");
	}

}
