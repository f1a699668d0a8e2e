package com.sun.cacao.commandstream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A command run by the command-stream adaptor. Commands are registered by
 * domain and name with {@link CommandRegistry}.
 */
public interface Command {

    /**
     * Execute a command with arguments.
     *
     * @param arguments the rest of the command line after the command name.
     * @param in the input stream of the command.
     * @param out the output stream.
     * @param err the error stream.
     * @param env the environment of the session running the command.
     *
     * @return the exit status of the command, 0 on success.
     *
     * @exception Exception The command failed to execute.
     */
    public int execute(String arguments, InputStream in, OutputStream out,
                       OutputStream err, Map env)
        throws Exception;
}
