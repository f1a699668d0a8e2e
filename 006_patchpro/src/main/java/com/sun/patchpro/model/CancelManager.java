package com.sun.patchpro.model;

import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchList;

import java.text.MessageFormat;

/**
 * Holds the process-wide cancel request (made by the command line's StdInListener) and ends the
 * process at the check points of analysis, download and install once a cancel was requested.
 * Status tags are printed only when patchpro.internal.statustags is true.
 */
public final class CancelManager {
    private static final CancelManager instance = new CancelManager();
    private volatile boolean cancelRequested = false;

    private CancelManager() {
    }

    public static CancelManager getInstance() {
        return instance;
    }

    public void requestCancel() {
        cancelRequested = true;
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }

    /**
     * For each patch of list prints "begin ID" (when begin is given) and
     * "end ID code message "ID" [tag]", the message's {0} replaced by the patch ID.
     */
    public void printTaggedMessage(String begin, String end, PatchList list,
                                   String code, String message, String tag) {
        if (!statusTags() || list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            String id;
            try {
                id = list.getPatchAt(i).getPatchID().getPatchID();
            } catch (NoSuchPatchException e) {
                continue;
            }
            if (begin != null) {
                System.out.println(begin + " " + id);
            }
            String msg = message == null ? "" : MessageFormat.format(message, new Object[] {id});
            System.out.println((end + " " + id + " " + code + " " + msg + " \"" + id + "\""
                + (tag == null ? "" : " " + tag)).trim());
        }
    }

    /**
     * When a cancel was requested, prints "prefix code message [tag]" and exits with status 1.
     */
    public void doExitIfCancelRequested(String prefix, String code, String message, String tag) {
        if (cancelRequested) {
            if (statusTags()) {
                System.out.println((prefix + " " + code + " " + message
                    + (tag == null ? "" : " " + tag)).trim());
            }
            System.exit(1);
        }
    }

    public void doExitIfCancelRequested(String end, PatchList list, String code,
                                        String message, String tag) {
        doExitIfCancelRequested(null, end, list, code, message, tag);
    }

    /**
     * When a cancel was requested, prints the tags of the cancelled patches and exits with
     * status 1.
     */
    public void doExitIfCancelRequested(String begin, String end, PatchList list, String code,
                                        String message, String tag) {
        if (cancelRequested) {
            printTaggedMessage(begin, end, list, code, message, tag);
            System.exit(1);
        }
    }

    private static boolean statusTags() {
        return PatchProProperties.getInstance()
            .getProperty("patchpro.internal.statustags", "false").equals("true");
    }
}
