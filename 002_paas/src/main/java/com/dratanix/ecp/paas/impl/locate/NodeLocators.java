/*
 * Builds locators that map a string key to one Node from a map keyed by long ids. All three
 * locators share AbstractNodeLocator, which holds the hash function and the node map. The range
 * and consistent-hash locators also derive a sorted index in setNodes, so that index is rebuilt
 * whenever the nodes are replaced.
 */
package com.dratanix.ecp.paas.impl.locate;

import com.dratanix.ecp.commons.utils.HashUtil;
import com.dratanix.ecp.paas.core.locate.HashAlgorithm;
import com.dratanix.ecp.paas.core.locate.Node;
import com.dratanix.ecp.paas.core.locate.NodeLocator;

import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * 节点定位器: 取模(mod)、数值区间(rang)、一致性哈希(consistent-hash)
 */
public final class NodeLocators {

	/** 一致性哈希环上每个节点的虚拟点数 */
	private static final int KETAMA_POINTS = 160;

	/** ketama哈希: MD5前4字节 */
	public static final HashAlgorithm KETAMA_HASH = new HashAlgorithm() {
		@Override
		public long hash(String k) {
			return HashUtil.toKemata32Hash(k);
		}
	};

	/** 数值哈希: key为数字时取其数值, 否则取ketama哈希 */
	public static final HashAlgorithm NUMBER_HASH = new HashAlgorithm() {
		@Override
		public long hash(String k) {
			try {
				// Surrounding spaces are trimmed, so " 42 " hashes to 42. A non-numeric key such
				// as "abc" falls back to the ketama hash.
				return Long.parseLong(k.trim());
			} catch (NumberFormatException ex) {
				return KETAMA_HASH.hash(k);
			}
		}
	};

	/**
	 * 取模: key的数值对节点数取模, 选编号为该值的节点
	 */
	public static NodeLocator newModLocator(Map<Long, Node> nodes) {
		return new AbstractNodeLocator(NUMBER_HASH, nodes) {
			@Override
			public Node locate(String key) {
				long h = getHashAlgorithm().hash(key);
				// Node ids are looked up by remainder, so they must run from 0 to size-1. With 3
				// nodes, key "7" picks node 1, and "-7" also picks node 1 because -7 % 3 is -1.
				return getNodes().get(Math.abs(h % getNodes().size()));
			}
		};
	}

	/**
	 * 数值区间: 节点编号为区间起点, 选编号不大于key数值的最大节点
	 */
	public static NodeLocator newNumberRangeLocator(Map<Long, Node> nodes) {
		return new AbstractNodeLocator(NUMBER_HASH, nodes) {
			// This field and ring have no initializer because the base constructor fills them
			// through setNodes. An initializer would run afterwards and reset the field.
			private TreeMap<Long, Node> starts;

			@Override
			public void setNodes(Map<Long, Node> nodes) {
				this.starts = new TreeMap<Long, Node>(nodes);
				super.setNodes(nodes);
			}

			@Override
			public Node locate(String key) {
				Entry<Long, Node> e = starts.floorEntry(getHashAlgorithm().hash(key));
				// A key below the smallest start, such as 5 with starts 10 and 100, finds no node
				// and returns null. A key of 150 picks the node starting at 100.
				return e == null ? null : e.getValue();
			}
		};
	}

	/**
	 * 一致性哈希: 每个节点在ketama环上有多个点, key的哈希落到顺时针的下一个点
	 */
	public static NodeLocator newConsistentHashLocator(Map<Long, Node> nodes) {
		return new AbstractNodeLocator(KETAMA_HASH, nodes) {
			private TreeMap<Long, Node> ring;

			@Override
			public void setNodes(Map<Long, Node> nodes) {
				TreeMap<Long, Node> r = new TreeMap<Long, Node>();
				for (Entry<Long, Node> e : nodes.entrySet()) {
					for (int i = 0; i < KETAMA_POINTS; i++) {
						// Points are hashes of id-index strings from "1-0" to "1-159". A point
						// that collides overwrites the node stored there earlier.
						r.put(getHashAlgorithm().hash(e.getKey() + "-" + i), e.getValue());
					}
				}
				this.ring = r;
				super.setNodes(nodes);
			}

			@Override
			public Node locate(String key) {
				Entry<Long, Node> e = ring.ceilingEntry(getHashAlgorithm().hash(key));
				// A hash past the last point wraps to the first point, which closes the ring.
				return e == null ? ring.firstEntry().getValue() : e.getValue();
			}
		};
	}

	private abstract static class AbstractNodeLocator implements NodeLocator {

		private HashAlgorithm hashAlgorithm;

		private Map<Long, Node> nodes;

		AbstractNodeLocator(HashAlgorithm hashAlgorithm, Map<Long, Node> nodes) {
			this.hashAlgorithm = hashAlgorithm;
			setNodes(nodes);
		}

		@Override
		public HashAlgorithm getHashAlgorithm() {
			return hashAlgorithm;
		}

		@Override
		public void setHashAlgorithm(HashAlgorithm hashAlgorithm) {
			this.hashAlgorithm = hashAlgorithm;
		}

		@Override
		public Map<Long, Node> getNodes() {
			return nodes;
		}

		@Override
		public void setNodes(Map<Long, Node> nodes) {
			this.nodes = nodes;
		}
	}

	private NodeLocators() {
	}
}
