package kz.peldarix.slim.utils.system;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TCRC32Test {

    /** CRC-32 of "123456789" is 0xCBF43926: key1 its low 16 bits, key2 its high 16 bits. */
    @Test
    public void passwordKeys() {
        TCRC32 crc = new TCRC32("123456789".getBytes());
        assertEquals(0x3926, crc.getKey1());
        assertEquals(0xCBF4, crc.getKey2());
    }
}
