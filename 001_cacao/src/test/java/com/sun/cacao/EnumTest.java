package com.sun.cacao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sun.cacao.element.AdministrativeStateEnum;
import com.sun.cacao.element.OperationalStateEnum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class EnumTest {

    @Test
    void ordinalsArePerClass() {
        assertEquals(3, Enum.getEnumSet(AdministrativeStateEnum.class).size());
        assertEquals(2, AdministrativeStateEnum.SHUTTING_DOWN.getOrdinal());
        assertEquals(0, OperationalStateEnum.ENABLED.getOrdinal());
        assertEquals("UNLOCKED", AdministrativeStateEnum.UNLOCKED.toString());
    }

    @Test
    void deserializedConstantIsTheSame() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(AdministrativeStateEnum.UNLOCKED);
        }
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray()))) {
            assertSame(AdministrativeStateEnum.UNLOCKED, in.readObject());
        }
    }
}
