/*
 * Declares a single operation that maps a string key to a long hash value.
 */
package com.dratanix.ecp.paas.core.locate;

public interface HashAlgorithm {
	long hash(final String k);
}
