/*
 * Decodes one CSV field into a String, handling trimming, quoting and escaped quotes. Unquoted
 * fields are decoded in place from the caller's buffer after a scan for stray quotes. Quoted
 * fields are unescaped byte by byte into a private direct buffer and then decoded. Both paths
 * share one decoder and one output CharBuffer, so each call resets that state and one instance
 * must not parse on two threads at once.
 */
package org.neo4j.internal.blockformat.importer.parsers;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import org.neo4j.csv.reader.Configuration;
import org.neo4j.importing.sleipnir.csv.CsvStream;
import org.neo4j.internal.blockformat.importer.exceptions.InternalDataAfterQuoteException;
import org.neo4j.internal.blockformat.importer.exceptions.InternalIllegalQuoteException;

public class StringParser implements ColumnParser {

    private final boolean trim;
    private final boolean emptyQuotedStringsAsNull;
    private final int quoteChar;
    private final int escapeCharacter;
    private final ByteBuffer parseBuffer;
    private final boolean legacyStyleQuoting;
    private final CharsetDecoder decoder;
    private final CharBuffer outputBuffer;

    public StringParser(Configuration config, int chunkSize) {
        this.trim = config.trimStrings();
        this.emptyQuotedStringsAsNull = config.emptyQuotedStringsAsNull();
        this.quoteChar = config.quotationCharacter();
        this.legacyStyleQuoting = config.legacyStyleQuoting();
        // With legacy quoting a backslash is the escape; otherwise a doubled quote character
        // escapes a quote.
        this.escapeCharacter = this.legacyStyleQuoting ? '\\' : config.quotationCharacter();
        // Unescaped quoted content must fit in chunkSize bytes, or put overflows this buffer.
        this.parseBuffer = ByteBuffer.allocateDirect(chunkSize);
        // Malformed or unmappable bytes become replacement characters rather than errors.
        this.decoder = CsvStream.TARGET_ENCODING
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // Sized for the most chars that chunkSize bytes can decode to.
        this.outputBuffer = CharBuffer.allocate((int) Math.ceil(this.decoder.maxCharsPerByte() * chunkSize));
    }

    @Override
    public String parse(ByteBuffer buffer, int offsetStart, int offsetEnd)
            throws InternalDataAfterQuoteException, InternalIllegalQuoteException {
        offsetStart = CsvFields.valueStart(buffer, offsetStart, offsetEnd, this.trim);
        offsetEnd = CsvFields.valueEnd(buffer, offsetStart, offsetEnd, this.trim);

        // An empty field, or one that is empty after trimming, parses to null.
        if (offsetStart == offsetEnd) {
            return null;
        }

        var quoted = false;
        var ch = buffer.get(offsetStart);
        if (ch == this.quoteChar) {
            // A lone quote, or a field that opens with a quote but does not end with one, is an
            // error. If another quote follows, the error is data after quote at the byte after
            // that quote (for "ab"c it points at c); otherwise it is an illegal quote at the
            // opening quote.
            if (++offsetStart == offsetEnd || buffer.get(offsetEnd - 1) != this.quoteChar) {
                for (int i = offsetStart; i < offsetEnd; i++) {
                    if (buffer.get(i) == this.quoteChar) {
                        int badPosition = i + 1;
                        throw new InternalDataAfterQuoteException(badPosition);
                    }
                }
                throw new InternalIllegalQuoteException(offsetStart - 1);
            }
            // The closing quote is dropped, so the content now lies strictly between the quotes.
            offsetEnd--;
            quoted = true;
        }

        if (!quoted) {
            // Check for illegal quotes within the string
            for (var position = offsetStart; position < offsetEnd; position++) {
                ch = buffer.get(position);
                if (ch == this.quoteChar) {
                    throw new InternalIllegalQuoteException(position);
                }
            }
            // No need for any more processing, just assign the value as-is
            var bufferLimit = buffer.limit();
            var bufferPosition = buffer.position();
            buffer.limit(offsetEnd);
            buffer.position(offsetStart);
            var result = this.toString(buffer);

            buffer.limit(bufferLimit);
            buffer.position(bufferPosition);
            return result;
        }

        // Quoted
        this.parseBuffer.clear();
        for (int position = offsetStart, peekedCh; position < offsetEnd; position++) {
            ch = buffer.get(position);
            if (ch == this.escapeCharacter) {
                // The peek may read the closing quote at offsetEnd, which is still inside the
                // buffer; for example, the content a""b yields a"b.
                peekedCh = buffer.get(position + 1);
                if (peekedCh == this.quoteChar || peekedCh == this.escapeCharacter) {
                    // Escaped quote so let it through
                    this.parseBuffer.put((byte) peekedCh);
                    position++;
                } else if (this.legacyStyleQuoting) {
                    // A single quote but we're using legacy quoting so let it through as well
                    this.parseBuffer.put(ch);
                } else {
                    throw new InternalDataAfterQuoteException(position);
                }
            } else {
                this.parseBuffer.put(ch);
            }
        }

        // If we have quoted empty strings to be treated as null values
        if (this.emptyQuotedStringsAsNull && this.parseBuffer.position() == 0) {
            return null;
        }

        // Decode the unescaped content collected in the parseBuffer
        this.parseBuffer.flip();
        return this.toString(this.parseBuffer);
    }

    /**
     * Decodes the buffer from its position to its limit. The decoder is reset first so no earlier
     * call's state carries over, and passing endOfInput followed by flush completes any partial
     * sequence.
     */
    private String toString(ByteBuffer buffer) {
        this.outputBuffer.clear();
        this.decoder.reset();
        var endOfInput = true;

        try {
            CoderResult decodeResult = this.decoder.decode(buffer, outputBuffer, endOfInput);
            // Because malformed and unmappable input is replaced, any non-underflow result here is
            // rethrown, ending up wrapped in a RuntimeException.
            if (!decodeResult.isUnderflow()) {
                decodeResult.throwException();
            }
            CoderResult decodeFlushResult = this.decoder.flush(outputBuffer);
            if (!decodeFlushResult.isUnderflow()) {
                decodeFlushResult.throwException();
            }
        } catch (CharacterCodingException e) {
            throw new RuntimeException(e);
        }
        return this.outputBuffer.flip().toString();
    }
}
