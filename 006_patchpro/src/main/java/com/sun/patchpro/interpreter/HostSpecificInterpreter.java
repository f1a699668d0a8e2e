package com.sun.patchpro.interpreter;

import com.sun.patchpro.host.Host;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Evaluates the parenthesised expressions of the patch data against one host. An expression
 * "(PKG:ID,ID...)" names its patch IDs when the host has the package PKG installed, and none
 * otherwise; blank-separated IDs outside parentheses are named as they are.
 */
public class HostSpecificInterpreter {

    private final Host host;

    public HostSpecificInterpreter(Host host) {
        this.host = host;
    }

    /**
     * The patch IDs the expression names for this host.
     */
    public String[] getPatchList(String expression) throws ParseError {
        Vector ids = new Vector();
        for (StringTokenizer st = new StringTokenizer(expression); st.hasMoreTokens();) {
            String token = st.nextToken();
            if (!token.startsWith("(") && !token.endsWith(")")) {
                ids.addElement(token);
            } else if (!token.matches("\\([\\w.+-]+:[\\w-]+(,[\\w-]+)*\\)")) {
                throw new ParseError();
            } else if (host.hasPackage(token.substring(1, token.indexOf(':')))) {
                StringTokenizer named = new StringTokenizer(
                    token.substring(token.indexOf(':') + 1, token.length() - 1), ",");
                while (named.hasMoreTokens()) {
                    ids.addElement(named.nextToken());
                }
            }
        }
        return (String[]) ids.toArray(new String[0]);
    }
}
