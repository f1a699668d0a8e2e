package com.sun.cacao.element;

/**
 * How much an element is in use.
 */
public class UsageStateEnum extends com.sun.cacao.Enum {

    public static final UsageStateEnum IDLE = new UsageStateEnum("IDLE");

    private UsageStateEnum(String name) {
        super(name);
    }
}
