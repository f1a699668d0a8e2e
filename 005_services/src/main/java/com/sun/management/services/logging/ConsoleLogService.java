package com.sun.management.services.logging;

import com.sun.management.services.common.ConsoleConfiguration;
import com.sun.management.services.common.Debug;

import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The <code>ConsoleLogService</code> class is a Factory class for creating Logger objects
 * according to pre-configured handlers, levels, filters and resource bundles.
 * The configuration is read through the
 * {@link com.sun.management.services.common.ConsoleConfiguration} class.
 *
 * <p>Configuration properties and their defaults:
 * <ul>
 *	<li><code>logging.default.handler</code> is
 *      <code>com.sun.management.services.logging.ConsoleDebugHandler</code> by default.
 *      It is used for the console Logger.</li>
 *	<li><code>logging.default.level</code> is 'info' by default.
 *      It is used for the console Logger and for other named Loggers.</li>
 *	<li><code>logging.debug.level</code> is 'severe' by default.
 *      It is used for the 'com.sun.web' debug Logger.</li>
 *	<li><code>logging.default.filter</code> is 'none' by default.</li>
 *	<li><code>logging.default.resource</code> is 'com.sun.management.services.logging.resources.Resources'
 *      by default.</li>
 * </ul>
 *
 * <p>Named Loggers other than the console and debug Loggers use the
 * <code>ConsoleDebugHandler</code>.
 */
public final class ConsoleLogService
{
    /**
     * The name of the console LogService instance.
     */
    private static final String CONSOLE_LOG_NAME = "com.sun.web.console.log";
    /**
     * The name of the debug LogService instance.
     */
    private static final String DEBUG_LOG_NAME = "com.sun.web";
    /**
     * Default handler class for the console logger.
     */
    private static final String DEFAULT_HANDLER_CLASS =
            "com.sun.management.services.logging.ConsoleDebugHandler";
    /**
     * Default resource bundle name.
     */
    private static final String DEFAULT_RESOURCE_BUNDLE =
            "com.sun.management.services.logging.resources.Resources";
    /**
     * Default level.
     */
    private static final String DEFAULT_LEVEL = "info";
    /**
     * Debug Handler class.
     */
    private static final String DEBUG_HANDLER_CLASS =
            "com.sun.management.services.logging.ConsoleDebugHandler";
    /**
     * Default debug trace level value.
     */
    private static final String DEBUG_LEVEL = "severe";
    /**
     * The name of the default handler class property in the console config file.
     */
    private static final String DEFAULT_HANDLER_CLASS_PROP = "logging.default.handler";
    /**
     * The name of the default resource bundle name property in the console config file.
     */
    private static final String DEFAULT_RESOURCE_BUNDLE_PROP = "logging.default.resource";
    /**
     * The name of the default logging level property in the console config file.
     */
    private static final String DEFAULT_LEVEL_PROP = "logging.default.level";
    /**
     * The name of the default Filter class property in the console config file.
     */
    private static final String DEFAULT_FILTER_CLASS_PROP = "logging.default.filter";
    /**
     * The name of the debug logging level property in the console config file.
     */
    private static final String DEBUG_LEVEL_PROP = "logging.debug.level";
    /**
     * "Severe" log level constant and console configuration property value.
     */
    private static final String LEVEL_SEVERE = "severe";
    /**
     * "Warning" log level constant and console configuration property value.
     */
    private static final String LEVEL_WARNING = "warning";
    /**
     * "Info" log level constant and console configuration property value.
     */
    private static final String LEVEL_INFO = "info";
    /**
     * "Off" log level constant and console configuration property value.
     */
    private static final String LEVEL_OFF = "off";
    /**
     * "All" log level constant and console configuration property value.
     */
    private static final String LEVEL_ALL = "all";
    /**
     * "Debug" log level constant and console configuration property value.
     */
    private static final String LEVEL_DEBUG = "debug";
    /**
     * "Trace" log level constant and console configuration property value.
     */
    private static final String LEVEL_TRACE = "trace";
    /**
     * No Filter class specified value.
     */
    private static final String FILTER_CLASS_NONE = "none";
    /**
     * static global initialization flag.
     */
    private static volatile boolean init = false;
    /**
     * The default LogHandler instance.
     */
    private static Handler dfltHandler = null;
    /**
     * The default logging level instance.
     */
    private static Level dfltLevel = null;
    /**
     * The default resource bundle name.
     */
    private static String dfltBundleName = null;
    /**
     * The default Filter instance (none if null).
     */
    private static Filter dfltFilter = null;
    /**
     * The debug LogHandler instance.
     */
    private static Handler debugHandler = null;
    /**
     * The debug level.
     */
    private static Level debugLevel = null;

    /**
     * Factory method for getting a named {@link Logger} that is initialized for use by
     * the <code>ConsoleLogService</code>.
     *
     * <p>A <code>null</code> name or <code>DEBUG_LOG_NAME</code> returns the debug Logger,
     * <code>CONSOLE_LOG_NAME</code> returns the console Logger. Any other name returns a
     * Logger using the debug handler, the default level and the default filter, which is
     * registered using {@link LogManager#addLogger(Logger)}.
     *
     * @param name name of the Logger instance.
     * @return the Logger instance.
     */
    public static Logger getNamedLogger(final String name)
    {
        Logger logger = null;

        if (! init)
        {
            initialize();
        }

        if (name == null)
        {
            logger = getDebugLogger();
        }
        else if (name.equals(CONSOLE_LOG_NAME))
        {
            logger = getConsoleLogger();
        }
        else if (name.equals(DEBUG_LOG_NAME))
        {
            logger = getDebugLogger();
        }
        else
        {
            logger = Logger.getLogger(name);
            logger.setUseParentHandlers(false);
            // The Logger is shared: add the handler once
            logger.removeHandler(debugHandler);
            logger.addHandler(debugHandler);
            logger.setLevel(dfltLevel);
            logger.setFilter(dfltFilter);
			
            LogManager.getLogManager().addLogger(logger);
        }

        return(logger);
    }

    /**
     * Factory method for getting an anonymous <code>Logger</code> that will log to the
     * configured console default handler, using the default resource bundle, at the
     * <code>logging.default.level</code> log level (INFO by default) and with the
     * default filter.
     *
     * @return the console <code>Logger</code>.
     */
    public static Logger getConsoleLogger()
    {
        final Logger logger;

        if (! init)
        {
            initialize();
        }
	
        logger = Logger.getAnonymousLogger(dfltBundleName);
        logger.setUseParentHandlers(false);
        logger.addHandler(dfltHandler);
        logger.setLevel(dfltLevel);
        logger.setFilter(dfltFilter);

        return(logger);
    }

    /**
     * Factory method for getting the <code>Logger</code> named <code>DEBUG_LOG_NAME</code>
     * that will log to the debug handler at the <code>logging.debug.level</code> log level
     * (SEVERE by default). The <code>Logger</code> instance is registered using
     * {@link LogManager#addLogger(Logger)}.
     *
     * @return the debug <code>Logger</code>.
     */
    public static Logger getDebugLogger()
    {
        final Logger logger;
	
        if (! init)
        {
            initialize();
        }
	
        logger = Logger.getLogger(DEBUG_LOG_NAME);
        logger.setUseParentHandlers(false);
        // The Logger is shared: add the handler once
        logger.removeHandler(debugHandler);
        logger.addHandler(debugHandler);
        logger.setLevel(debugLevel);

        LogManager.getLogManager().addLogger(logger);

        return(logger);
    }

	/*
	 * Initialize the static globals for the ConsoleLogService.
	 */
	private synchronized static void initialize()
	{
		if (init)
		{
			return;
		}

		// Default logger's handler
		String propValue = ConsoleConfiguration.getProperty(DEFAULT_HANDLER_CLASS_PROP);
		
		if (propValue == null)
		{
			propValue = DEFAULT_HANDLER_CLASS;
		}
		
		dfltHandler = (Handler) createInstance(propValue);
	
		if (dfltHandler == null && ! propValue.equals(DEFAULT_HANDLER_CLASS))
		{
			dfltHandler = (Handler) createInstance(DEFAULT_HANDLER_CLASS);
		}
		
		propValue = ConsoleConfiguration.getProperty(DEFAULT_LEVEL_PROP);
		dfltLevel = ConsoleLogService.createLevel(propValue, DEFAULT_LEVEL);
	
		dfltBundleName = ConsoleConfiguration.getProperty(DEFAULT_RESOURCE_BUNDLE_PROP);
		
		if (dfltBundleName == null)
		{
			dfltBundleName = DEFAULT_RESOURCE_BUNDLE;
		}
	
		// Filter is set only if it's non-null, and not "none"
		propValue = ConsoleConfiguration.getProperty(DEFAULT_FILTER_CLASS_PROP);
		
		if (propValue != null && ! propValue.equalsIgnoreCase(FILTER_CLASS_NONE))
		{
			dfltFilter = (Filter) createInstance(propValue);
		}
	
		// debug logger's handler and level
		propValue = ConsoleConfiguration.getProperty(DEBUG_LEVEL_PROP);
		debugLevel = ConsoleLogService.createLevel(propValue, DEBUG_LEVEL);
	
		debugHandler = (Handler) createInstance(DEBUG_HANDLER_CLASS);
		
		init = true;
	}

    /**
     * Creates an instance of an object
     * @param classname the name of the class.
     * @return the <code>Object</code> instance of <code>classname</code>,
     * or <code>null</code> if creation fails.
     */
    private static Object createInstance(final String classname)
    {
        Object obj = null;

        try
        {
            final Class clazz = Class.forName(classname);
            obj = clazz.newInstance();
        }
        catch (Exception ex)
        {
			Debug.trace1("Log: error creating instance of class: " + classname +
				"  Error: " + ex.getMessage());
        }

        return(obj);
    }

    /**
     * Create a Java log level object based on the specified value in the console
     * property file. The default value is used if the property value is missing or
     * blank; an unknown value yields <code>Level.OFF</code>.
     *
     * @param propValue    String representation of the logging level.
     * @param defaultValue default log level to use if propValue is null or blank.
     * @return the matching log level object.
     */
    private static Level createLevel(String propValue, String defaultValue)
    {
        Level level = null;

        if (propValue == null || propValue.trim().length() == 0)
        {
            propValue = defaultValue;
        }
	
        if (propValue.equalsIgnoreCase(LEVEL_SEVERE))
        {
            level = Level.SEVERE;
        }
        else if (propValue.equalsIgnoreCase(LEVEL_WARNING))
        {
            level = Level.WARNING;
        }
        else if (propValue.equalsIgnoreCase(LEVEL_INFO))
        {
            level = Level.INFO;
        }
        else if (propValue.equalsIgnoreCase(LEVEL_ALL))
        {
            level = Level.ALL;
        }
        else if (propValue.equalsIgnoreCase(LEVEL_OFF))
        {
            level = Level.OFF;
        }
        else if (propValue.equalsIgnoreCase(LEVEL_DEBUG))
        {
            level = Level.FINE;
        }
        else if (propValue.equalsIgnoreCase(LEVEL_TRACE))
        {
            level = Level.FINEST;
        }
		
        if (level == null)
        {
            level = Level.OFF;
        }

        return(level);
    }
}
