/*
 * Keeps patches and their selection flags in two parallel lists that share indexes. Every add and
 * remove changes both, so index i means the same patch in each. Lookups by ID scan for the
 * NNNNNN-NN string, so the first entry with a matching ID wins. Errors live on each IPatch; the
 * list only reads them.
 */
package com.sun.patchpro.patch;

import java.util.ArrayList;
import java.util.List;

/**
 * PatchList kept in memory. Patches are added selected, in order; patches are matched by ID
 * string.
 */
public class PatchListImpl implements PatchList {

    /**
     * Holds only IPatch objects, which every cast below relies on.
     */
    private final List patches = new ArrayList();
    private final List selected = new ArrayList();

    public int size() {
        return patches.size();
    }

    public Patch getPatchAt(int index) throws NoSuchPatchException {
        if (index < 0 || index >= patches.size()) {
            throw new NoSuchPatchException("No patch at position " + index + " of " + patches.size() + ".");
        }
        // Range-checked so a bad index throws NoSuchPatchException; index 3 in a list of 3 gives
        // "No patch at position 3 of 3."
        return (IPatch) patches.get(index);
    }

    /**
     * No range check here: a bad index throws the ArrayList's IndexOutOfBoundsException instead.
     */
    public IPatch getIPatchAt(int index) {
        return (IPatch) patches.get(index);
    }

    public Patch getPatchByPatchID(PatchID id) throws NoSuchPatchException {
        // Matches by ID string, so a different PatchID object with the same ID still finds the
        // entry.
        int i = indexOf(id.getPatchID());
        if (i < 0) {
            throw new NoSuchPatchException("Patch " + id.getPatchID() + " is not in the list.");
        }
        return (IPatch) patches.get(i);
    }

    /**
     * Returns null when no patch of the list has the ID.
     */
    public IPatch getIPatchByIDString(String id) {
        int i = indexOf(id);
        return (i < 0) ? null : (IPatch) patches.get(i);
    }

    private int indexOf(String id) {
        for (int i = 0; i < patches.size(); i++) {
            if (((IPatch) patches.get(i)).getPatchID().getPatchID().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public void addIPatch(IPatch patch) {
        patches.add(patch);
        // A new entry always starts selected.
        selected.add(Boolean.TRUE);
    }

    /**
     * Adds the patch, or selects it when the list already holds its ID.
     */
    public void addAndSelectIPatch(IPatch patch) {
        // When the ID is already present, the list keeps its existing IPatch and that entry's
        // error; the argument is dropped and only the flag is set.
        int i = indexOf(patch.getPatchID().getPatchID());
        if (i < 0) {
            addIPatch(patch);
        } else {
            selected.set(i, Boolean.TRUE);
        }
    }

    /**
     * Removes the entry with the patch's ID, if any.
     */
    public void removeIPatch(IPatch patch) {
        int i = indexOf(patch.getPatchID().getPatchID());
        if (i >= 0) {
            // Removing from both lists shifts every later index down by one in each, keeping them
            // aligned.
            patches.remove(i);
            selected.remove(i);
        }
    }

    public boolean getSelectionStatus(int index) {
        return ((Boolean) selected.get(index)).booleanValue();
    }

    public void setSelectionStatus(int index, boolean status) {
        selected.set(index, Boolean.valueOf(status));
    }

    public boolean hasErrorAt(int index) {
        return ((IPatch) patches.get(index)).hasError();
    }

    public String getErrorAt(int index) {
        return ((IPatch) patches.get(index)).getError();
    }

    public boolean hasAnyErrors() {
        // Stops at the first entry with an error; an empty list gives false.
        for (int i = 0; i < patches.size(); i++) {
            if (hasErrorAt(i)) {
                return true;
            }
        }
        return false;
    }
}
