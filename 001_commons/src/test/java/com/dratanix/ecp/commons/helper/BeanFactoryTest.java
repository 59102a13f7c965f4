/*
 * Checks BeanFactory lookups against the test Spring context: a defined name is reported present
 * and an unknown one absent.
 */
package com.dratanix.ecp.commons.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * BeanFactory serves classpath*:applicationContext.xml, whose PropertyConfig resolves ${...} from its
 * configLocations.
 */
public class BeanFactoryTest {

    @Test
    public void servesBeansResolvedFromConfigLocations() {
        assertTrue(BeanFactory.containBean("greeting"));
        assertFalse(BeanFactory.containBean("no-such-bean"));
        // Both the untyped and the typed getBean return the value that PropertyConfig resolved
        // from the classpath properties.
        assertEquals("from-classpath", BeanFactory.getBean("greeting"));
        assertEquals("from-classpath", BeanFactory.getBean("greeting", String.class));
    }
}
