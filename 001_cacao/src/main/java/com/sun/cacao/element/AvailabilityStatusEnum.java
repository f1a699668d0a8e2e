/*
 * Named constants for the reasons an element is not fully available; an element reports them as a
 * set, so it can hold several at once.
 */
package com.sun.cacao.element;

/**
 * Why an element is not fully available.
 */
public class AvailabilityStatusEnum extends com.sun.cacao.Enum {

    public static final AvailabilityStatusEnum FAILED = new AvailabilityStatusEnum("FAILED");

    public static final AvailabilityStatusEnum NOT_INSTALLED = new AvailabilityStatusEnum("NOT_INSTALLED");

    public static final AvailabilityStatusEnum OFF_LINE = new AvailabilityStatusEnum("OFF_LINE");

    public static final AvailabilityStatusEnum DEPENDENCY = new AvailabilityStatusEnum("DEPENDENCY");

    /**
     * Private, so these four constants are the only values.
     */
    private AvailabilityStatusEnum(String name) {
        super(name);
    }
}
