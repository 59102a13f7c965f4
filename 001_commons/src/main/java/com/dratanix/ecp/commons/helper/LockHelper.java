/*
 * Provides lock striping: a fixed array of plain monitor objects to use with synchronized, where
 * each key maps to one slot. The same key always gets the same object, and different keys may
 * share one.
 */
package com.dratanix.ecp.commons.helper;

public class LockHelper {
	private Object[] locks = null;
	
	public LockHelper() {
		this(128);	//默认开辟锁数量
	}
	
	public LockHelper(int concurrency) {
		if(concurrency < 1)
			throw new IllegalArgumentException("concurrency must bigger than 0");
		
		this.locks = new Object[concurrency];
		for(int i = 0; i < concurrency; i++) {
			this.locks[i] = new Object();
		}
	}
	
	public Object getLock(int i) {
		//根据hashCode, 精确匹配
		if(i >= 0 && i < this.locks.length) {
			return locks[i];
		}
		//原始hashCode变换范围
		int index = Math.abs(i % this.locks.length);
		return this.locks[index];
	}
	
	public Object getLock(Integer k) {
		if(k == null) {
			throw new NullPointerException("lock key is null");
		}
		return this.getLock(k.intValue());
	}
	
	public Object getLock(long l) {
		// The cast keeps only the low 32 bits, so 2^32 + 7 maps to the same lock as 7.
		return this.getLock((int)l);
	}
	
	public Object getLock(Long k) {
		if(k == null) {
			throw new NullPointerException("lock key is null");
		}
		return this.getLock(k.intValue());
	}
	
	public Object getLock(Object k) {
		if(k == null) {
			throw new NullPointerException("lock key is null");
		}
		return this.getLock(k.hashCode());
	}
	
	public Object getLock(Object... keys) {
		if(keys == null) {
			throw new NullPointerException("lock key is null");
		}
		// Null elements are skipped, and the sum may overflow. Math.abs leaves Integer.MIN_VALUE
		// negative, but getLock(int) still takes the absolute value of the remainder.
		int h = 0;
		for(int i = 0; i < keys.length; i++) {
			if(keys[i] != null) {
				h += keys[i].hashCode();
			}
		}
		h = Math.abs(h);	//避免过大的数出现负数
		return this.getLock(h);
	}
	
}
