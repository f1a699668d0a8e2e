package com.sun.patchpro.interpreter;

/**
 * Evaluates the parenthesised expressions of the patch data against one host.
 */
public class HostSpecificInterpreter {

    /**
     * The patch IDs the expression names for this host.
     */
    public String[] getPatchList(String expression) throws ParseError {
        throw new UnsupportedOperationException("issue 16: interpreter");
    }
}
