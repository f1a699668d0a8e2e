/*
 * Writes each audit record to a Logger named "audit." plus the record type, at ALLOWED level when
 * the record is authorized and REFUSED otherwise, reusing one cached Logger per record type.
 */
package com.sun.cacao.agent.audit.impl;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogfileAuditor implements Auditor {

    static HashMap loggers = new HashMap();

    /**
     * Write the audit record to the Logger
     * @param record the record to write
     */
    public void audit(AuditRecord record) {
        Level level = (record.isAuthorized()) ? AuditLevel.ALLOWED : AuditLevel.REFUSED;
        Logger auditLogger;
        // The static map is shared by all callers, so the lookup and the insert are locked
        // together to cache one Logger per type.
        synchronized (loggers) {
            auditLogger = (Logger) loggers.get(record.getRecordType());
            if (auditLogger == null) {
                auditLogger = Logger.getLogger("audit." + record.getRecordType());
                loggers.put(record.getRecordType(), auditLogger);
            }
        }

        if (auditLogger.isLoggable(level)) {
            auditLogger.logp(level, "\"" + record.getConnectionIdentifier().
                    toString() + "\"", record.getRecordType(), record.toString()
            );
        }
    }
}
