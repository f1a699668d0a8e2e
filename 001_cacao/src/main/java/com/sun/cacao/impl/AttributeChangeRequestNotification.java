package com.sun.cacao.impl;

import com.sun.cacao.Enum;

import javax.management.Notification;

/**
 * Sent when a change of an element's state is requested
 * ("com.sun.cacao.AttributeChangeRequest.requested") and when it failed
 * ("com.sun.cacao.AttributeChangeRequest.failed"). It carries the state requested.
 */
public class AttributeChangeRequestNotification extends Notification {

    private static final long serialVersionUID = 1L;

    private final Enum requestedState;

    public AttributeChangeRequestNotification(String type, Object source,
        Enum requestedState, long sequenceNumber) {
        super(type, source, sequenceNumber);
        this.requestedState = requestedState;
    }

    /**
     * @return the state requested
     */
    public Enum getRequestedState() {
        return requestedState;
    }
}
