package com.sun.patchpro.patch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PatchListImplTest {

    @Test
    void givesIPatchesFindsByIdAndRefusesMissingOnes() throws Exception {
        PatchListImpl list = new PatchListImpl();
        IPatch p = new IPatch(new PatchImpl(new PatchID("123456-01")));
        list.addIPatch(p);
        assertInstanceOf(IPatch.class, list.getPatchAt(0));
        assertFalse(list.hasAnyErrors());
        list.getIPatchAt(0).setError("not on server");
        assertTrue(list.hasErrorAt(0));
        assertTrue(list.getPatchByPatchID(new PatchID("123456-01")) == p);
        assertThrows(NoSuchPatchException.class, () -> list.getPatchAt(1));
        assertThrows(NoSuchPatchException.class, () -> list.getPatchByPatchID(new PatchID("654321-01")));
        list.removeIPatch(new IPatch(new PatchImpl(new PatchID("123456-01"))));
        assertNull(list.getIPatchByIDString("123456-01"));
    }
}
