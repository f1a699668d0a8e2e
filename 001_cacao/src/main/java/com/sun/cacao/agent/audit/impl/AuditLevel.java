package com.sun.cacao.agent.audit.impl;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.logging.Level;

/**
 * The class that is used to indicate the audit level at which audit events
 * are recorded
 */
public class AuditLevel extends Level implements Serializable {

    private AuditLevel(String name, int value) {
	super(name, value);
    }

    /**
     * An event has been created for an unauthorized action
     */
public static AuditLevel REFUSED = new AuditLevel("REFUSED",
Level.WARNING.intValue() + 49);

    /**
     * An event has been created for an authorized action
     */
    public static AuditLevel ALLOWED = new AuditLevel("ALLOWED",
Level.INFO.intValue() + 49);

    /**
     * Serialization version
     */
    static final long serialVersionUID = -5815663910372976243L;

    /**
     * Deserialization creates a new object, so this maps it back to the shared constant by value:
     * ALLOWED is INFO 800 + 49 = 849 and REFUSED is WARNING 900 + 49 = 949. Any other value is
     * rejected.
     */
    protected Object readResolve() throws ObjectStreamException {
	if (intValue() == ALLOWED.intValue()) {
	    return ALLOWED;
	}
	if (intValue() == REFUSED.intValue()) {
	    return REFUSED;
	}
	throw new InvalidObjectException("Unknown instance :" + this);
    }
}
