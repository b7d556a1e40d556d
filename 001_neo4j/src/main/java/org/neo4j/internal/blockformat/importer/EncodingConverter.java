/*
 * Converts chunks of bytes from one charset to another for the importer, and maps ranges of
 * converted output back to counts of source bytes. A caller gets a converter from create, which
 * returns a pass-through when both charsets are equal. The caller then allocates a target with
 * allocateTargetBuffer, may trim the source with limitInputBuffer, and calls convert once per
 * chunk, passing endOfInput on the last one. Converter decodes into a shared char buffer and
 * encodes from it into the target, doubling any buffer that overflows. sourceBytesFor runs a
 * separate decoder and encoder pair in the reverse direction, so it leaves the state of the
 * forward coders alone.
 */
package org.neo4j.internal.blockformat.importer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import org.neo4j.util.Preconditions;

/**
 * Contract for converting a sequence of bytes between different encodings.
 *
 * <br>
 * The internal buffers are re-used between invocations.
 */
public sealed interface EncodingConverter {

    /**
     * Reset all internal structures
     */
    void reset();

    /**
     * Convert between encodings.
     *
     * The target buffer is grown when the converted data does not fit into it.
     *
     * @param source source buffer
     * @param target target buffer
     * @param endOfInput whether this is the final invocation for the source buffer
     * @return target buffer filled with the converted data and properly flipped
     * @throws CharacterCodingException when decoding or encoding reports an error
     */
    ByteBuffer convert(ByteBuffer source, ByteBuffer target, boolean endOfInput) throws CharacterCodingException;

    /**
     * Allocate a buffer where to place the converted data out of the provided source.
     *
     * This is expected to be ready to pass to `convert`
     *
     * @param source source buffer
     * @return buffer to hold the converted data
     */
    ByteBuffer allocateTargetBuffer(ByteBuffer source);

    /**
     * Adapt the source buffer limit to a maximum that will fit as much as possible the target buffer capacity
     *
     * @param source buffer
     * @param target buffer
     */
    void limitInputBuffer(ByteBuffer source, ByteBuffer target);

    /**
     * Return the number of source bytes that correspond to a given range in the target
     *
     * @param target buffer
     * @param fromInclusive position where we start
     * @param toExclusive position where we end
     * @return number of bytes consumed in the source buffer
     * @throws CharacterCodingException when decoding or encoding reports an error
     */
    int sourceBytesFor(ByteBuffer target, int fromInclusive, int toExclusive) throws CharacterCodingException;

    /**
     * Identity converter does not convert anything.
     */
    record IdentityConverter() implements EncodingConverter {

        @Override
        public void reset() {}

        @Override
        public ByteBuffer convert(ByteBuffer source, ByteBuffer target, boolean endOfInput) {
            // The target here is the buffer that allocateTargetBuffer handed back, which is the
            // source itself, so its bytes come back untouched and endOfInput has no effect.
            return target;
        }

        @Override
        public ByteBuffer allocateTargetBuffer(ByteBuffer source) {
            // Returns the source object itself rather than a new buffer, so source and target
            // share contents, position and limit.
            return source;
        }

        @Override
        public void limitInputBuffer(ByteBuffer source, ByteBuffer target) {}

        @Override
        public int sourceBytesFor(ByteBuffer target, int fromInclusive, int toExclusive) {
            // Bytes map one to one, so the range 3 to 10 corresponds to 7 source bytes.
            return toExclusive - fromInclusive;
        }
    }

    /**
     * Its coders and working buffers are fields that every call mutates, and the buffers are
     * replaced when they grow, so one instance carries state from call to call until reset.
     */
    final class Converter implements EncodingConverter {
        /**
         * Upper bound on the source.remaining() that convert accepts, and the basis for every
         * initial buffer size.
         */
        private final int chunkSize;
        /**
         * decoder and encoder run the forward path: source charset to chars, then chars to target
         * charset.
         */
        private final CharsetDecoder decoder;
        private final CharsetEncoder encoder;
        /**
         * reverseDecoder and reverseEncoder run that path backwards for sourceBytesFor, so its
         * work leaves the forward coders' carry-over state intact.
         */
        private final CharsetDecoder reverseDecoder;
        private final CharsetEncoder reverseEncoder;
        /**
         * Holds the decoded chars between the decode and encode halves of convert, and is
         * reassigned whenever it grows.
         */
        private CharBuffer intermediateBuffer;
        /**
         * Scratch buffers for sourceBytesFor, also reassigned when they grow.
         */
        private CharBuffer reverseChars;
        private ByteBuffer reverseSourceBytes;

        // stay below the largest array size the VM allows
        private static final int MAX_BUFFER_CAPACITY = Integer.MAX_VALUE - 8;

        /**
         * @param sourceEncoding encoding of the original buffer
         * @param targetEncoding encoding of the converted buffer
         * @param chunkSize expected maximum size of data in every invocation of {@link Converter#convert}
         */
        public Converter(Charset sourceEncoding, Charset targetEncoding, int chunkSize) {
            this.chunkSize = chunkSize;
            // Throws IllegalArgumentException for chunk sizes below 4, before any coder or buffer
            // is created.
            Preconditions.checkArgument(chunkSize >= 4, "Chunk size must be at least 4");
            // Every coder replaces malformed or unmappable input instead of reporting it, so such
            // input yields the charset's replacement rather than a CharacterCodingException.
            this.decoder = sourceEncoding.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            this.encoder = targetEncoding.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            this.reverseDecoder = targetEncoding.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            this.reverseEncoder = sourceEncoding.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            // To estimate the size of the char buffer we multiply the max chunk size by the average number of chars per byte of the decoder
            final var averageCharsPerChunk = (int) Math.ceil(decoder.averageCharsPerByte() * chunkSize);
            // For example, with chunkSize 4096 and an average of 1.0 chars per byte this holds
            // 4096 chars; a poor estimate only costs a grow later.
            intermediateBuffer = CharBuffer.allocate(averageCharsPerChunk);
            // The reverse buffers are estimated the same way from the expected target size
            final var initialTargetCapacity = (int) Math.ceil(encoder.averageBytesPerChar() * averageCharsPerChunk);
            // The sizes follow the forward path and then the reverse one: target bytes estimated
            // from the chars, chars decoded back from those bytes, and source bytes re-encoded
            // from those chars.
            reverseChars = CharBuffer.allocate(
                    (int) Math.ceil(reverseDecoder.averageCharsPerByte() * initialTargetCapacity));
            reverseSourceBytes = ByteBuffer.allocate(
                    (int) Math.ceil(reverseEncoder.averageBytesPerChar() * reverseChars.capacity()));
        }

        @Override
        public void reset() {
            // Clears carry-over state, such as partial byte sequences, in all four coders. The
            // library also requires this before the coders work again after an endOfInput call has
            // flushed them. The buffers are not cleared here because every method clears them
            // before use.
            this.decoder.reset();
            this.encoder.reset();
            this.reverseDecoder.reset();
            this.reverseEncoder.reset();
        }

        /**
         * Decodes the source into an intermediate char buffer and encodes that into the target,
         * growing the buffers when they overflow. Malformed and unmappable input is replaced.
         */
        @Override
        public ByteBuffer convert(ByteBuffer source, ByteBuffer target, boolean endOfInput)
                throws CharacterCodingException {
            // Checked before decoding, so an oversized chunk throws IllegalArgumentException and
            // the source is left untouched.
            Preconditions.checkArgument(
                    source.remaining() <= chunkSize,
                    "Source buffer is larger (%d) than chunk size (%d)",
                    source.remaining(),
                    this.chunkSize);
            /*
               Every coding operation ends with Overflow, Underflow or an error.
               * On Overflow the destination buffer is full, so we grow it and call the coding operation again.
               * On Underflow all the input that could be coded has been consumed.
               Any other result is an error and is thrown.
            */

            // first decode to intermediate buffer
            this.intermediateBuffer.clear();
            CoderResult decodeResult;
            do {
                // With endOfInput false, a trailing incomplete byte sequence stays in the source
                // and the decoder reports underflow.
                decodeResult = this.decoder.decode(source, this.intermediateBuffer, endOfInput);
                // Grow the buffer and retry
                if (decodeResult.isOverflow()) {
                    // grow copies the chars written so far, so the retry continues where the last
                    // pass stopped.
                    this.intermediateBuffer = grow(intermediateBuffer);
                }
            } while (decodeResult.isOverflow());

            if (!decodeResult.isUnderflow()) {
                // Anything but overflow or underflow is an encoding error
                decodeResult.throwException();
            }
            // Move the unconsumed bytes to the start of the source buffer
            source.compact();

            // After compact the source is in write mode and holds only the leftover bytes at its
            // start, so the caller appends new bytes and flips it before the next call.
            if (endOfInput) {
                // Some charsets keep internal state that must be flushed at the end of input
                do {
                    // flush is only legal after a decode call with endOfInput true, which is why
                    // it sits behind the same flag.
                    decodeResult = this.decoder.flush(intermediateBuffer);
                    // Grow the buffer
                    if (decodeResult.isOverflow()) {
                        this.intermediateBuffer = grow(intermediateBuffer);
                    }
                } while (decodeResult.isOverflow());

                if (!decodeResult.isUnderflow()) {
                    decodeResult.throwException();
                }
            }

            // Now comes the similar process of encoding to target
            this.intermediateBuffer.flip();

            // intermediateBuffer was flipped just above, so encoding reads from its start up to
            // the last decoded char.
            CoderResult encodeResult;
            do {
                encodeResult = this.encoder.encode(intermediateBuffer, target, endOfInput);
                // Grow the target buffer and retry
                if (encodeResult.isOverflow()) {
                    // Growing can replace target with a new buffer, so callers must use the
                    // returned buffer rather than the one they passed in.
                    target = grow(target);
                }
            } while (encodeResult.isOverflow());

            if (!encodeResult.isUnderflow()) {
                encodeResult.throwException();
            }

            if (endOfInput) {
                do {
                    encodeResult = this.encoder.flush(target);
                    if (encodeResult.isOverflow()) {
                        target = grow(target);
                    }
                } while (encodeResult.isOverflow());

                if (!encodeResult.isUnderflow()) {
                    encodeResult.throwException();
                }
            }
            // After the flip the target is readable from index 0 to the end of the converted
            // bytes, including any bytes it already held before this call.
            target.flip();
            return target;
        }

        /**
         * Using `this.chunkSize`, `this.decoder.averageCharsPerByte` and `this.encoder.averageBytesPerChar` we can estimate
         * the size of the target buffer somewhat accurately.
         */
        @Override
        public ByteBuffer allocateTargetBuffer(ByteBuffer source) {

            // The source argument is not used here; the size depends only on chunkSize and the two
            // averages. For example, 4096 bytes at 1.0 chars per byte and 2.0 bytes per char gives
            // 8192 bytes.
            final var averageCharsPerChunk =
                    // allocation most likely, resizing only in edge cases
                    (int) Math.ceil(decoder.averageCharsPerByte() * this.chunkSize);
            // grow keeps this byte order when it replaces the buffer.
            var buffer = ByteBuffer.allocate(
                            (int) Math.ceil(encoder.averageBytesPerChar() * averageCharsPerChunk))
                    .order(ByteOrder.LITTLE_ENDIAN);
            return buffer;
        }

        /**
         * Limit the source buffer to a maximum we expect to fit in the target buffer
         *
         * @param source source buffer
         * @param target target buffer
         */
        @Override
        public void limitInputBuffer(ByteBuffer source, ByteBuffer target) {
            final var remainingInTarget = target.remaining();
            // Inverts the forward estimate: with 10 bytes left in the target, 2.0 bytes per char
            // and 1.0 chars per byte, this allows ceil(10 / 2.0 / 1.0) = 5 source bytes.
            final int averageAllowedInSource =
                    (int) Math.ceil(remainingInTarget / encoder.averageBytesPerChar() / decoder.averageCharsPerByte());
            // Only the limit moves, and never past the current limit; the position is left as it
            // is.
            source.limit(source.position() + Math.min(averageAllowedInSource, source.remaining()));
        }

        private static ByteBuffer grow(ByteBuffer buffer) {
            // Doubling is done in long arithmetic, so capacities above half of Integer.MAX_VALUE
            // are clamped to MAX_BUFFER_CAPACITY instead of overflowing; for example, capacity 8
            // grows to 16.
            int newCapacity = (int) Math.min(2L * buffer.capacity(), MAX_BUFFER_CAPACITY);
            // Fails with IllegalStateException when doubling cannot enlarge the buffer, that is at
            // MAX_BUFFER_CAPACITY or at capacity 0.
            Preconditions.checkState(
                    newCapacity > buffer.capacity(), "Cannot grow buffer of capacity %d", buffer.capacity());
            final var bigger =
                    ByteBuffer.allocate(newCapacity).order(buffer.order());
            // The buffer is in write mode mid-coding, so flipping exposes exactly the bytes
            // written so far, and bigger keeps its position after them so the coder can continue.
            buffer.flip();
            bigger.put(buffer);
            return bigger;
        }

        /**
         * Char counterpart of the byte version, with the same doubling, cap and copy.
         */
        private static CharBuffer grow(CharBuffer buffer) {
            int newCapacity = (int) Math.min(2L * buffer.capacity(), MAX_BUFFER_CAPACITY);
            Preconditions.checkState(
                    newCapacity > buffer.capacity(), "Cannot grow buffer of capacity %d", buffer.capacity());
            final var bigger = CharBuffer.allocate(newCapacity);
            buffer.flip();
            bigger.put(buffer);
            return bigger;
        }

        @Override
        public int sourceBytesFor(ByteBuffer target, int fromInclusive, int toExclusive)
                throws CharacterCodingException {
            // slice takes absolute indexes and shares content, so the target's own position and
            // limit stay unchanged.
            final var slice = target.slice(fromInclusive, toExclusive - fromInclusive);
            // decode the target range back to chars
            CoderResult decodeResult;
            this.reverseChars.clear();
            do {
                // endOfInput is false and this decoder is never flushed here, so a trailing
                // incomplete sequence in the range stays in the slice and is not counted.
                decodeResult = this.reverseDecoder.decode(slice, reverseChars, false);
                // Grow the buffer and retry
                if (decodeResult.isOverflow()) {
                    this.reverseChars = grow(reverseChars);
                }
            } while (decodeResult.isOverflow());

            if (!decodeResult.isUnderflow()) {
                // Anything but overflow or underflow is an encoding error
                decodeResult.throwException();
            }
            this.reverseChars.flip();

            // re-encode the chars in the source encoding to count the source bytes
            CoderResult encodeResult;
            // Re-encoding in the source charset and counting the result gives the answer; for
            // example, the two UTF-16BE bytes of 'A' decode to one char, which encodes to one
            // UTF-8 byte.
            this.reverseSourceBytes.clear();
            do {
                encodeResult = this.reverseEncoder.encode(reverseChars, reverseSourceBytes, false);
                // Grow the buffer and retry
                if (encodeResult.isOverflow()) {
                    this.reverseSourceBytes = grow(reverseSourceBytes);
                }
            } while (encodeResult.isOverflow());

            if (!encodeResult.isUnderflow()) {
                encodeResult.throwException();
            }

            // The position is the number of bytes written since the clear, which is the count of
            // source bytes.
            return reverseSourceBytes.position();
        }
    }

    /**
     * Equal charsets skip all coding through the pass-through converter, which ignores chunkSize
     * and its minimum of 4.
     */
    static EncodingConverter create(Charset sourceEncoding, Charset targetEncoding, int chunkSize) {
        if (sourceEncoding.equals(targetEncoding)) {
            return new IdentityConverter();
        }
        return new Converter(sourceEncoding, targetEncoding, chunkSize);
    }
}
