package com.sun.patchpro.util;

import com.sun.patchpro.model.PatchProProperties;

/**
 * How to talk to the update server named by the settings.
 */
public class ServerUtility {
    private PatchProProperties properties;

    public ServerUtility(PatchProProperties properties) {
        this.properties = properties;
    }

    /**
     * True when documents are fetched with HTTP GET of their file names, which is the case unless
     * patchpro.server.requests is "post" (POST requests naming the document).
     */
    public boolean useHttpGetRequests() {
        return !properties.getProperty("patchpro.server.requests", "get").equals("post");
    }
}
