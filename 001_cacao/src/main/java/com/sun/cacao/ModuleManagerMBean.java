package com.sun.cacao;

import com.sun.cacao.element.ElementMBean;

/**
 * Management interface of the manager of one deployed module: unlocking it starts the module,
 * locking it stops the module.
 */
public interface ModuleManagerMBean extends ElementMBean {
}
