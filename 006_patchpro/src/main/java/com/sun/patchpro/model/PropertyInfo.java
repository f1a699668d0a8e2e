package com.sun.patchpro.model;

/**
 * What the command line needs to prompt for a setting: its description and whether its value is
 * secret (read without echo).
 */
public class PropertyInfo {
    private String description;
    private boolean secret;

    public PropertyInfo(String description, boolean secret) {
        this.description = description;
        this.secret = secret;
    }

    public String getDescription() {
        return description;
    }

    public boolean getSecretFlag() {
        return secret;
    }
}
