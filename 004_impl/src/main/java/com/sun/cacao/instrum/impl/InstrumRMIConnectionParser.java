package com.sun.cacao.instrum.impl;

public class InstrumRMIConnectionParser extends InstrumConnectionIDParser {


    /**
     * The RMI connection look like :
     * <bin 0=host.example:52250 1=1> for a domain
     * <instance 0=host.example:52250 1=1> for an instance
     */
    public InstrumConnectionClientDesc parse(String cnx) {
        InstrumConnectionClientDesc result = new
                InstrumConnectionClientDesc();
        try {
            // Host is the text from index 6 up to the first space. On any exception the whole
            // string is kept as the host: no space, a space before index 6, or a null input.
            result.setHost(cnx.substring(6,
                    cnx.indexOf(' ')));
        } catch (Exception e) {
            // malformed value: keep it as is
            result.setHost(cnx);
        }
        return result;
    }

    public String toString() {
        return "RMI connection ID parser <instance : " + super.toString() + ">";
    }
}
