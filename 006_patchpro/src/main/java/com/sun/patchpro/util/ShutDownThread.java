package com.sun.patchpro.util;

import com.sun.patchpro.cli.TTY;

/**
 * Shutdown hook of the command line: a run ended (for example by Ctrl-C) while a secret was being
 * read leaves the terminal's echo switched off, so the hook switches it back on.
 */
public class ShutDownThread extends Thread {
    public void run() {
        TTY.restoreEcho();
    }
}
