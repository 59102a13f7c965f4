/*
 * Resolves Spring bean placeholders from a property set built by EncodedPropertyHelper. During
 * bean factory post-processing, the properties Spring loaded go into a fresh helper, the helper
 * reloads the configured locations, and the helper's resulting properties are what the superclass
 * substitutes. With debug set, JVM system properties are also logged afterwards.
 */
package com.dratanix.ecp.commons.helper;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class PropertyConfig extends PropertyPlaceholderConfigurer {

	private static final Logger logger = LoggerFactory.getLogger(PropertyConfig.class);

	private boolean debug;

	private List<String> configLocations;

	private EncodedPropertyHelper propertyHelper;

	public List<String> getConfigLocations() {
		return configLocations;
	}

	/**
	 * Creates a helper lazily if called before processProperties; processProperties later replaces
	 * it with its own instance, so a reference taken earlier is no longer the one in use.
	 */
	public EncodedPropertyHelper getPropertyHelper() {
		if (propertyHelper == null) {
			propertyHelper = new EncodedPropertyHelper();
		}
		return propertyHelper;
	}

	public boolean isDebug() {
		return debug;
	}

	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props)
			throws BeansException {
		logger.info("configLocations:{}", configLocations);
		logger.info("before props:{}", props);
		propertyHelper = new EncodedPropertyHelper();
		propertyHelper.put(props);
		propertyHelper.reload(configLocations);
		logger.info("after props:{}", propertyHelper.getProp());
		// Order matters: the superclass sees only what the helper holds after put and reload, so
		// values from configLocations take part in placeholder resolution.
		super.processProperties(beanFactoryToProcess, propertyHelper.getProp());

		if (debug) {
			Properties props2 = System.getProperties();
			Set<Map.Entry<Object, Object>> propset = props2.entrySet();
			for (Map.Entry<Object, Object> entry : propset) {
				Object k = entry.getKey();
				Object v = entry.getValue();
				logger.info("before process System Property K[{}]=>V[{}]", k, v);
			}
		}
	}

	public void setConfigLocations(List<String> configLocations) {
		this.configLocations = configLocations;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

}
