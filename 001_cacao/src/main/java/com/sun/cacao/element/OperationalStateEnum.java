/*
 * Two named constants telling whether an element can work, each built on com.sun.cacao.Enum and
 * made only through the private constructor.
 */
package com.sun.cacao.element;

/**
 * Whether an element can work.
 */
public class OperationalStateEnum extends com.sun.cacao.Enum {

    public static final OperationalStateEnum ENABLED = new OperationalStateEnum("ENABLED");

    public static final OperationalStateEnum DISABLED = new OperationalStateEnum("DISABLED");

    private OperationalStateEnum(String name) {
        super(name);
    }
}
