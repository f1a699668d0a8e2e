/*
 * A log handler that wraps each loggable record in a "com.sun.cacao.logging.newlogrecord"
 * notification, carrying the given source name and a rising sequence number, and sends it through
 * the broadcaster it was built with. LoggingManager attaches it to the root logger. close only
 * stops further publishing.
 */
package com.sun.cacao.logging.impl;

import com.sun.cacao.agent.auth.SecureNotificationBroadcasterSupport;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.management.Notification;
import javax.management.ObjectName;

/**
 * Log handler that sends logging events to a notification listener.
 */
public class NotificationLogHandler extends Handler {

    private boolean open = false;
    private SecureNotificationBroadcasterSupport sender;
    private ObjectName source;
    private long sequenceNumber = 0;

    public NotificationLogHandler(SecureNotificationBroadcasterSupport p,
                                  ObjectName src) {
        sender = p;
        source = src;
        open = true;
    }

    public void publish(LogRecord record) {
         // Check if allowed to publish a record 
        if (!isLoggable(record)) {
            return;
        }
        // Add new sequence number and send notificaton
        Notification notif =
            new Notification("com.sun.cacao.logging.newlogrecord", source,
                             nextSequenceNumber());
        // The LogRecord itself is the notification's user data.
        notif.setUserData(record);
        sender.sendNotification(notif);
    }

    /**
     * Synchronized so that concurrent publishers get distinct numbers. The first notification gets
     * 0.
     */
    private synchronized long nextSequenceNumber() {
        return sequenceNumber++;
    }

    public void flush() {
    }

    public void close() throws SecurityException {
        open = false; 
    }

    /**
     * Once closed, every record is rejected. While open, the Handler's own level and filter
     * decide.
     */
    public boolean isLoggable(LogRecord record) {
        if (! open) return false;
        return super.isLoggable(record);
    }
}
