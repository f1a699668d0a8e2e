package com.sun.cacao.agent.audit.impl;

/**
 * Writes audit records somewhere.
 */
public interface Auditor {

    /**
     * Write one audit record.
     * @param record the record to write
     */
    void audit(AuditRecord record);
}
