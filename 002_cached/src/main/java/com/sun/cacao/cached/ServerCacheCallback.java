package com.sun.cacao.cached;

import javax.management.ObjectName;

/**
 * Callback to notify of server-side caching events.
 */
public interface ServerCacheCallback {
    /**
     * Indicate that caching for a particular MBean has started
     */
    void cachingStartedBy(ObjectName on);

    /**
     * Indicate that a particular MBean's caching policy has changed
     */
    void attributeCachingPoliciesChanged(ObjectName on, AttributeCachingPolicyMap policies);
}
