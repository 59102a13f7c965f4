/*
 * Checks the Errors helpers: a JSON round trip of an exception, throwEx, and valueOf's mapping
 * from exception types to codes.
 */
package com.dratanix.ecp.commons.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

public class ErrorsTest {

    @Test
    public void jsonRoundTripKeepsEveryField() {
        // clone copies E302 with the given cause, and setErrorAction returns that same object;
        // comparing toMap output shows that every field survives toJson followed by parse.
        BaseRuntimeException ex = Errors.clone(Errors.E302, "bad sql").setErrorAction("retry");
        BaseRuntimeException back = Errors.parse(Errors.toJson(ex));
        assertEquals(Errors.toMap(ex), Errors.toMap(back));
        assertEquals("302", back.getErrorCode());
        assertEquals("bad sql", back.getErrorCause());
    }

    @Test
    public void throwExThrowsACopyAndValueOfMapsCauses() {
        try {
            Errors.throwEx(Errors.E120, new RuntimeException("refused"));
            fail();
        } catch (BaseRuntimeException ex) {
            // throwEx throws a new instance rather than the shared E120 constant, and it renders
            // the cause as @SimpleName{ message:...}.
            assertNotSame(Errors.E120, ex);
            assertEquals("120", ex.getErrorCode());
            assertEquals("@RuntimeException{ message:refused}", ex.getErrorCause());
        }
        // valueOf maps by type (NullPointerException to 700, ClassCastException to 711,
        // SQLException to 333, others here to 999), while a BaseRuntimeException comes back as the
        // same object.
        assertEquals("700", Errors.valueOf(new NullPointerException()).getErrorCode());
        assertEquals("711", Errors.valueOf(new ClassCastException()).getErrorCode());
        assertEquals("333", Errors.valueOf(new SQLException()).getErrorCode());
        assertEquals("999", Errors.valueOf(new IllegalStateException()).getErrorCode());
        assertSame(Errors.E100, Errors.valueOf(Errors.E100));
    }
}
