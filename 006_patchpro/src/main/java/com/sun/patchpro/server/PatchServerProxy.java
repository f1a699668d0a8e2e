/*
 * Sends every document request and patch download through a single provider, picked once in the
 * constructor by the request setting and kept for the proxy's life. Each document method passes
 * its name through and returns the cached file. downloadPatches registers the listener before the
 * download starts. README files are the only case handled here rather than passed through.
 */
package com.sun.patchpro.server;

import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.model.DownloadPatchListener;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.util.ServerUtility;

import java.io.File;

/**
 * Hands document downloads to the provider the settings choose: GET requests through
 * UnifiedServerPatchServiceProvider, otherwise POST requests through ServerPatchServiceProvider.
 */
public class PatchServerProxy {

    /**
     * Fixed at construction, so changing the request setting later does not affect a proxy that
     * already exists.
     */
    private final PatchServiceProvider provider;

    public PatchServerProxy(PatchProProperties properties) throws PatchProException {
        // useHttpGetRequests is false only when patchpro.server.requests is "post", so an unset
        // setting gives the GET provider.
        if (new ServerUtility(properties).useHttpGetRequests()) {
            provider = new UnifiedServerPatchServiceProvider();
        } else {
            provider = new ServerPatchServiceProvider();
        }
    }

    /**
     * Downloads the patches into the directory, reporting to the listener; the results go to the
     * session data.
     */
    public void downloadPatches(PatchList patches, String directory, SessionData session,
                                DownloadPatchListener listener) throws PatchProException {
        // The listener must be added before the download starts, or it would miss progress
        // reported early in the run.
        provider.addDownloadPatchListener(listener);
        provider.downloadPatches(patches, directory, session);
    }

    public File downloadReadMeFile(String name) throws PatchProException {
        // The GET provider has its own README call; the POST provider does not, so the file is
        // requested by name below.
        if (provider instanceof UnifiedServerPatchServiceProvider) {
            return ((UnifiedServerPatchServiceProvider) provider).downloadReadMeFile(name);
        }
        // The POST provider has no README call of its own: ask for the file by name.
        ServerPatchServiceProvider post = (ServerPatchServiceProvider) provider;
        // This cast cannot fail, because the constructor only ever creates one of these two
        // provider types.
        File cached = post.getReadMeCacheFile(name);
        // The file is written into the cache file the provider names, and that same file is then
        // returned, so the caller reads the cached copy.
        post.downloadFile(name, cached, "getFile", "readme");
        return cached;
    }

    public File downloadCategoryFile(String name) throws PatchProException {
        return provider.downloadCategoryFile(name);
    }

    public File downloadCollectionFile(String name) throws PatchProException {
        return provider.downloadCollectionFile(name);
    }

    public File downloadXmlFile(String name) throws PatchProException {
        return provider.downloadXmlFile(name);
    }

    public File downloadDatabaseFile(String name) throws PatchProException {
        return provider.downloadDatabaseFile(name);
    }

    public File downloadPatchDB(String name) throws PatchProException {
        return provider.downloadPatchDB(name);
    }

    public File downloadEISBundleFile(String name) throws PatchProException {
        return provider.downloadEISBundleFile(name);
    }

    public File downloadEISManifestFile(String name) throws PatchProException {
        return provider.downloadEISManifestFile(name);
    }

    public File downloadTLPMetadataFile(String name) throws PatchProException {
        return provider.downloadTLPMetadataFile(name);
    }

    public File downloadWithdrawnMetadataFile(String name) throws PatchProException {
        return provider.downloadWithdrawnMetadataFile(name);
    }

    public File downloadEntitlementFile(String name) throws PatchProException {
        return provider.downloadEntitlementFile(name);
    }
}
