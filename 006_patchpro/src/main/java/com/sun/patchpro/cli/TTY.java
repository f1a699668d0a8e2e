package com.sun.patchpro.cli;

import java.io.IOException;

/**
 * The terminal of the command line. Echo is switched with stty, which acts on the terminal
 * inherited as its standard input.
 */
public final class TTY {
    private static boolean echoIsOff = false;

    private TTY() {
    }

    /**
     * True when the tool runs with a terminal on standard input and output.
     */
    public static boolean isaTTY() {
        return System.console() != null;
    }

    public static void echoOff() {
        stty("-echo");
        echoIsOff = true;
    }

    public static void echoOn() {
        stty("echo");
        echoIsOff = false;
    }

    /**
     * Switches echo back on if echoOff left it off.
     */
    public static void restoreEcho() {
        if (echoIsOff) {
            echoOn();
        }
    }

    private static void stty(String mode) {
        try {
            new ProcessBuilder("stty", mode).redirectInput(ProcessBuilder.Redirect.INHERIT)
                .start().waitFor();
        } catch (IOException e) {
            System.err.println("stty " + mode + ": " + e.getMessage());
        } catch (InterruptedException e) {
            System.err.println("stty " + mode + ": " + e.getMessage());
        }
    }
}
