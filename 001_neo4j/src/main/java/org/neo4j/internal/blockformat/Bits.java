/*
 * Reads and writes values of any width up to 64 bits, most significant bit first, on top of
 * byte-oriented block buffers. A partly used byte is kept in bits, with numBits counting the bits
 * still unread or the bits already filled, while whole bytes go straight to the buffer through the
 * aligned helpers. A writer must call flush at the end so its last partial byte reaches the
 * buffer. The fields mean different things when reading and writing, and reset clears them.
 */
package org.neo4j.internal.blockformat;

class Bits {
    /**
     * When reading, the unread bits still held; when writing, the bits filled but not yet put.
     * After every call it lies between 0 and 7.
     */
    private int numBits;
    /**
     * Held left-aligned: when reading, the next unread bit is the top bit; when writing, filled
     * bits occupy the top numBits positions and the rest are zero.
     */
    private byte bits;

    /**
     * Reads numBitsToRead / 8 bytes and joins them, with the first-read part highest, into an
     * unsigned value. Each part is zero-extended before the OR, so a negative short or byte cannot
     * spill ones into the part above; for example, 24 bits give (short << 8) | byte.
     */
    private static long alignedReadMultiplesOf8(BlockReader buffer, int numBitsToRead) {
        assert numBitsToRead % Byte.SIZE == 0;
        long scrap;
        switch (numBitsToRead) {
            // 64
            case Byte.SIZE * 8:
                return buffer.getLong();

                // 56
            case Byte.SIZE * 7:
                scrap = Integer.toUnsignedLong(buffer.getInt()) << 24;
                scrap = scrap | (Short.toUnsignedLong(buffer.getShort()) << 8);
                scrap = scrap | Byte.toUnsignedLong(buffer.get());
                return scrap;

                // 48
            case Byte.SIZE * 6:
                scrap = (Integer.toUnsignedLong(buffer.getInt()) << 16);
                scrap = scrap | Short.toUnsignedLong(buffer.getShort());
                return scrap;

                // 40
            case Byte.SIZE * 5:
                scrap = Integer.toUnsignedLong(buffer.getInt()) << 8;
                scrap = scrap | Byte.toUnsignedLong(buffer.get());
                return scrap;

                // 32
            case Byte.SIZE * 4:
                return Integer.toUnsignedLong(buffer.getInt());

                // 24
            case Byte.SIZE * 3:
                scrap = Short.toUnsignedLong(buffer.getShort()) << 8;
                scrap = scrap | Byte.toUnsignedLong(buffer.get());
                return scrap;

                // 16
            case Byte.SIZE * 2:
                return Short.toUnsignedLong(buffer.getShort());

                // 8
            case Byte.SIZE * 1:
                return Byte.toUnsignedLong(buffer.get());

            default:
                return 0;
        }
    }

    /**
     * readRaw returns the bits zero-extended, so these narrowing casts restore the sign of the
     * stored value.
     */
    byte readByte(BlockReader buffer) {
        return (byte) readRaw(buffer, Byte.SIZE);
    }

    short readShort(BlockReader buffer) {
        long value = readRaw(buffer, Short.SIZE);
        return (short) value;
    }

    int readInt(BlockReader buffer) {
        return (int) readRaw(buffer, Integer.SIZE);
    }

    long readLong(BlockReader buffer) {
        return readRaw(buffer, Long.SIZE);
    }

    /**
     * Returns the next numToRead bits as the low bits of an unsigned long. It uses the leftover
     * bits of the held byte first, then whole bytes, then the top of one more byte whose remainder
     * is kept for the next call.
     */
    long readRaw(BlockReader buffer, int numToRead) {
        assert numToRead <= 64;
        // In the case that we have intermediate bits from a previous read
        long result = 0;
        if (numBits > 0) {
            // The number of bits to read is not more than the number left in the current
            // half-read byte, so we can do a full read without going into the buffer.
            if (numToRead <= numBits) {
                result = ((bits & 0xFF) >>> (8 - numToRead));
                bits <<= numToRead;
                numBits -= numToRead;
                return result;
            }
            // The remaining bits of the current byte are used up first and the rest is read from the buffer
            else {
                result = ((bits & 0xFF) >> (8 - numBits));
                numToRead -= numBits;
                // We empty the remaining bits as well
                bits = 0;
                numBits = 0;
            }
        }

        // Large reads first: multiples of Byte
        int num8Multiples = (numToRead & 0xF8);
        // numToRead is at most 64, so masking with 0xF8 rounds it down to a multiple of 8; for
        // example, 13 gives 8 and leaves 5 for the tail.
        if (num8Multiples > 0) {
            // Shifting the leftover bits already taken up makes room for the whole bytes below
            // them.
            result = (result << num8Multiples) | alignedReadMultiplesOf8(buffer, num8Multiples);
            numToRead -= num8Multiples;
        }

        // If we still have something remaining
        if (numToRead > 0) { // If we still have something left to read
            // Sample 11101011. If we want to read only 3 of the bit, we start from the
            // most significant bit
            bits = buffer.get();
            // The number of bits that will be left after a successful read
            numBits = (byte) (8 - numToRead);
            result = (result << numToRead) | ((bits & 0xFF) >>> numBits);
            // At this point, since we read 3 bits from the previous example, we know that the next bits will be
            // 01011000
            bits = (byte) ((bits & 0xFF) << numToRead);
        }
        return result;
    }

    /**
     * Writes the low numBitsToWrite bits of value as whole bytes, highest part first, exactly
     * reversing alignedReadMultiplesOf8; any other width writes nothing.
     */
    private static void alignedWriteMultiplesOf8(BlockWriter buffer, long value, int numBitsToWrite) {
        assert numBitsToWrite % Byte.SIZE == 0;
        switch (numBitsToWrite) {
            case Byte.SIZE:
                buffer.put((byte) (value & 0xFFL));
                break;
            case Byte.SIZE * 2:
                buffer.putShort((short) (value & 0xFFFFL));
                break;
            case Byte.SIZE * 3:
                buffer.putShort((short) (value >>> 8));
                buffer.put((byte) (value & 0xFFL));
                break;
            case Byte.SIZE * 4:
                buffer.putInt((int) value);
                break;
            case Byte.SIZE * 5:
                buffer.putInt((int) (value >>> 8));
                buffer.put((byte) (value & 0xFFL));
                break;
            case Byte.SIZE * 6:
                buffer.putInt((int) (value >>> 16));
                buffer.putShort((short) (value & 0xFFFFL));
                break;
            case Byte.SIZE * 7:
                buffer.putInt((int) (value >>> 24));
                buffer.putShort((short) ((value >>> 8) & 0xFFFFL));
                buffer.put((byte) (value & 0xFFL));
                break;
            case Byte.SIZE * 8:
                buffer.putLong(value);
                break;
        }
    }

    /**
     * Unsigned widening keeps a negative value's sign bits from being set above the written width,
     * which writeRaw requires.
     */
    void writeByte(BlockWriter buffer, byte value) {
        writeRaw(buffer, Byte.toUnsignedLong(value), Byte.SIZE);
    }

    void writeShort(BlockWriter buffer, short value) {
        writeRaw(buffer, Short.toUnsignedLong(value), Short.SIZE);
    }

    void writeInt(BlockWriter buffer, int value) {
        writeRaw(buffer, Integer.toUnsignedLong(value), Integer.SIZE);
    }

    void writeLong(BlockWriter buffer, long value) {
        writeRaw(buffer, value, Long.SIZE);
    }

    /**
     * Appends the low numToWrite bits of bitsWrite, most significant first. Bits above numToWrite
     * must be zero, because the first two branches OR them into the held byte unmasked.
     */
    void writeRaw(BlockWriter buffer, long bitsWrite, int numToWrite) {
        assert numToWrite <= 64;
        if (numBits > 0) {
            int numMax = 8 - numBits; // The max number of bits available that we can fill
            // The number of bits to write to the buffer is equal to the number free in the current
            // half-written byte, so we can write it and move the cursor.
            if (numMax == numToWrite) {
                bits |= bitsWrite;
                buffer.put(bits);
                bits = 0;
                numBits = 0;
                return;
            }
            // The number of bits to write is smaller than the number free in the current
            // half-written byte, so they are only added to it.
            else if (numMax > numToWrite) {
                // Example: with 3 bits filled, numMax is 5, so writing 0b11 shifts it left by 3 to
                // sit just below the filled bits, and numBits becomes 5.
                bits |= (bitsWrite << (numMax - numToWrite));
                numBits += numToWrite;
                return;
            }
            // Fit the maximum number of bits available and move over to another byte
            else {
                // Only the top numMax new bits fit; they complete the byte, which is put, and the
                // rest go on to the aligned and tail steps.
                bits |= (bitsWrite >>> (numToWrite - numMax));
                buffer.put(bits);
                numToWrite -= numMax;
                bits = 0;
                numBits = 0;
                // Keep only the remaining bits that did not fit, clearing the ones already written
                var shiftAway = 64 - numToWrite;
                // shiftAway lies between 1 and 63 here, since this branch runs only when
                // numToWrite exceeded numMax.
                bitsWrite = (bitsWrite << shiftAway) >>> shiftAway;
            }
        }

        // Large writes first: multiples of Byte
        int num8Multiples = (numToWrite & 0xF8);
        if (num8Multiples > 0) {
            numToWrite -= num8Multiples;
            // Example from an empty state: writing 11 bits puts value >>> 3 as one byte and leaves
            // 3 bits for the tail.
            alignedWriteMultiplesOf8(buffer, bitsWrite >>> numToWrite, num8Multiples);
        }

        if (numToWrite > 0) {
            // The leftover low bits move to the top of the held byte, and the cast drops
            // everything above them.
            bits = (byte) (bitsWrite << (Byte.SIZE - numToWrite));
            numBits = numToWrite;
        }
    }

    boolean fits(BlockByteBuffer buffer, int numToWrite) {
        // The pending bits plus the new ones must fit in the remaining bytes of the buffer
        return numBits + numToWrite <= buffer.remaining() * 8;
    }

    /**
     * Pads the final partial byte with zero bits and puts it; without this, the last 1 to 7
     * written bits never reach the buffer.
     */
    void flush(BlockWriter buffer) {
        if (numBits > 0) {
            buffer.put(bits);
        }
        reset();
    }

    void reset() {
        numBits = 0;
        bits = 0;
    }

    boolean isReset() {
        return numBits == 0 && bits == 0;
    }

    @Override
    public String toString() {
        // Prints the held byte from its top bit: positions below numBits show 1 or 0, and later
        // ones show X for a set bit and _ for a clear one, so three pending bits 101 print as
        // 101_____.
        StringBuilder s = new StringBuilder();
        byte b = bits;
        for (int i = 0; i < Byte.SIZE; i++) {
            if (i < numBits) {
                s.append((b & 0b1000_0000) > 0 ? '1' : '0');
            } else {
                s.append((b & 0b1000_0000) > 0 ? 'X' : '_');
            }
            b <<= 1;
        }
        return s.toString();
    }
}
