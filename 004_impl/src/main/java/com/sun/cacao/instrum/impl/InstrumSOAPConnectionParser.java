package com.sun.cacao.instrum.impl;

public class InstrumSOAPConnectionParser extends InstrumConnectionIDParser {


    /**
     * There is nothing to parse for the SOAP protocol.
     * The Instrum MBeanServer forwarder have no way to know
     * the remote address.
     */
    public InstrumConnectionClientDesc parse(String cnx) {
        InstrumConnectionClientDesc result = new
                InstrumConnectionClientDesc();
        // No remote address is available, so the whole connection ID is stored as the host.
        result.setHost(
                cnx);
        return result;
    }


    public String toString() {
        return "SOAP connection ID parser <instance:" + super.toString() + ">";
    }
}
