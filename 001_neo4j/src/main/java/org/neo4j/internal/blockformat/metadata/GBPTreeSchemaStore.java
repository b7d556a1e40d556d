/*
 * Stores schema rules (indexes and constraints) in a GB+Tree. A rule is mapped to named values by
 * the kernel's SchemaRuleMapifier, and each named value is one entry keyed by the rule id and the
 * name, so the entries of one rule are next to each other in the tree. Loading walks the entries
 * in key order, gathers each rule's values in a SchemaKeyGroup and maps them back to a rule for a
 * SchemaRuleLoader. A rule that cannot be mapped back either stops the load with
 * MalformedSchemaRuleException or is handed over as a MalformedSchemaRule.
 */
package org.neo4j.internal.blockformat.metadata;

import java.io.IOException;
import java.nio.file.OpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.common.DependencyResolver;
import org.neo4j.common.TokenNameLookup;
import org.neo4j.configuration.Config;
import org.neo4j.index.internal.gbptree.Layout;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.id.IdType;
import org.neo4j.internal.kernel.api.exceptions.schema.MalformedSchemaRuleException;
import org.neo4j.internal.schema.SchemaDescriptor;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.internal.schema.SchemaRuleMapifier;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.string.UTF8;
import org.neo4j.values.storable.Value;

/**
 * Schema store implementation that uses GBPTree.
 */
public class GBPTreeSchemaStore extends BaseGBPTreeStore<SchemaKey, SchemaValue> {
    public GBPTreeSchemaStore(
            String databaseName,
            PageCache pageCache,
            FileSystemAbstraction fs,
            StoreFile storeFile,
            Config config,
            IdGeneratorFactory idGeneratorFactory,
            IdType idType,
            int highestId,
            RecoveryCleanupWorkCollector recoveryCleanupWorkCollector,
            boolean readOnly,
            CursorContextFactory contextFactory,
            PageCacheTracer pageCacheTracer,
            ImmutableSet<OpenOption> openOptions,
            DependencyResolver databaseDependencies)
            throws IOException {
        super(
                databaseName,
                "GB+Tree SchemaStore",
                new SchemaLayout(),
                pageCache,
                fs,
                storeFile,
                config,
                idGeneratorFactory,
                idType,
                highestId,
                recoveryCleanupWorkCollector,
                readOnly,
                contextFactory,
                pageCacheTracer,
                openOptions.newWithout(PageCacheOpenOptions.MULTI_VERSIONED),
                databaseDependencies);
    }

    @Override
    protected long idOf(SchemaKey schemaKey) {
        return schemaKey.id;
    }

    /**
     * Writes the rule under its id, replacing what an earlier version of it held. The rule is kept
     * as the mapifier gives it, whatever the kernel version.
     */
    public synchronized void writeRule(SchemaRule rule, KernelVersion kernelVersion, CursorContext cursorContext)
            throws IOException {
        long id = rule.getId();
        Map<String, Value> properties = SchemaRuleMapifier.mapifySchemaRule(rule);
        List<SchemaKey> stale = new ArrayList<>();
        visitEntries(cursorContext, false, bound(id), bound(id + 1), (key, value) -> {
            if (!properties.containsKey(key.name())) {
                stale.add(key(id, key.nameBytes));
            }
            return false;
        });
        write(id, writer -> {
            stale.forEach(writer::remove);
            properties.forEach((name, value) -> writer.put(key(id, UTF8.encode(name)), SchemaValue.of(value)));
        }, cursorContext);
    }

    /**
     * @return whether a rule with this id existed.
     */
    public synchronized boolean deleteRule(long id, CursorContext cursorContext) throws IOException {
        SchemaKey from = bound(id);
        SchemaKey to = bound(id + 1);
        boolean[] found = {false};
        visitEntries(cursorContext, false, from, to, (key, value) -> {
            found[0] = true;
            return true;
        });
        if (found[0]) {
            delete(id, 1, from, to, cursorContext);
        }
        return found[0];
    }

    /**
     * Every rule in id order; with includeMalformed, a rule that cannot be read is in the list as
     * a MalformedSchemaRule instead of failing the load.
     */
    public Iterable<SchemaRule> loadRules(boolean includeMalformed, CursorContext cursorContext)
            throws MalformedSchemaRuleException {
        var rules = new RuleList();
        loadRulesWith(rules, loader -> new EntryVisitor(loader, includeMalformed), cursorContext);
        return rules.loadedRules();
    }

    /**
     * Hands every rule in id order to the loader, through the visitor the factory makes for it,
     * until the loader asks to stop.
     */
    public void loadRulesWith(
            SchemaRuleLoader loader, Function<SchemaRuleLoader, EntryVisitor> visitorFactory, CursorContext cursorContext)
            throws MalformedSchemaRuleException {
        EntryVisitor visitor = visitorFactory.apply(loader);
        visitEntries(cursorContext, true, visitor);
        visitor.finish();
    }

    private static SchemaKey bound(long id) {
        return key(id, ArrayUtils.EMPTY_BYTE_ARRAY);
    }

    private static SchemaKey key(long id, byte[] nameBytes) {
        var key = new SchemaKey(id);
        key.nameBytes = nameBytes;
        return key;
    }

    /**
     * Receives loaded rules.
     */
    public interface SchemaRuleLoader {
        /**
         * @return true to stop loading.
         */
        boolean accept(SchemaRule rule);

        Iterable<SchemaRule> loadedRules();
    }

    /**
     * Gathers the entries of each rule id and hands the rule they make to a loader; a rule that
     * cannot be read stops the walk, or with includeMalformed goes to the loader as a
     * MalformedSchemaRule.
     */
    public static class EntryVisitor implements KeyValueVisitor<SchemaKey, SchemaValue> {
        private final SchemaRuleLoader loader;
        private final boolean includeMalformed;
        private SchemaKeyGroup group;
        private boolean stopped;
        private MalformedSchemaRuleException failure;

        public EntryVisitor(SchemaRuleLoader loader, boolean includeMalformed) {
            this.loader = loader;
            this.includeMalformed = includeMalformed;
        }

        @Override
        public boolean visit(SchemaKey key, SchemaValue value) {
            if (group != null && group.id != key.id) {
                stopped = deliverGroup();
                if (stopped) {
                    return true;
                }
            }
            if (group == null) {
                group = new SchemaKeyGroup(key.id);
            }
            group.addValue(key.name(), new SchemaValue(value.data));
            return false;
        }

        /**
         * Hands over the last rule, then throws if a rule could not be read.
         */
        void finish() throws MalformedSchemaRuleException {
            if (!stopped && group != null) {
                deliverGroup();
            }
            if (failure != null) {
                throw failure;
            }
        }

        private boolean deliverGroup() {
            SchemaKeyGroup rule = group;
            group = null;
            try {
                return loader.accept(toRule(rule));
            } catch (MalformedSchemaRuleException e) {
                if (!includeMalformed) {
                    failure = e;
                    return true;
                }
                return loader.accept(new MalformedSchemaRule(rule.id, e));
            }
        }

        private static SchemaRule toRule(SchemaKeyGroup group) throws MalformedSchemaRuleException {
            Map<String, Value> map = new HashMap<>();
            for (var entry : group.values.entrySet()) {
                try {
                    map.put(entry.getKey(), entry.getValue().value());
                } catch (RuntimeException e) {
                    throw new MalformedSchemaRuleException(
                            "Value '" + entry.getKey() + "' of schema rule " + group.id + " cannot be read", e);
                }
            }
            return SchemaRuleMapifier.unmapifySchemaRule(group.id, map);
        }
    }

    /**
     * A stored rule that cannot be read, with the reason.
     */
    public record MalformedSchemaRule(long id, MalformedSchemaRuleException exception) implements SchemaRule {
        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getName() {
            return "Malformed schema rule " + id;
        }

        @Override
        public SchemaDescriptor schema() {
            throw new IllegalStateException(getName() + " has no schema", exception);
        }

        @Override
        public String userDescription(TokenNameLookup tokenNameLookup) {
            return getName() + ": " + exception.getMessage();
        }
    }

    private static final class RuleList implements SchemaRuleLoader {
        private final List<SchemaRule> rules = new ArrayList<>();

        @Override
        public boolean accept(SchemaRule rule) {
            rules.add(rule);
            return false;
        }

        @Override
        public Iterable<SchemaRule> loadedRules() {
            return rules;
        }
    }

    /**
     * Keys are the rule id as 8 bytes followed by the name's UTF-8 bytes, ordered by id and then by
     * name bytes; values are the encoded value bytes.
     */
    private static final class SchemaLayout extends Layout.Adapter<SchemaKey, SchemaValue> {
        SchemaLayout() {
            super(false, Layout.namedIdentifier("sche", Long.BYTES), 0, 1);
        }

        @Override
        public SchemaKey newKey() {
            return bound(0);
        }

        @Override
        public SchemaKey copyKey(SchemaKey key, SchemaKey into) {
            into.id = key.id;
            into.nameBytes = key.nameBytes;
            return into;
        }

        @Override
        public SchemaValue newValue() {
            return new SchemaValue();
        }

        @Override
        public int keySize(SchemaKey key) {
            return Long.BYTES + key.nameBytes.length;
        }

        @Override
        public int valueSize(SchemaValue value) {
            return value.data.length;
        }

        @Override
        public void writeKey(PageCursor cursor, SchemaKey key) {
            cursor.putLong(key.id);
            cursor.putBytes(key.nameBytes);
        }

        @Override
        public void writeValue(PageCursor cursor, SchemaValue value) {
            cursor.putBytes(value.data);
        }

        @Override
        public void readKey(PageCursor cursor, SchemaKey into, int keySize) {
            if (keySize < Long.BYTES) {
                cursor.setCursorException("Unexpected schema key size " + keySize);
                return;
            }
            into.id = cursor.getLong();
            into.nameBytes = new byte[keySize - Long.BYTES];
            cursor.getBytes(into.nameBytes);
        }

        @Override
        public void readValue(PageCursor cursor, SchemaValue into, int valueSize) {
            into.data = new byte[valueSize];
            cursor.getBytes(into.data);
        }

        @Override
        public void initializeAsLowest(SchemaKey key) {
            copyKey(bound(Long.MIN_VALUE), key);
        }

        @Override
        public void initializeAsHighest(SchemaKey key) {
            copyKey(bound(Long.MAX_VALUE), key);
        }

        @Override
        public int compare(SchemaKey o1, SchemaKey o2) {
            int c = Long.compare(o1.id, o2.id);
            return c != 0 ? c : Arrays.compareUnsigned(o1.nameBytes, o2.nameBytes);
        }
    }
}
