package com.sun.cacao.instrum.impl;

import com.sun.cacao.instrum.InstrumMBean;

/**
 * Implementation of the instrumentation module's MBean, registered while the module runs with
 * the instrumentation activated.
 */
public class Instrum implements InstrumMBean {
}
