package com.sun.patchpro.util;

import com.sun.patchpro.model.PatchProException;

/**
 * A setting has a value the tool cannot work with.
 */
public class ConfigException extends PatchProException {
    public ConfigException(String message) {
        super(message);
    }
}
