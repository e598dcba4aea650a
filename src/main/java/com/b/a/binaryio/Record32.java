/*
 * Decodes one 8-byte record entry as two 4-byte ints, using the byte order of the given header.
 */
package com.b.a.binaryio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Record32 extends Format.Record {
    public Record32(Reader reader, Format.Header header, long pos, int index) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Entries are 8 bytes each, so index 3 starts at pos + 24; second is read 4 bytes after
        // first.
        pos += index * 8;
        first = reader.readInt(buffer, pos);
        second = reader.readInt(buffer, pos + 4);
    }
}
