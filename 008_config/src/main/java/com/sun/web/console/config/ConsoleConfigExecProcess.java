package com.sun.web.console.config;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 *  Runs an external process, feeding it input and collecting its output.
 */
public class ConsoleConfigExecProcess implements Runnable {

    // thread sleep loop values
    private static final int WAIT_TIME = 100;  // milliseconds
    /**
     * 50 counted loops of about 100 ms each gives the roughly 5-second limit. Reading output adds
     * to each loop, so the real time can be longer.
     */
    private static final int MAX_LOOP_COUNT = 50;  // about 5 seconds
    /**
     * Input is written again every 10 loops, about once a second, in case the process was not yet
     * reading when it was first sent.
     */
    private static final int RESEND_LOOP_COUNT = 10;   // about once a second
    /**
     * Extra loops run after the process exits so that output still in the pipes is drained.
     */
    private static final int DELAY_LOOP_COUNT = 4;

    // Useful variables
    public int returnValue = -1;  // crude -error
    private Process currentProcess = null;
    private volatile boolean finished = false;

    // run method for thread
    public void run() {
        if (currentProcess != null) {
            try {
                returnValue = currentProcess.waitFor();
            } catch (Exception e) {
            }
        }
        finished = true;
    }

    /**
     * Exec's the process and stores the output and/or error output
     *  in the supplied ArrayLists. Monitors the exec'd process and
     * ends after the process is complete
     *
     * @param command Command in which to exec
     * @param input List of strings containing stuff to send to process input
     * @param output List containing stdout and stderr lines from process
     * @param errorOutput List receiving trailing stderr output from process
     *
     * @throws Exception if problems occur
     *
     * @return Returns the int code of the process
     *
     */
    public synchronized int exec(String[] command,
            ArrayList input,
            ArrayList output,
            ArrayList errorOutput)
    throws Exception {
        Process process = null;
        InputStream outStream = null;
        InputStream errStream = null;
        InputStreamReader outReader = null;
        InputStreamReader errReader = null;
        BufferedReader bufOutReader = null;
        BufferedReader bufErrReader = null;
        BufferedOutputStream bufOut = null;
        PrintWriter buf = null;
        StringBuffer lineBuf = new StringBuffer("");
        StringBuffer errBuf = new StringBuffer("");

        try {
            // Exec the process
            process = Runtime.getRuntime().exec(command);

            // Get streams
            outStream = process.getInputStream();
            errStream = process.getErrorStream();
            OutputStream errWriter = process.getOutputStream();
            outReader = new InputStreamReader(outStream);
            errReader = new InputStreamReader(errStream);
            bufOutReader = new BufferedReader(outReader);
            bufErrReader = new BufferedReader(errReader);
            bufOut = new BufferedOutputStream(errWriter);
            buf = new PrintWriter(bufOut);

            // The command must have at least two elements. Otherwise the index error is caught
            // below and rethrown as an exec failure.
            String exec = command[1];
            int ch;
            // Both fields are reset before the thread starts so that it waits on this process.
            // exec is synchronized because these fields are shared per object.
            finished = false;
            currentProcess = process;
            new Thread(this).start();

            // monitor the process until it has finished and its output
            // has been read

            int counter = 0;
            int donecounter = 0;
            // done counter is for letting the little bit of lag time in display
            // catch up with the finished process

            int resendCounter = RESEND_LOOP_COUNT;
            boolean keepRunning = true;
            while (keepRunning) {
                // resendCounter starts at RESEND_LOOP_COUNT, so the input is sent on the very
                // first pass.
                if (resendCounter >= RESEND_LOOP_COUNT) {
                    // reset resend counter
                    resendCounter = 0;

                    // resend key array values
                    if (input != null && input.size() > 0) {
                        for (int i = 0; i < input.size(); i++) {
                            String word = (String) input.get(i);
                            buf.println(word);
                            buf.flush();
                        }
                    }
                }

                try {
                    // Append any lines in the input stream
                    while (bufOutReader.ready()) {
                        ch = bufOutReader.read();
                        char charOut = (char) ch;
                        if (ch == '\n') {
                            lineBuf.append(charOut);
                            if (output != null) {
                                output.add(lineBuf.toString());
                            }
                            lineBuf.setLength(0);
                        } else {
                            lineBuf.append(charOut);
                        }
                    }

                    // Add complete lines from the error stream to the output array
                    while (bufErrReader.ready()) {
                        ch = bufErrReader.read();
                        char charOut = (char) ch;
                        if (ch == '\n') {
                            errBuf.append(charOut);
                            if (output != null) {
                                output.add(errBuf.toString());
                            }
                            errBuf.setLength(0);
                        } else {
                            errBuf.append(charOut);
                        }
                    }
                    // Sleep for a tenth of a second
                    Thread.currentThread().sleep(WAIT_TIME);

                    // Check the exit value to see if it is throwing an exception,
                    // which will help catch an error
                    returnValue = process.exitValue();

                } catch (Exception exc) {
                    // process still running, keep polling
                }

                // check range for the output
                if (finished) {
                    // After exit, the loop polls DELAY_LOOP_COUNT more times to drain output.
                    // Decrementing counter keeps these passes out of the timeout. Resetting
                    // resendCounter stops input from being resent while draining.
                    if (donecounter >= DELAY_LOOP_COUNT) {
                        keepRunning = false;
                    } else {
                        resendCounter = 0;
                        counter = counter - 1;
                        donecounter = donecounter + 1;
                    }
                }
                counter = counter + 1;
                resendCounter = resendCounter + 1;
                // Passing 50 counted loops throws, and the catch destroys the process.
                if (counter > MAX_LOOP_COUNT) {
                    throw new Exception("exec process timeout");
                }
            }

        } catch (Exception exec) {
            // Destroy the process
            if (process != null) {
                process.destroy();
            }

            // Rethrow with context
            throw new Exception("error execing process: " + exec.getMessage());
        } finally {
            // Close up shop
            try {
                // Each stream is closed in its own try, so one failure does not skip the rest.
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception close1) {
            }
            try {
                if (errStream != null) {
                    errStream.close();
                }
            } catch (Exception close2) {
            }
            try {
                if (outReader != null) {
                    outReader.close();
                }
            } catch (Exception close3) {
            }
            try {
                if (errReader != null) {
                    errReader.close();
                }
            } catch (Exception close4) {
            }

            try {
                if (bufOutReader != null) {
                    bufOutReader.close();
                }
            } catch (Exception close5) {
            }

            try {
                if (bufErrReader != null) {
                    bufErrReader.close();
                }
            } catch (Exception close6) {
            }
            try {
                if (bufOut != null) {
                    bufOut.close();
                }
            } catch (Exception close7) {
            }
            try {
                if (buf != null) {
                    buf.close();
                }
            } catch (Exception close8) {
            }
        }
        // A last stdout fragment without a newline still goes to output. errorOutput only ever
        // receives the final stderr fragment.
        if (lineBuf.length() > 0) {
            if (output != null) {
                output.add(lineBuf.toString());
            }
        }
        if (errBuf.length() > 0) {
            if (errorOutput != null) {
                errorOutput.add(errBuf.toString());
            }
        }
        return returnValue;
    }
}
