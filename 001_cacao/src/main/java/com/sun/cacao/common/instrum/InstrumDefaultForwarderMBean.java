package com.sun.cacao.common.instrum;

/**
 * Names the connector servers the instrumentation installs its forwarders in: their object names
 * have this type.
 */
public interface InstrumDefaultForwarderMBean {

    String TYPE = "javax.management.remote.JMXConnectorServerMBean";
}
