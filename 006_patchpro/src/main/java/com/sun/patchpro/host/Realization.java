package com.sun.patchpro.host;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A realization: a name, optionally followed by the hardware components it applies to, each after
 * a ':' (as in "sparc.sun4u:cpu0"). Names hold letters, digits and "._+-".
 */
public class Realization {

    private final String realization;
    private final Vector components = new Vector();

    public Realization(String realization) throws NoSuchRealizationException {
        String s = (realization == null) ? "" : realization.trim();
        if (!s.matches("[\\w.+-]+(:[\\w.+-]+)*")) {
            throw new NoSuchRealizationException("Poorly formed realization \"" + realization + "\".");
        }
        this.realization = s;
        String[] parts = s.split(":");
        for (int i = 1; i < parts.length; i++) {
            components.addElement(new HardwareComponent(parts[i]));
        }
    }

    public String getRealizationString() {
        return realization;
    }

    /**
     * The HardwareComponent objects named in the realization.
     */
    public Enumeration getHardwareComponents() {
        return components.elements();
    }
}
