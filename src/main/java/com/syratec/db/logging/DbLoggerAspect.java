/*
 * Spring AOP aspect that times every one-argument method on three JDBC DAO classes and logs each
 * call's duration. Each around advice runs the DAO method, computes elapsed milliseconds, and
 * compares them with a limit in seconds read from DBAccessConfig. Calls over the limit are logged
 * with their first argument as the SQL, and other calls log only the method name and time. The
 * three advices differ only in the pointcut they bind and their log label.
 */
package com.syratec.db.logging;

import com.syratec.db.config.DBAccessConfig;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class DbLoggerAspect
{

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Read on each advised call, not cached here.
	 */
	@Autowired
	DBAccessConfig dbConfig;

	/**
	 * The (*) pattern matches only methods with exactly one parameter, which is what makes
	 * getArgs()[0] below valid.
	 */
	@Pointcut("execution(* com.syratec.db.dao.SccJdbcDao.*(*))") // the pointcut expression
	public void methodPointcutScc()
	{
	} // the pointcut signature

	@Pointcut("execution(* com.syratec.db.dao.VccMainJdbcDao.*(*))") // the pointcut expression
	public void methodPointcutVcc()
	{
	} // the pointcut signature

	@Pointcut("execution(* com.syratec.db.dao.VccCustJdbcDao.*(*))") // the pointcut expression
	public void methodPointcutVccCust()
	{
	} // the pointcut signature

	@Around("methodPointcutScc() ") // pointcut name in an annotation
	public Object measureSCC(ProceedingJoinPoint pjp) throws Throwable
	{
		long ts = DbLogUtil.startTimer();
		// If the DAO method throws, the exception propagates and no timing is logged.
		Object retVal = pjp.proceed();
		long eTS = System.currentTimeMillis() - ts;

		// The limit is in seconds and is scaled to ms: with a limit of 2, a 2500 ms call takes
		// this branch and logs its SQL, while a call of exactly 2000 ms does not.
		if (eTS > dbConfig.getDBProfileMaxElapsedTimeInSecond() * 1000)
		{
			if (pjp.getSignature() instanceof MethodSignature)
			{
				logger.info("Scc DB operation={} elapsedTime={} sql=[{}]", pjp.getSignature().getName(), eTS,
						pjp.getArgs()[0]);
			}

		}
		else
		{
			logger.info("Scc DB operation={} elapsedTime={}", pjp.getSignature().getName(), eTS);
		}

		return retVal;
	}

	@Around("methodPointcutVcc() ") // pointcut name in an annotation
	public Object measureVcc(ProceedingJoinPoint pjp) throws Throwable
	{
		long ts = DbLogUtil.startTimer();
		// Timing and logging follow the same rules as measureSCC.
		Object retVal = pjp.proceed();
		long eTS = System.currentTimeMillis() - ts;

		if (eTS > dbConfig.getDBProfileMaxElapsedTimeInSecond() * 1000)
		{
			if (pjp.getSignature() instanceof MethodSignature)
			{
				logger.info("Vcc Main DB operation={} elapsedTime={} sql=[{}]", pjp.getSignature().getName(), eTS,
						pjp.getArgs()[0]);
			}

		}
		else
		{
			logger.info("Vcc Main DB operation={} elapsedTime={}", pjp.getSignature().getName(), eTS);
		}
		return retVal;
	}

	@Around("methodPointcutVccCust() ") // pointcut name in an annotation
	public Object measureVccCust(ProceedingJoinPoint pjp) throws Throwable
	{

		long ts = DbLogUtil.startTimer();
		// Same flow as measureSCC, applied to the customer DAO pointcut.
		Object retVal = pjp.proceed();
		long eTS = System.currentTimeMillis() - ts;

		if (eTS > dbConfig.getDBProfileMaxElapsedTimeInSecond() * 1000)
		{
			if (pjp.getSignature() instanceof MethodSignature)
			{
				logger.info("Vcc Main DB operation={} elapsedTime={} sql=[{}]", pjp.getSignature().getName(), eTS,
						pjp.getArgs()[0]);
			}

		}
		else
		{
			logger.info("Vcc Main DB operation={} elapsedTime={}", pjp.getSignature().getName(), eTS);
		}
		return retVal;
	}

}
