package com.sun.cacao.agent.audit.impl;

import com.sun.cacao.agent.auth.ConnectionIdentifier;

import java.util.Set;

import javax.security.auth.Subject;

/**
 * The representation of an audit record.
 */
public abstract class AuditRecord {

    private ConnectionIdentifier connectionIdentifier;
    private Subject subject = null;
    private boolean isAuthorized;
    private boolean isReadAccess;

    public ConnectionIdentifier getConnectionIdentifier() {
        return connectionIdentifier;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setConnectionIdentifier(
            ConnectionIdentifier connectionIdentifier) {
        this.connectionIdentifier = connectionIdentifier;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public void setAuthorized(boolean newVal) {
        isAuthorized = newVal;
    }

    public boolean isReadAccess() {
        return isReadAccess;
    }

    /**
     * LogfileAuditor writes each record to the logger named "audit." followed by this value.
     */
    public abstract String getRecordType();

    /**
     * Creates a new instance of AuditRecord.
     * @param oConnectionIdentifier the connection identifier
     * @param isAuthorized whether the request has been authorized
     * @param isReadAccess whether the record is for a read event
     */
    public AuditRecord(
            com.sun.cacao.agent.auth.ConnectionIdentifier oConnectionIdentifier,
            boolean isAuthorized, boolean isReadAccess) {
        // This constructor leaves the subject null and stores the given identifier as is.
        this.connectionIdentifier = oConnectionIdentifier;
        this.isAuthorized = isAuthorized;
        this.isReadAccess = isReadAccess;
    }

    /**
     * Creates a new instance of AuditRecord.
     * @param oSubject the subject
     * @param isAuthorized whether the request has been authorized
     * @param isReadAccess whether the record is for a read event
     */
    public AuditRecord(Subject oSubject, boolean isAuthorized,
            boolean isReadAccess) {
        this.subject = oSubject;
        // The default identifier is kept when the subject is null or carries no
        // ConnectionIdentifier public credential.
        this.connectionIdentifier = Audit.defaultConnectionIdentifier;
        if (oSubject != null) {
            Set<ConnectionIdentifier> sessionSet = oSubject.
                    getPublicCredentials(ConnectionIdentifier.class);

            // If there are several ConnectionIdentifier credentials, the one the set iterator
            // yields first is used, so which one wins is not defined.
            if (!sessionSet.isEmpty()) {
                this.connectionIdentifier = sessionSet.iterator().next();
            }
        }
        this.isAuthorized = isAuthorized;
        this.isReadAccess = isReadAccess;
    }

    public abstract String toString();
}
