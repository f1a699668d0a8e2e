package com.sun.cacao;

import javax.management.Notification;

/**
 * Notification of a container lifecycle step, such as
 * "com.sun.cacao.lifecycle.started" or "com.sun.cacao.lifecycle.shutdown".
 */
public class LifecycleNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public LifecycleNotification(String type, Object source, long sequenceNumber) {
        super(type, source, sequenceNumber);
    }
}
