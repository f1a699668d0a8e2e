package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

/**
 * A patch service provider that cannot be set up. The reason codes: 3 no patch source is set,
 * 8 the patch source URL is malformed, 9 the patch server list is empty, 10 no patch server
 * source is set.
 */
public class ServerPatchServiceProviderException extends PatchProException {

    public ServerPatchServiceProviderException(String message) {
        super(message);
    }

    public ServerPatchServiceProviderException(int reasonCode) {
        super(reasonCode == 3 ? "patchpro.patch.source is not specified."
            : reasonCode == 8 ? "The patch source URL is malformed."
            : reasonCode == 9 ? "A patch source server has not been defined."
            : reasonCode == 10 ? "A patch server source property is not defined."
            : "The patch service provider cannot be set up, reason " + reasonCode + ".");
    }
}
