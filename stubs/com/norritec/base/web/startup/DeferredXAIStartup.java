/*
 * Stand-in for the host application framework's DeferredXAIStartup: holds the latch the XAI
 * servlets await, and as a ServletContextListener (declared in web.xml) releases it when the web
 * application starts; it has nothing to release when the application stops.
 */
package com.norritec.base.web.startup;

import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Start-up latch of the XAI servlets.
 */
public class DeferredXAIStartup implements ServletContextListener
{
	public static final CountDownLatch STARTUP_LATCH = new CountDownLatch(1);

	public void contextInitialized(ServletContextEvent pEvent)
	{
		STARTUP_LATCH.countDown();
	}

	public void contextDestroyed(ServletContextEvent pEvent)
	{
	}
}
