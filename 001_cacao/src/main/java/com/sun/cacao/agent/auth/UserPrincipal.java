package com.sun.cacao.agent.auth;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A security principal for a user of the system.
 */
public class UserPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private static Logger logger =
	Logger.getLogger("com.sun.cacao.agent.auth");

    private final String name;

    /**
     * The uid, looked up once; null until then, and again after
     * deserialization.
     */
    private transient Integer uid;

    public UserPrincipal(String name) {
	if (name == null) {
	    throw new IllegalArgumentException("null user name");
	}
	this.name = name;
    }

    public String getName() {
	return name;
    }

    /**
     * Look the user up in the system's user database
     * (<code>getent passwd</code>).
     *
     * @return the uid of this user, or -1 if the name is not a known user
     */
    public synchronized int getUid() {
	if (uid == null) {
	    uid = -1;
	    try {
		Process p = new ProcessBuilder("getent", "passwd", name)
		    .redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(
		    new InputStreamReader(p.getInputStream()));
		// name:password:uid:gid:...
		String line = r.readLine();
		if (p.waitFor() == 0 && line != null) {
		    String[] fields = line.split(":");
		    if (fields.length > 2 && fields[0].equals(name)) {
			uid = Integer.parseInt(fields[2]);
		    }
		}
	    } catch (Exception e) {
		logger.log(Level.FINE, "cannot look up user " + name, e);
	    }
	}
	return uid;
    }

    public boolean equals(Object o) {
	return o != null && o.getClass() == getClass() &&
	    toString().equals(o.toString());
    }

    public int hashCode() {
	return toString().hashCode();
    }

    public String toString() {
	return name;
    }
}
