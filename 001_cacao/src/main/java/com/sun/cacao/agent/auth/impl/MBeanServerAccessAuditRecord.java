package com.sun.cacao.agent.auth.impl;

import com.sun.cacao.agent.audit.impl.AuditRecord;
import com.sun.cacao.agent.auth.AccessControlActionEnum;

import java.util.ArrayList;

import javax.management.ObjectName;
import javax.security.auth.Subject;

/**
 * Audit record of one access to an MBean through the MBean server.
 */
public class MBeanServerAccessAuditRecord extends AuditRecord {

    private final ObjectName objectName;
    private final String member;
    private final AccessControlActionEnum action;

    /**
     * @param subject the Subject of the request, or null
     * @param isAuthorized whether the access was granted
     * @param isReadAccess whether the access is a read
     * @param objectName the MBean accessed
     * @param member null, or the attribute or operation concerned
     * @param action the kind of access
     */
    public MBeanServerAccessAuditRecord(Subject subject, boolean isAuthorized,
					boolean isReadAccess,
					ObjectName objectName, String member,
					AccessControlActionEnum action) {
	super(subject, isAuthorized, isReadAccess);
	this.objectName = objectName;
	this.member = member;
	this.action = action;
    }

    public String getRecordType() {
	return "MBEANSERVER";
    }

    /**
     * For example
     * <code>[root] GET_ATTRIBUTE com.sun.cacao:type=X Version</code>.
     */
    public String toString() {
	return (getSubject() == null ? "[]" :
		new ArrayList(getSubject().getPrincipals()).toString()) + " " + action +
	    " " + objectName + (member == null ? "" : " " + member);
    }
}
