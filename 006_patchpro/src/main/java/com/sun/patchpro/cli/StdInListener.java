package com.sun.patchpro.cli;

import com.sun.patchpro.model.CancelManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Started when patchpro.cancel.enable is true: reads standard input, and a line "cancel" requests
 * the cancellation of the run from CancelManager. It ends at the end of the input.
 */
class StdInListener extends Thread {
    StdInListener() {
        setDaemon(true);
    }

    public void run() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        try {
            while ((line = in.readLine()) != null) {
                if (line.trim().equals("cancel")) {
                    CancelManager.getInstance().requestCancel();
                }
            }
        } catch (IOException e) {
            // No more input to listen to.
        }
    }
}
