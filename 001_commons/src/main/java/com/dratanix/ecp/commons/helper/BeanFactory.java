/*
 * Holds one Spring ApplicationContext that the static lookups share. It is created on first use
 * from every applicationContext.xml on the classpath, unless one was injected earlier through
 * setApplicationContext. Each lookup method goes through currentApplicationContext, so the first
 * lookup triggers the load.
 */
package com.dratanix.ecp.commons.helper;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * BeanFactory 用于得到spring生成的实例
 */
public final class BeanFactory {

    /** applicationContext */
    private static volatile ApplicationContext ac = null;

    /**
     * 是否含有定义好的IoC
     * 
     * @param beanId
     * @return
     */
    public static boolean containBean(String beanId) {
        ApplicationContext context = currentApplicationContext();
        return context.containsBean(beanId);
    }

    /**
     * 获得当前spring生成的上下文，尚未设置时从classpath*:applicationContext.xml加载
     * 
     * @return
     */
    public static ApplicationContext currentApplicationContext() {
        // Double-checked locking on the volatile field stops concurrent first calls from building
        // two contexts. The shutdown hook closes the loaded context when the JVM exits.
        if (ac == null) {
            synchronized (BeanFactory.class) {
                if (ac == null) {
                    final ClassPathXmlApplicationContext xac = new ClassPathXmlApplicationContext(
                            "classpath*:applicationContext.xml");
                    xac.registerShutdownHook();
                    ac = xac;
                }
            }
        }
        return ac;
    }

    /**
     * 从当前已经生成的IoC里面，取得bean定义
     * 
     * @post 如果取不到，则抛出异常org.springframework.beans.factory.NoSuchBeanDefinitionException
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(String beanId) {
        ApplicationContext context = currentApplicationContext();
        return (T) context.getBean(beanId);
    }

    /**
     * 从当前已经生成的IoC里面，取得bean定义
     * 
     * @post 如果取不到，则抛出异常org.springframework.beans.factory.NoSuchBeanDefinitionException
     */
    public static <T> T getBean(String beanId, Class<T> returnType) {
        ApplicationContext context = currentApplicationContext();
        return context.getBean(beanId, returnType);
    }

    /**
     * Only reports whether a context exists; unlike the lookups, it never triggers loading.
     */
    public static boolean hasApplicationContext() {
        if (ac != null) {
            return true;
        }
        return false;
    }

    /**
     * 设置ApplicationContext
     * 
     * @param context
     */
    public static void setApplicationContext(ApplicationContext context) {
        // Null is ignored, so an existing context is never cleared. A context set before any
        // lookup means the XML is never loaded.
        if (context != null) {
            ac = context;
        }
    }

}
