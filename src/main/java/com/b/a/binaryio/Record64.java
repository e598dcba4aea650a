/*
 * Decodes one 16-byte record entry as two 8-byte longs, using the byte order of the given header.
 */
package com.b.a.binaryio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Record64 extends Format.Record {
    public Record64(Reader reader, Format.Header header, long pos, int index) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE >> 3);
        buffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Entries are 16 bytes each, so index 2 starts at pos + 32; second is read 8 bytes after
        // first.
        pos += index * 16;
        first = reader.readLong(buffer, pos);
        second = reader.readLong(buffer, pos + 8);
    }
}
