/*
 * Picks how each CSV column is parsed, so that importer columns turn raw buffer ranges into typed
 * values. String columns reuse the shared string parser. Int and long columns go through
 * numericColumn, which returns null for an empty field and strips padding and one pair of
 * enclosing quotes before the numeric parser runs. Any other type is parsed as a string first and
 * then passed to the header entry's extractor. integerIdColumn uses the same long-parsing path for
 * id columns.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.csv.reader.Configuration;
import org.neo4j.csv.reader.Extractor;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.blockformat.importer.exceptions.NotParsableValueException;
import org.neo4j.internal.blockformat.importer.parsers.ColumnParser;
import org.neo4j.internal.blockformat.importer.parsers.CsvFields;
import org.neo4j.internal.blockformat.importer.parsers.IntParser;
import org.neo4j.internal.blockformat.importer.parsers.LongParser;
import org.neo4j.internal.blockformat.importer.parsers.StringParser;

final class ColumnParsers {

    private ColumnParsers() {}

    /**
     * An entry with no extractor is treated as a string column, so the shared StringParser
     * instance is returned unchanged and no wrapper is built.
     */
    static ColumnParser resolve( final Header.Entry entry, final StringParser stringParser, final Configuration csvConfig ) {
        Extractor<?> extractor = entry.extractor();
        final Class<?> extractedClass = extractor == null ? String.class : extractor.extractedClass();
        if ( extractedClass == String.class ) {
            return stringParser;
        }
        if ( extractedClass == int.class ) {
            return numericColumn( csvConfig, IntParser::parse );
        }
        if ( extractedClass == long.class ) {
            return numericColumn( csvConfig, LongParser::parse );
        }
        // Every other extracted type costs a String and a char array per value. A null string
        // means the field is missing and short-circuits before extraction. Arithmetic,
        // illegal-state and illegal-argument failures from the extractor become
        // NotParsableValueException, keeping the cause's message and the cause itself.
        return ( buffer, startIndex, endIndex ) -> {
            final String value = stringParser.parse( buffer, startIndex, endIndex );
            if ( value == null ) {
                return null;
            }
            final char[] characters = value.toCharArray();
            try {
                Object extract = extractor.extract( characters, 0, characters.length, false, entry.optionalParameter() );
                // Values the extractor considers empty are treated as missing.
                return ((Extractor) extractor).isEmpty( extract ) ? null : extract;
            } catch (ArithmeticException | IllegalStateException | IllegalArgumentException e) {
                throw new NotParsableValueException( e.getMessage(), e );
            }
        };
    }

    /**
     * Id columns of integer type are always parsed as long, whatever the header's extractor says.
     */
    static ColumnParser integerIdColumn( final Configuration csvConfig ) {
        return numericColumn( csvConfig, LongParser::parse );
    }

    /**
     * The quote character and the trim flag are read once here, so a parser keeps the
     * configuration it was built with.
     */
    private static ColumnParser numericColumn( final Configuration csvConfig, final ColumnParser parser ) {
        final char quoteChar = csvConfig.quotationCharacter();
        final boolean trimStrings = csvConfig.trimStrings();
        return ( buffer, startIndex, endIndex ) -> {
            if ( CsvFields.hasNoValue( buffer, startIndex, endIndex, quoteChar, trimStrings ) ) {
                return null;
            }
            // When trimStrings is on, the start and end are moved inward past padding; otherwise
            // the range stays as given.
            int startIndexTrimmed = CsvFields.valueStart( buffer, startIndex, endIndex, trimStrings );
            int endIndexTrimmed = CsvFields.valueEnd( buffer, startIndexTrimmed, endIndex, trimStrings );
            // Quotes are stripped only when the value has at least two characters and starts and
            // ends with the quote character. For example, with quote '"', the field "42" at
            // indexes 0..4 becomes 1..3, so the parser sees 42. A lone quote character is left as
            // it is.
            if ( endIndexTrimmed - startIndexTrimmed >= 2
                 && buffer.get( startIndexTrimmed ) == quoteChar
                 && buffer.get( endIndexTrimmed - 1 ) == quoteChar ) {
                startIndexTrimmed++;
                endIndexTrimmed--;
            }
            return parser.parse( buffer, startIndexTrimmed, endIndexTrimmed );
        };
    }
}
