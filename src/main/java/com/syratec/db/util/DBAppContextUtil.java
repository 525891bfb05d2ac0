/*
 * Gives static code access to beans in the Spring context. Spring passes the context to
 * setApplicationContext, which stores it in a static field, and the static getters then look beans
 * up in that context. Every getter needs that call to have happened first, because ctx is null
 * before then.
 */
package com.syratec.db.util;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.metrics.DBMetricMonitorRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

/**
 * Static access to DB beans held in the Spring application context.
 */
@Configuration
public class DBAppContextUtil implements ApplicationContextAware{

	private static Logger logger = LoggerFactory.getLogger(DBAppContextUtil.class);

	// Spring Application Context
	private static ApplicationContext ctx;

	@Override
	public void setApplicationContext(ApplicationContext appContext) throws BeansException {
		logger.info("Setting DB application context...");
		// The field is static and shared, so if the context is set more than once, the last one
		// wins.
		ctx = appContext;
	}

	/**
	 * Looks up a bean by name and required type in the stored context.
	 */
	private static <T> T getService(String beanName, Class<T> requiredType) throws BeansException {
		// Throws BeansException when no bean has this name or the bean is not of the required
		// type.
		return ctx.getBean(beanName, requiredType);
	}

	public static IDBAccessService getDBAccessService() throws BeansException{
		return getService("sccDBAccessService", IDBAccessService.class);
	}

	public static DBAccessConfig getDBAccessConfig() throws BeansException{
		// Looks up by type only, so it fails if the context holds no DBAccessConfig bean or more
		// than one.
		return ctx.getBean(DBAccessConfig.class);
	}

	public static DBMetricMonitorRegistry getMeterRegistry() throws BeansException{
		return getService("meterRegistry", DBMetricMonitorRegistry.class);
	}

}
