package com.sun.cacao.element;

import java.util.Set;

/**
 * Management interface of an element: the administrative, operational and usage states and the
 * availability status set.
 */
public interface ElementMBean {

    AdministrativeStateEnum getAdministrativeState();

    OperationalStateEnum getOperationalState();

    UsageStateEnum getUsageState();

    /**
     * @return a copy of the set of AvailabilityStatusEnum values
     */
    Set getAvailabilityStatusSet();

    /**
     * Stops the element and keeps it stopped.
     */
    void lock() throws Exception;

    /**
     * Allows the element to start.
     */
    void unlock() throws Exception;
}
