/*
 * Drives both listeners by hand on a MockServletContext. It checks that the configured properties
 * reach System properties, and that BeanFactory afterwards serves the root web context.
 */
package com.dratanix.ecp.commons.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * The listeners as a web.xml declares them: PropertyConfigListener, then (after Spring's ContextLoaderListener)
 * WebInitListener.
 */
public class WebListenersTest {

    @Test
    public void listenersLoadPropertiesAndHandOnTheRootContext() {
        MockServletContext servletContext = new MockServletContext();
        // property-files names the sources to load; PropertyConfigListener also copies the init
        // parameters, property-files included, into System properties.
        servletContext.addInitParameter("property-files", "classpath:eph-test.properties");
        servletContext.addInitParameter("web.param", "from-web-xml");
        ServletContextEvent event = new ServletContextEvent(servletContext);

        new PropertyConfigListener().contextInitialized(event);
        assertEquals("from-classpath", System.getProperty("eph.cp.value"));
        assertEquals("from-web-xml", System.getProperty("web.param"));
        assertEquals("classpath:eph-test.properties", System.getProperty("property-files"));

        // Plays the part of ContextLoaderListener: a refreshed root context holding one bean,
        // stored under the root context attribute.
        StaticWebApplicationContext root = new StaticWebApplicationContext();
        root.setServletContext(servletContext);
        root.registerSingleton("webBean", Object.class);
        root.refresh();
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);

        new WebInitListener().contextInitialized(event);
        // After WebInitListener runs, BeanFactory returns that same context and resolves beans
        // from it.
        assertSame(root, BeanFactory.currentApplicationContext());
        assertSame(root.getBean("webBean"), BeanFactory.getBean("webBean"));
    }
}
