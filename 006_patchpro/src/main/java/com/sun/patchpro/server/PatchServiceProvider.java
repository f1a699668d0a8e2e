package com.sun.patchpro.server;

import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.model.DownloadPatchListener;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.util.Percentage;

import java.io.File;

/**
 * A client of the remote patch server. Each download fetches the named document into the local
 * cache and returns the cached file.
 */
public interface PatchServiceProvider {

    File downloadCategoryFile(String name) throws PatchProException;

    File downloadCollectionFile(String name) throws PatchProException;

    File downloadXmlFile(String name) throws PatchProException;

    File downloadDatabaseFile(String name) throws PatchProException;

    /**
     * The patch database NAME.zip (".zip" is added when missing).
     */
    File downloadPatchDB(String name) throws PatchProException;

    File downloadEISBundleFile(String name) throws PatchProException;

    File downloadEISManifestFile(String name) throws PatchProException;

    File downloadTLPMetadataFile(String name) throws PatchProException;

    File downloadWithdrawnMetadataFile(String name) throws PatchProException;

    File downloadEntitlementFile(String name) throws PatchProException;

    void addDownloadPatchListener(DownloadPatchListener listener);

    /**
     * How far the running patch download is; null before one starts.
     */
    Percentage getProgress();

    /**
     * Checks the signing certificates against the server's revocation answer, then downloads the
     * patches into destination (a directory name) and validates each; the results go to session.
     */
    void downloadPatches(PatchList patches, Object destination, SessionData session)
        throws PatchProException;
}
