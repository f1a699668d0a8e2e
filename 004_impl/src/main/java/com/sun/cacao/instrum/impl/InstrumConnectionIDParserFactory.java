package com.sun.cacao.instrum.impl;

/**
 * Chooses the connection id parser of a connector from its type, the connector's instance name.
 */
public class InstrumConnectionIDParserFactory {

    /**
     * @param connectorType the instance name of the connector
     * @return the RMI parser for the RMI connectors, the SOAP parser for the SOAP connector,
     * null for the others, whose ids are then used whole
     */
    public static InstrumConnectionIDParser getParser(String connectorType) {
        if (InstrumModule.SOAP_CONNECTOR_INSTANCE_NAME.equals(connectorType)) {
            return new InstrumSOAPConnectionParser();
        }
        if (InstrumModule.U_RMI_CONNECTOR_INSTANCE_NAME.equals(connectorType)
            || InstrumModule.W_RMI_CONNECTOR_INSTANCE_NAME.equals(connectorType)
            || "insecure".equals(connectorType)) {
            return new InstrumRMIConnectionParser();
        }
        return null;
    }
}
