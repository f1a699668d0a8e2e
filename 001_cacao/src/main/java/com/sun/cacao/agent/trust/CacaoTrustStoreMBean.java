package com.sun.cacao.agent.trust;

/**
 * Management interface of the container's trust store, registered by the
 * container under the container domain.
 */
public interface CacaoTrustStoreMBean {
}
