package com.sun.patchpro.patch;

/**
 * A patch bundle in the download directory: patch ID, file name and size in bytes (-1 when the
 * file is not there).
 */
public class PatchBundleInfo {

    private final String patchID;
    private final String fileName;
    private final long size;

    public PatchBundleInfo(String patchID, String fileName, long size) {
        this.patchID = patchID;
        this.fileName = fileName;
        this.size = size;
    }
}
