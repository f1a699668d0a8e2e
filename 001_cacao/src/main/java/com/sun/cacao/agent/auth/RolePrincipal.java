package com.sun.cacao.agent.auth;

/**
 * A security principal for a role assumed by a user.
 */
public class RolePrincipal extends UserPrincipal {

    /**
     * The user originating the request to switch to this role
     */
    private String user;

    /**
     * Creates a RolePrincipal object
     */
    public RolePrincipal(String name, String user) {
	// The principal's name is the role. The originating user is kept separately.
	super(name);
	this.user = user;
    }

    /**
     * @return the user name
     */

    public String getUser() {
	return user;
    }

    public String toString() {
	// This gives "user:role", for example "root:smtp".
	return getUser() + ":" + getName();
    }
}
