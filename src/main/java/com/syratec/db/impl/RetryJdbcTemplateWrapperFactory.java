package com.syratec.db.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.backoff.NoBackOffPolicy;
import org.springframework.retry.backoff.Sleeper;
import org.springframework.retry.interceptor.RetryInterceptorBuilder;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

/** 
 * Creates a wrapped instance of {@link JdbcOperations} so that we can retry the execution when certain exceptions
 * occur.  Retries are not enabled when {@link com.syratec.db.config.DBAccessConfig#getMaxRetries()} == 0.  The delay between retries is
 * determined by {@link com.syratec.db.config.DBAccessConfig#getRetryDelay()}, with a delay > 0 being a {@link FixedBackOffPolicy} and delay <= 0 being {@link NoBackOffPolicy}. 
 */
final class RetryJdbcTemplateWrapperFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(RetryJdbcTemplateWrapperFactory.class);
	
	private static final Map<Class<? extends Throwable>, Boolean> RETRYABLE_EXCEPTIONS;
	
	static {
		Map<Class<? extends Throwable>, Boolean> exceptionClassifierMap = new HashMap<>();
		// Only this exception type, or a subclass of it, is retried. The classifier default is
		// false, so every other exception propagates on the first attempt.
		exceptionClassifierMap.put(DeadlockLoserDataAccessException.class, Boolean.TRUE);
		
		RETRYABLE_EXCEPTIONS = Collections.unmodifiableMap(exceptionClassifierMap);
	}

	private RetryJdbcTemplateWrapperFactory() {}
	
	/**
	 * When non-null, the fixed back-off sleeps through this instead of the thread. It is read only
	 * while wrap runs, so it must be set before wrapping.
	 */
	static Sleeper sleeper = null;
	
	static JdbcOperations wrap(int maxRetries, long retryDelay, JdbcOperations jdbcOperations) {
		// Only exactly zero returns the template itself, unproxied.
		if (maxRetries == 0) {
			LOGGER.trace("Retries not enabled for JDBC template, returning original template");
			return jdbcOperations;
		}
		
		// The proxy takes the target's interfaces, and every JdbcOperations method call goes
		// through the advice below.
		ProxyFactory proxyFactory = new ProxyFactory(jdbcOperations);
		
		RetryTemplate retryTemplate = new RetryTemplate();
		
		// delay between each retry
		if (retryDelay > 0) {
			FixedBackOffPolicy backOffPolicy = new FixedBackOffPolicy();
			backOffPolicy.setBackOffPeriod(retryDelay);
			if (sleeper != null) {
				backOffPolicy.setSleeper(sleeper);
			}
			retryTemplate.setBackOffPolicy(backOffPolicy);
		} else {
			retryTemplate.setBackOffPolicy(new NoBackOffPolicy());
		}
		
		// max retries per request
		retryTemplate.setRetryPolicy(new SimpleRetryPolicy(maxRetries + 1, RETRYABLE_EXCEPTIONS, false, false));
		
		// if we have exhausted all retries, throw the last exception
		retryTemplate.setThrowLastExceptionOnExhausted(true);
		
		// The policy allows maxRetries + 1 attempts: with 3 retries a statement runs at most 4
		// times. Causes are not traversed, so a deadlock exception wrapped in another exception is
		// not retried.
		MethodInterceptor interceptor = RetryInterceptorBuilder.stateless()
				.retryOperations(retryTemplate)
				.build();
		proxyFactory.addAdvice(interceptor);

		LOGGER.trace("Retries enabled for JDBC template: {} max retries with {}ms delay between retries", maxRetries, retryDelay);
		
		return (JdbcOperations) proxyFactory.getProxy();
	}

}
