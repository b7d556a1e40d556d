/*
 * Stand-in for the host import tool's CSV header extraction: reads the header line of every node
 * and relationship file group (the first line of its first file), parses each column spec
 * name:type(group){parameter} and checks that the columns fit the entity kind. The header of a
 * group applies to every file of it. Id groups are created as the headers name them. A named ID
 * column of relationships gives a property that identifies the relationship to update or delete.
 */
package org.neo4j.internal.batchimport.input.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.batchimport.api.input.ReadableGroups;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.csv.reader.Extractor;
import org.neo4j.internal.batchimport.input.Groups;
import org.neo4j.internal.batchimport.input.InputException;
import org.neo4j.io.fs.FileSystemAbstraction;

public class CsvHeaderExtractor {
    private final FileSystemAbstraction fileSystem;
    private final Map<Set<String>, List<FileGroup>> nodeFileGroups;
    private final Map<String, List<FileGroup>> relationshipFileGroups;
    private final IdType idType;
    private final boolean delimitIds;
    private final Configuration config;
    private final Charset charset;
    private final Groups groups = new Groups();
    private volatile ValidatedHeaders validatedHeaders;

    public CsvHeaderExtractor(
            FileSystemAbstraction fileSystem,
            Map<Set<String>, List<FileGroup>> nodeFileGroups,
            Map<String, List<FileGroup>> relationshipFileGroups,
            IdType idType,
            boolean delimitIds,
            Configuration config,
            Charset charset) {
        this.fileSystem = fileSystem;
        this.nodeFileGroups = nodeFileGroups;
        this.relationshipFileGroups = relationshipFileGroups;
        this.idType = idType;
        this.delimitIds = delimitIds;
        this.config = config;
        this.charset = charset;
    }

    /** Parses and checks the headers once; later calls return the same result. */
    public synchronized ValidatedHeaders extractHeadersAndValidate() throws IOException {
        if (validatedHeaders == null) {
            Map<Path, Header> headers = new HashMap<>();
            for (var fileGroups : nodeFileGroups.values()) {
                extract(fileGroups, false, headers);
            }
            for (var fileGroups : relationshipFileGroups.values()) {
                extract(fileGroups, true, headers);
            }
            validatedHeaders = new ValidatedHeaders(Map.copyOf(headers));
        }
        return validatedHeaders;
    }

    private void extract(List<FileGroup> fileGroups, boolean relationships, Map<Path, Header> headers)
            throws IOException {
        for (FileGroup fileGroup : fileGroups) {
            Path first = fileGroup.files().getFirst().path();
            String line;
            try (BufferedReader reader = CsvFiles.open(fileSystem, first, charset)) {
                line = reader.readLine();
            }
            if (line == null) {
                throw new InputException(first + ": no header line");
            }
            Header header = parse(CsvLines.split(line, config, first.toString(), 1), relationships, first);
            for (var file : fileGroup.files()) {
                headers.put(file.path(), header);
            }
        }
    }

    private Header parse(String[] specs, boolean relationships, Path file) {
        Header.Entry[] entries = new Header.Entry[specs.length];
        boolean hasStart = false;
        boolean hasEnd = false;
        for (int i = 0; i < specs.length; i++) {
            Header.Entry entry = parseEntry(specs[i] == null ? "" : specs[i].strip(), file);
            Set<Type> notAllowed = relationships ? Set.of(Type.LABEL) : Set.of(Type.START_ID, Type.END_ID, Type.TYPE);
            if (notAllowed.contains(entry.type())) {
                throw new InputException(String.format(
                        "%s: a %s header cannot have a %s column", file, relationships ? "relationship" : "node", entry.type()));
            }
            if (relationships && entry.type() == Type.ID && entry.name() == null) {
                throw new InputException(file + ": an ID column of relationships names the identifying property");
            }
            hasStart |= entry.type() == Type.START_ID;
            hasEnd |= entry.type() == Type.END_ID;
            entries[i] = entry;
        }
        if (relationships && (!hasStart || !hasEnd)) {
            throw new InputException(file + ": a relationship header needs a START_ID and an END_ID column");
        }
        return new Header(entries);
    }

    private Header.Entry parseEntry(String spec, Path file) {
        String parameter = null;
        int brace = spec.indexOf('{');
        if (brace >= 0 && spec.endsWith("}")) {
            parameter = spec.substring(brace);
            spec = spec.substring(0, brace);
        }
        String groupName = null;
        int paren = spec.indexOf('(');
        if (paren >= 0 && spec.endsWith(")")) {
            groupName = spec.substring(paren + 1, spec.length() - 1);
            spec = spec.substring(0, paren);
        }
        int colon = spec.lastIndexOf(':');
        String name = colon < 0 ? spec : spec.substring(0, colon);
        String typeName = colon < 0 ? "string" : spec.substring(colon + 1);
        name = name.isEmpty() ? null : name;
        Type type = switch (typeName.toUpperCase(Locale.ROOT)) {
            case "ID" -> Type.ID;
            case "START_ID" -> Type.START_ID;
            case "END_ID" -> Type.END_ID;
            case "LABEL" -> Type.LABEL;
            case "TYPE" -> Type.TYPE;
            case "IGNORE" -> Type.IGNORE;
            case "ACTION" -> Type.ACTION;
            default -> Type.PROPERTY;
        };
        Extractor<?> extractor = switch (type) {
            case ID, START_ID, END_ID -> Extractors.forType(idType == IdType.STRING ? "string" : "long", config.arrayDelimiter());
            case LABEL -> Extractors.stringArray(config.arrayDelimiter());
            case PROPERTY -> Extractors.forType(typeName, config.arrayDelimiter());
            default -> Extractors.forType("string", config.arrayDelimiter());
        };
        if (extractor == null) {
            throw new InputException(String.format("%s: unknown type '%s' of column '%s'", file, typeName, spec));
        }
        if (type == Type.PROPERTY && name == null) {
            throw new InputException(String.format("%s: a property column needs a name, in '%s'", file, spec));
        }
        Group group = switch (type) {
            case ID, START_ID, END_ID -> groups.getOrCreate(groupName);
            default -> null;
        };
        return new Header.Entry(name, type, group, extractor, parameter);
    }

    public boolean hasBeenValidated() {
        return validatedHeaders != null;
    }

    public IdType idType() {
        return idType;
    }

    public boolean delimitIds() {
        return delimitIds;
    }

    /** The id groups; they are all known once the headers have been extracted. */
    public ReadableGroups groups() {
        return groups;
    }

    public Configuration config() {
        return config;
    }

    /** The configuration to read samples of the input with. */
    public Configuration samplingConfig() {
        return config;
    }

    FileSystemAbstraction fileSystem() {
        return fileSystem;
    }

    Charset charset() {
        return charset;
    }

    Map<Set<String>, List<FileGroup>> nodeFileGroups() {
        return nodeFileGroups;
    }

    Map<String, List<FileGroup>> relationshipFileGroups() {
        return relationshipFileGroups;
    }
}
