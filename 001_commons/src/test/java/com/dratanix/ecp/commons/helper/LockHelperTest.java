/*
 * Checks how LockHelper hands out shared lock objects by key.
 */
package com.dratanix.ecp.commons.helper;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LockHelperTest {

    @Test
    public void sameKeySameLockAndKeysWrapPastTheLockCount() {
        // With 8 locks, 11 and -3 land on the same lock as 3, and a long key matches the equal
        // int. The String and Object overloads agree, and two-key lookups ignore argument order.
        LockHelper locks = new LockHelper(8);
        assertSame(locks.getLock(3), locks.getLock(3));
        assertNotSame(locks.getLock(3), locks.getLock(4));
        assertSame(locks.getLock(3), locks.getLock(11));
        assertSame(locks.getLock(3), locks.getLock(-3));
        assertSame(locks.getLock(3), locks.getLock(11L));
        assertSame(locks.getLock("key"), locks.getLock((Object) "key"));
        assertSame(locks.getLock("a", "b"), locks.getLock("b", "a"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void needsAtLeastOneLock() {
        // A count of zero locks is rejected with IllegalArgumentException.
        new LockHelper(0);
    }

    @Test(expected = NullPointerException.class)
    public void refusesANullKey() {
        new LockHelper().getLock((Object) null);
    }
}
