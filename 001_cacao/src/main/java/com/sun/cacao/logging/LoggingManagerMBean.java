package com.sun.cacao.logging;

import java.util.Map;

/**
 * Management interface of the container's loggers.
 */
public interface LoggingManagerMBean {

    /**
     * @return the names of the known loggers mapped to their own level, null when inherited
     */
    Map getKnownLoggers();

    /**
     * Sets the level of a logger; a null or "null" level makes it inherit its parent's.
     *
     * @exception IllegalArgumentException if the level is not a level name
     */
    void setLoggerLevel(String name, String level) throws IllegalArgumentException;

    /**
     * Starts sending the log records as "com.sun.cacao.logging.newlogrecord" notifications; each
     * call needs a matching removeNotificationHandler.
     */
    void addNotificationHandler();

    void removeNotificationHandler();

    /**
     * @return the number of addNotificationHandler calls not yet removed
     */
    int getNotificationHandlerCount();
}
