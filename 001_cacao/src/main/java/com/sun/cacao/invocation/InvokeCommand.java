package com.sun.cacao.invocation;

import com.sun.cacao.invocation.impl.StreamGobbler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * InvokeCommand class executes commands as user processes.<br/>
 */
public class InvokeCommand {

    /**
     * The current logger.
     */
    private static Logger logger = Logger.getLogger("com.sun.cacao.invocation");

    /**
     * The current runtime.
     */
    private static Runtime runtime = Runtime.getRuntime();

    /**
     * execute a set of commands in "non-interactive" mode. The argv[0] String
     * is used as a command string. This methods ends at a first failed
     * execution.
     */
    public static InvocationStatus[] execute(String[][] cmds, String[] envp)
            throws InvocationException {

        // An empty command list returns an empty array without running anything.
        InvocationStatus[] exits = new InvocationStatus[cmds.length];

        for (int i = 0; i < cmds.length; i++) {
            try {
                exits[i] = execute(cmds[i], envp);
            } catch (InvocationException cee) {
                // The single-command execute always attaches exactly one status, the failing one,
                // so index 0 is that command's status.
                exits[i] = cee.getInvocationStatusArray()[0];
                // Commands after the failing one never ran, so the exception is trimmed to the
                // ones that did. With three commands and the second failing, the array holds two
                // statuses.
                InvocationStatus[] resizedExits = new InvocationStatus[i + 1];
                System
                        .arraycopy(exits, 0, resizedExits, 0, i + 1);
                cee.setInvocationStatusArray(resizedExits);
                throw cee;
            }
        }

        return exits;

    }

    /**
     * Execute the specified command. Additional environment variables can be
     * specified by providing a list of name=value strings in the envp. A simple
     * invocation of this method will not provide a piped input to the process
     * being created. For more info, see execute(String[] cmd, ...) methods.
     */
    public static InvocationStatus execute(String[] argv, String[] envp)
            throws InvocationException {

        // With no stdin, nothing is written, but the process input is still closed below.
        return execute(argv, envp, null);
    }

    /**
     * Execute the specified command. Additional environment variables can be
     * specified by providing a list of name=value strings in the envp. If a non
     * null stdin parameter is given, its value is piped to the input stream of
     * this process.
     */
    public static InvocationStatus execute(String[] argv, String[] envp,
            String stdin) throws InvocationException {

        InvocationStatus is = new InvocationStatus();
        is.setStdin(stdin);
        is.setArgv(argv);
        is.setEnvp(envp);

        // Spawn the process
        //
        UserProcess ps = null;
        try {
            ps = new UserProcess(argv, envp);
        } catch (IOException e) {
            // The attached status carries argv, envp and stdin but no exit value or output.
            throw new InvocationException(e.toString(), is);
        }

        try {
            StreamGobbler errorGobbler = new StreamGobbler(ps.getErrorStream());
            StreamGobbler outputGobbler = new StreamGobbler(ps.getInputStream());

            // Write stdin and close stdin
            //
            try {
                if (stdin != null) {
                    BufferedWriter inWriter = new BufferedWriter(
                            new OutputStreamWriter(ps.getOutputStream()));
                    inWriter.write(stdin, 0, stdin.length());
                    inWriter.flush();
                    ps.getOutputStream().flush();
                    inWriter.close();

                }
            } catch (IOException e) {
                logger.log(Level.FINE, "Could not write process input", e);
            } finally {
                // Closing stdin signals end of input, so a command reading it does not wait forever,
                // even when nothing was written.
                try {
                    ps.getOutputStream().close();
                } catch (IOException e) {
                    logger.log(Level.FINE, "Could not close process input", e);
                }
            }

            // Wait for the process and its output readers to end
            try {             
                ps.waitFor();   
                // The readers are joined after the process ends so the recorded output is
                // complete.
                errorGobbler.join();
                outputGobbler.join();             
            } catch (InterruptedException e) {
                logger.log(Level.FINE, "Interrupted process", e);
                ps.destroy();
                Thread.currentThread().interrupt();
                throw new InvocationException("Interrupted process", is);
            } finally {
                ps.getInputStream().close();
                ps.getErrorStream().close();
            }

            // Record the output of the process
            is.setStdout(outputGobbler.getResult());
            is.setStderr(errorGobbler.getResult());
        } catch (IOException e) {
            // On an I/O error the status may keep null stdout and stderr. The exit value is still
            // read below.
            e.printStackTrace();
        } 

        is.setExitValue(ps.exitValue());

        if (ps.exitValue() != 0) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Command execution returned {0}", is
                        .getExitValue());
            }

            // The status travels inside the exception, so callers still see the output of a failed
            // command.
            throw new InvocationException("Non-zero exit status", is);
        }

        return is;
    }

    /**
     * Executes the command given by the command line arguments, prints its
     * invocation status and exits with its exit value. On failure the
     * exception is printed and the exit value is -1.
     */
    public static void main(String[] argv) {
        try {
            InvocationStatus status = execute(argv, (String[]) null);
            System.out.println(status.toString());
            // execute only returns for exit status 0, so this exits with 0. A non-zero status is
            // thrown and ends at the -1 exit below.
            System.exit(status.getExitValue());
        } catch (Exception e) {
            System.err.println("Caught exception " + e.getMessage());
            e.printStackTrace();
        }

        System.exit(-1);
    }

}
