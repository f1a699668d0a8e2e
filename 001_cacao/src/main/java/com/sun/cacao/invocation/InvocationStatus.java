package com.sun.cacao.invocation;

import java.io.Serializable;

/**
 * The InvocationStatus objects provide means to access data gathered during the
 * execution of a command. They hold the command and environment vectors that
 * have been used, the data piped to the standard input, the exit status and
 * the data read from the process output streams.
 */
public class InvocationStatus implements Serializable {

    /**
     * Exit value of a successfully executed command.
     */
    public static final int SUCCESS = 0;

    /**
     * Stored as given, not copied, so later changes to the caller's array show through getArgv and
     * toString. Null means no command was recorded.
     */
    private String[] argv;

    private String[] envp;

    /**
     * Boxed so that an instance built with the no-argument constructor, or one whose process could
     * not be spawned, reports null rather than a made-up exit value.
     */
    private Integer exitValue;

    private String stdin;

    private String stdout;

    private String stderr;

    /**
     * Fixed so that serialized instances stay readable as long as the field layout is unchanged.
     */
    private static final long serialVersionUID = -3753447723810207695L;

    /**
     * Constructs an invocation status based on the default values of its
     * property fields.
     */
    public InvocationStatus() {
    }

    /**
     * Constructs an invocation status based on the given argument values.
     * 
     * @param argv the command vector that produced this invocation status.
     * @param envp the environment vector that produced this invocation status.
     * @param exitValue the command exit value.
     * @param stdin the data piped to the command standard input.
     * @param stdout the command standard output stream data.
     * @param stderr the command standard error stream data.
     */
    public InvocationStatus(String[] argv, String[] envp, int exitValue,
            String stdin, String stdout, String stderr) {
        this.argv = argv;
        this.envp = envp;
        // Every instance built through this constructor has a non-null exit value.
        this.exitValue = new Integer(exitValue);
        this.stdin = stdin;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    /**
     * Returns the exitValue field of this invocation status.
     * 
     * @return the exitValue field of this invocation status.
     */
    public Integer getExitValue() {
        return exitValue;
    }

    /**
     * Returns the argv field of this invocation status.
     * 
     * @return the argv field of this invocation status.
     */
    public String[] getArgv() {
        return argv;
    }

    /**
     * Returns the envp field of this invocation status.
     * 
     * @return the envp field of this invocation status.
     */
    public String[] getEnvp() {
        return envp;
    }

    /**
     * Returns the stdin field of this invocation status.
     * 
     * @return the stdin field of this invocation status.
     */
    public String getStdin() {
        return stdin;
    }

    /**
     * Returns the stdout field of this invocation status.
     * 
     * @return the stdout field of this invocation status.
     */
    public String getStdout() {
        return stdout;
    }

    /**
     * Returns the stderr field of this invocation status.
     * 
     * @return the stderr field of this invocation status.
     */
    public String getStderr() {
        return stderr;
    }

    /**
     * Sets the exitValue field of this invocation status with the given int.
     * 
     * @param exitValue the new exitValue field for this invocation status.
     */
    public void setExitValue(int exitValue) {
        this.exitValue = new Integer(exitValue);
    }

    /**
     * Sets the argv field of this invocation status with the given array of
     * strings.
     * 
     * @param argv the new argv field for this invocation status.
     */
    public void setArgv(String[] argv) {
        this.argv = argv;
    }

    /**
     * Sets the envp field of this invocation status with the given array of
     * strings.
     * 
     * @param envp the new envp field for this invocation status.
     */
    public void setEnvp(String[] envp) {
        this.envp = envp;
    }

    /**
     * Sets the stdin field of this invocation status with the given string.
     * 
     * @param stdin the new stdin field for this invocation status.
     */
    public void setStdin(String stdin) {
        this.stdin = stdin;
    }

    /**
     * Sets the stdout field of this invocation status with the given string.
     * 
     * @param stdout the new stdout field for this invocation status.
     */
    public void setStdout(String stdout) {
        this.stdout = stdout;
    }

    /**
     * Sets the stderr field of this invocation status with the given string.
     * 
     * @param stderr the new stderr field for this invocation status.
     */
    public void setStderr(String stderr) {
        this.stderr = stderr;
    }

    /**
     * Returns a string containing vital information about the invocation
     * resulting in this invocation status.
     * 
     * @return a string containing vital information about the invocation
     *         resulting in this invocation status.
     */
    @Override
    public String toString() {
        // A status whose command vector was never set has no exit value or output to report
        // either.
        if (argv == null) {
            return "No command executed : argv is null.";
        }

        // Arguments are joined with single spaces and no trailing space, so {"ls", "-l"} prints as
        // "ls -l". Unset exit value, stdout or stderr print as "null".
        StringBuffer cmd = new StringBuffer();
        for (int i = 0; i < argv.length; i++) {
            if (i != 0) {
                cmd.append(" ");
            }
            cmd.append(argv[i]);
        }

        return new StringBuilder().append("Command executed : ").append(
                cmd.toString()).append("\n").append("Exit Status      : ")
                .append(getExitValue()).append("\n")
                .append("Stdout           :\n<\n").append(getStdout()).append(
                        "\n>\n").append("Stderr           :\n<\n").append(
                        getStderr()).append("\n>\n").toString();
    }

}
