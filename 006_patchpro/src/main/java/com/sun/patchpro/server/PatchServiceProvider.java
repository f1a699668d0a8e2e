package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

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
}
