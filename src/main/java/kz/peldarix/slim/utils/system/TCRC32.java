package kz.peldarix.slim.utils.system;

import java.util.zip.CRC32;

/**
 * <p>
 * <dt><b>Назначение:</b>
 * <dd>Два ключа пароля из его CRC-32: младшие и старшие 16 бит
 * </dl>
 */
public class TCRC32 {
    private final int key1;
    private final int key2;

    public TCRC32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        long value = crc.getValue();
        key1 = (int) (value & 0xFFFFL);
        key2 = (int) (value >>> 16);
    }

    public int getKey1() {
        return key1;
    }

    public int getKey2() {
        return key2;
    }
}
