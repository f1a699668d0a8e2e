package com.sun.patchpro.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PatchIDTest {

    @Test
    void parsesIdAndRefusesMalformedOnes() throws Exception {
        PatchID id = new PatchID(" 123456-01 ");
        assertEquals("123456-01", id.getPatchID());
        assertEquals("123456", id.getBasecode());
        assertThrows(MalformedPatchException.class, () -> new PatchID("12345"));
        assertThrows(MalformedPatchException.class, () -> new PatchID("123456-1"));
    }
}
