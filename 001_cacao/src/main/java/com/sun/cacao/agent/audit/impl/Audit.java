package com.sun.cacao.agent.audit.impl;

import com.sun.cacao.agent.auth.ConnectionIdentifier;
import com.sun.cacao.container.impl.ContainerPrivate;

/**
 * Entry point of the audit: records go to the auditor according to the
 * container properties <code>audit.enabled</code> (default true),
 * <code>audit.reads</code> (default false) and <code>audit.daemon</code>
 * (records of requests without a Subject; default true).
 */
public class Audit {

    /**
     * The connection identifier of records whose Subject names none,
     * i.e. requests made inside the container process.
     */
    static final ConnectionIdentifier defaultConnectionIdentifier =
	new ConnectionIdentifier("<Local>");

    private static final Auditor auditor = new LogfileAuditor();

    /**
     * Audit a record, unless auditing is disabled or the record is of a
     * request without a Subject and such requests are not audited.
     */
    public static void audit(AuditRecord record) {
	if (!isSet(ContainerPrivate.AUDIT_ENABLED_PROPERTY, true)) {
	    return;
	}
	if (record.getSubject() == null &&
	    !isSet(ContainerPrivate.AUDIT_DAEMON_PROPERTY, true)) {
	    return;
	}
	auditor.audit(record);
    }

    /**
     * @return true if granted read accesses are to be audited too
     */
    public static boolean isInterestedInReads() {
	return isSet(ContainerPrivate.AUDIT_ENABLED_PROPERTY, true) &&
	    isSet(ContainerPrivate.AUDIT_READS_PROPERTY, false);
    }

    private static boolean isSet(String property, boolean defaultValue) {
	String value = ContainerPrivate.getProperty(property);
	return value == null ? defaultValue :
	    Boolean.valueOf(value.trim()).booleanValue();
    }
}
