package com.sun.cacao.commandstream.builtin.impl;

import com.sun.cacao.commandstream.Command;
import com.sun.cacao.commandstream.impl.CommandStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.logging.Logger;

import javax.management.MBeanServer;

/**
 * Base class for built-in or standard commands.
 */
public abstract class BaseCommand implements Command {

    /**
     * Logger for the <code>com.sun.cacao.commandstream.builtin</code> package.
     */
    protected static final Logger logger =
        Logger.getLogger("com.sun.cacao.commandstream.builtin");

    /**
     * The MBeanServer on which the command interacts.
     */
    private MBeanServer mbs = null;

    /**
     * Default constructor.
     */
    public BaseCommand() {
    }

    /**
     * Constructor.
     *
     * @param mbs the MBeanServer on which the command interacts.
     */
    public BaseCommand(MBeanServer mbs) {
        this.mbs = mbs;
    }

    /**
     * Get the MBeanServer on which the command interacts.
     *
     * @return a <code>MBeanServer</code> value.
     */
    public MBeanServer getMBeanServer() {
        return mbs;
    }

    /**
     * Execute a command with arguments.
     *
     * @param arguments the arguments to pass to the command.
     * @param in the input stream.
     * @param out the output stream.
     * @param err the error stream.
     * @param env the command environment.
     *
     * @return an <code>int</code> value which is the exit status of the
     *         command.
     *
     * @exception Exception The command failed to execute.
     */
    public int execute(String arguments, InputStream in, OutputStream out,
                       OutputStream err, Map env)
        throws Exception {

        Map mapArgs = null;

        try {
            String[] args = BuiltInUtils.split(arguments);
            mapArgs = parse(args);
        } catch (Exception e) {
            // invalid arguments
            CommandStreamUtils.writeEncoded(err, e.toString());

            // command exit status
            return 4;
        }

        // execute the command
        return doExecute(mapArgs, in, out, err, env);
    }

    protected abstract Map parse(String[] args) throws Exception;

    protected abstract int doExecute(Map arguments, InputStream in,
                                     OutputStream out, OutputStream err,
                                     Map env)
        throws Exception;
}
