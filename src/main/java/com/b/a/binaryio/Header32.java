/*
 * Reads the header fields of a 32-bit binary layout at fixed offsets through a Reader, using the
 * byte order chosen by bigEndian. It then hands out record, table and section views. Each view
 * gets the same reader and this header, so all of them decode with one shared byte order. Record32
 * reads header.bigEndian to pick its own buffer order.
 */
package com.b.a.binaryio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Header32 extends Format.Header {
    private final Reader reader;

    public Header32(boolean bigEndian, Reader reader) throws IOException {
        this.bigEndian = bigEndian;
        this.reader = reader;

        // One 4-byte scratch buffer decodes every field below, so its byte order must be set
        // before the first read.
        final ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // In this layout the table and section offsets are 4-byte ints at 0x1C and 0x20. The
        // remaining 2-byte fields sit two bytes apart, from 0x2A to 0x32.
        this.type = reader.readShort(buffer, 0x10);
        this.tableOffset = reader.readInt(buffer, 0x1C);
        this.sectionOffset = reader.readInt(buffer, 0x20);
        this.tableEntrySize = reader.readShort(buffer, 0x2A);
        this.tableEntryCount = reader.readShort(buffer, 0x2C);
        this.sectionEntrySize = reader.readShort(buffer, 0x2E);
        this.sectionCount = reader.readShort(buffer, 0x30);
        this.sectionNameIndex = reader.readShort(buffer, 0x32);
    }

    /**
     * Each call builds a new Record32 for entry i of the record array that starts at pos, and no
     * state is kept between calls.
     */
    @Override
    public final Format.Record openRecords(long pos, int i) throws IOException {
        return new Record32(reader, this, pos, i);
    }

    @Override
    public final Format.Table openTable(long pos) throws IOException {
        return new Table32(reader, this, pos);
    }

    @Override
    public final Format.Section openSection() throws IOException {
        return new Section32(reader, this);
    }
}
