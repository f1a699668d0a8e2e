package com.sun.cacao.invocation.impl;

import com.sun.cacao.agent.audit.impl.AuditRecord;

import javax.security.auth.Subject;

/**
 * Class representing an audit message
 * 
 */

public class UserProcessAuditRecord extends AuditRecord {

    private String cli;

    /** Returns the command line of the spawned process */
    public String getCLI() {
	return this.cli;
    }
    
    
    
    public UserProcessAuditRecord(Subject controllingSubject, boolean success,
			  String cli) {
	super(controllingSubject, success, false);
	this.cli = cli;
    }

    public String toString()  {
	// The record prints as the bare command line.
	return cli; 
    }


    public String getRecordType() {
	// Type tag shared by all process-spawn records.
	return "SPAWN";
    }

}
