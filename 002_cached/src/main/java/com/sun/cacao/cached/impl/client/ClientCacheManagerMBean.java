/*
 * Extends the public client cache manager MBean with task status reporting, reads of remote
 * instrumentation attributes by server cache manager name, and a disconnect; the remote reads may
 * throw IOException.
 */
package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.impl.server.TaskInfoMap;

import java.io.IOException;

import javax.management.ObjectName;

public interface ClientCacheManagerMBean
extends com.sun.cacao.cached.ClientCacheManagerMBean {

    public TaskInfoMap getTasksStatus()
        throws IOException;

    public String[] getRemoteInstrumAttribute(
        ObjectName serverCacheManager, String attributeName)
        throws IOException;

    public String[] getRemoteInstrumAttributes(
        ObjectName serverCacheManager, String[] attributeNames)
        throws IOException;

    public void disconnect();
}
