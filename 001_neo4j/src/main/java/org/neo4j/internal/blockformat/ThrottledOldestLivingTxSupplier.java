/*
 * Caches a value from a caller-supplied LongSupplier and refreshes it at most once per limit
 * milliseconds. get checks lazily without locking, and access re-checks under the lock so only one
 * thread calls the supplier per period.
 */
package org.neo4j.internal.blockformat;

import java.time.Clock;
import java.util.function.LongSupplier;

class ThrottledOldestLivingTxSupplier
{

    private final Clock clock;
    private final long limit;
    /**
     * Long.MIN_VALUE marks that no refresh has happened yet, so the first get always calls the
     * supplier.
     */
    private volatile long lastAccess;
    private volatile long value;

    ThrottledOldestLivingTxSupplier( Clock clock, long limitInMilliseconds, long initial )
    {
        this.clock = clock;
        this.limit = limitInMilliseconds;
        this.lastAccess = Long.MIN_VALUE;
        this.value = initial;
    }

    private boolean isDue( long currentAccess )
    {
        return lastAccess == Long.MIN_VALUE || currentAccess - lastAccess > limit;
    }

    private synchronized void access( LongSupplier oldestLivingTxSupplier, long curr )
    {
        // Re-checked under the lock because several threads may pass the unlocked check in get at
        // the same time.
        if ( !isDue( curr ) )
        {
            // Another thread renewed the oldest living value while we were waiting for the lock
            return;
        }

        // The limit has passed, renew the value
        lastAccess = clock.millis();
        // The refresh time is taken from the clock again here, not from the caller's earlier
        // reading.
        long fresh = oldestLivingTxSupplier.getAsLong();

        // Long.MAX_VALUE means no oldest living value was reported; use the access time instead
        if ( fresh == Long.MAX_VALUE )
        {
            fresh = lastAccess;
        }
        value = fresh;
    }

    long get( LongSupplier oldestLivingTxSupplier )
    {
        final long currentAccess = clock.millis();
        if ( isDue( currentAccess ) )
        {
            access( oldestLivingTxSupplier, currentAccess );
        }
        // A stale value may be returned while another thread holds the lock to refresh it.
        return value;
    }
}
