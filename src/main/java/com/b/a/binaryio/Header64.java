/*
 * Works like Header32 but for the 64-bit layout: header fields are read at fixed offsets through a
 * Reader, and record, table and section views are handed out that share this reader and header.
 * The byte order is fixed once from bigEndian and is seen by the views through the header's
 * bigEndian field.
 */
package com.b.a.binaryio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Header64 extends Format.Header {
    private final Reader reader;

    public Header64(boolean bigEndian, Reader reader) throws IOException {
        this.bigEndian = bigEndian;
        this.reader = reader;

        // Long.SIZE >> 3 is 64 / 8 = 8 bytes, large enough for the 8-byte table and section
        // offsets.
        final ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE >> 3);
        buffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        this.type = reader.readShort(buffer, 0x10);
        // The two offsets are 8 bytes wide here instead of 4, so every later 2-byte field moves 12
        // bytes further than in Header32. For example 0x2A becomes 0x36 and 0x32 becomes 0x3E.
        this.tableOffset = reader.readLong(buffer, 0x20);
        this.sectionOffset = reader.readLong(buffer, 0x28);
        this.tableEntrySize = reader.readShort(buffer, 0x36);
        this.tableEntryCount = reader.readShort(buffer, 0x38);
        this.sectionEntrySize = reader.readShort(buffer, 0x3A);
        this.sectionCount = reader.readShort(buffer, 0x3C);
        this.sectionNameIndex = reader.readShort(buffer, 0x3E);
    }

    @Override
    public final Format.Record openRecords(long pos, int i) throws IOException {
        return new Record64(reader, this, pos, i);
    }

    @Override
    public final Format.Table openTable(long pos) throws IOException {
        return new Table64(reader, this, pos);
    }

    @Override
    public final Format.Section openSection() throws IOException {
        return new Section64(reader, this);
    }
}
