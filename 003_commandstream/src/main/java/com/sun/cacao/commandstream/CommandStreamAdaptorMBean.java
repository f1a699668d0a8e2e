package com.sun.cacao.commandstream;

/**
 * Management interface of the adaptor.
 */
public interface CommandStreamAdaptorMBean {

    /**
     * The type of the MBean.
     */
    public static final String TYPE = CommandStreamAdaptorMBean.class.getName();

    /**
     * Process command.
     *
     * @param  line The command line.
     *
     * @param  locale The locale to use.
     *
     * @return the command output.
     */
    public String execute(String line, String locale) throws Exception ;
}
