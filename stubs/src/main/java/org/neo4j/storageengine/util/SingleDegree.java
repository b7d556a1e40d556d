/*
 * Stand-in for the host kernel's degree summed into one number over everything it is given.
 */
package org.neo4j.storageengine.util;

import org.neo4j.storageengine.api.Degrees;

public class SingleDegree implements Degrees.Mutator {
    private long total;

    @Override
    public boolean add(int type, long outgoing, long incoming, long loop) {
        total += outgoing + incoming + loop;
        return true;
    }

    @Override
    public boolean isSplit() {
        return false;
    }

    public long getTotal() {
        return total;
    }
}
