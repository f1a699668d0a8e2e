package com.sun.cacao.agent.trust.impl;

import com.sun.cacao.agent.trust.CacaoTrustStoreMBean;

/**
 * The container's trust store MBean.
 */
public class CacaoTrustStore implements CacaoTrustStoreMBean {
}
