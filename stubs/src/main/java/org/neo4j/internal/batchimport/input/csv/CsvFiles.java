/*
 * Stand-in for the host import tool's opening of CSV files: a reader in the given charset that
 * inflates GZIP files and the first entry of ZIP files, and skips a UTF-8 byte order mark.
 */
package org.neo4j.internal.batchimport.input.csv;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.neo4j.csv.reader.Magic;
import org.neo4j.io.fs.FileSystemAbstraction;

final class CsvFiles {
    private CsvFiles() {}

    static BufferedReader open(FileSystemAbstraction fs, Path path, Charset charset) throws IOException {
        InputStream in = new BufferedInputStream(fs.openAsInputStream(path));
        try {
            Magic magic = magic(in);
            if (magic == Magic.GZIP) {
                in = new BufferedInputStream(new GZIPInputStream(in));
            } else if (magic == Magic.ZIP) {
                ZipInputStream zip = new ZipInputStream(in);
                if (zip.getNextEntry() == null) {
                    throw new IOException(path + ": empty zip file");
                }
                in = new BufferedInputStream(zip);
            }
            if (magic(in) == Magic.BOM_UTF8) {
                in.skipNBytes(Magic.BOM_UTF8.length());
            }
            return new BufferedReader(new InputStreamReader(in, charset), 1 << 16);
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    private static Magic magic(InputStream in) throws IOException {
        in.mark(Magic.longest());
        byte[] first = in.readNBytes(Magic.longest());
        in.reset();
        return Magic.of(first);
    }
}
