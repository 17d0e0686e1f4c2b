/*
 * Maps keys to values while remembering key insertion order, using a Vector of keys kept beside a
 * Hashtable of values. Every method is synchronized on the instance, and keys and values must be
 * non-null, as Hashtable requires.
 */
package com.pelvavik.ibackup;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OrderedHashtable<K, V> {

	private Vector<K> orderedKeys;
	private Hashtable<K, V> hashTable;

	public OrderedHashtable() {
		super();
		this.orderedKeys = new Vector<K>();
		this.hashTable = new Hashtable<K, V>();
	}

	public OrderedHashtable(int initialCapacity) {
		super();
		this.orderedKeys = new Vector<K>(initialCapacity);
		this.hashTable = new Hashtable<K, V>(initialCapacity);
	}

	/**
	 * A key already present keeps its position, so putting a, b, then a again leaves the order a,
	 * b. Returns the previous value or null; the key lookup is a linear scan.
	 */
	public synchronized Object put(K key, V value) {
		int i = this.orderedKeys.indexOf(key);
		if (i == -1) {
			this.orderedKeys.addElement(key);
		} else {
			this.orderedKeys.setElementAt(key, i);
		}
		return this.hashTable.put(key, value);
	}

	public synchronized Object get(K key) {
		return this.hashTable.get(key);
	}

	public synchronized Enumeration<K> keys() {
		return this.orderedKeys.elements();
	}

	/**
	 * Returns a snapshot of the values in key order, built by index; the enumeration from keys()
	 * runs over the live Vector instead.
	 */
	public synchronized Enumeration<V> elements() {
		int s = this.hashTable.size();
		Vector<V> elements = new Vector<V>(s);
		for (int i = 0; i < s; i++) {
			elements.addElement(this.elementAt(i));
		}
		return elements.elements();
	}
	
	public synchronized V elementAt(int index) throws ArrayIndexOutOfBoundsException {
		Object key = this.orderedKeys.elementAt(index);
		return this.hashTable.get(key);
	}

	public synchronized K keyAt(int index) throws ArrayIndexOutOfBoundsException {
		return this.orderedKeys.elementAt(index);
	}

	public synchronized int getIndex(Object key) {
		return this.orderedKeys.indexOf(key);
	}

	public synchronized void remove(Object key) {
		this.orderedKeys.removeElement(key);
		this.hashTable.remove(key);
	}

	/**
	 * The index follows insertion order, as in keyAt and elementAt.
	 */
	public synchronized void removeElementAt(int i) {
		Object key = this.orderedKeys.elementAt(i);
		this.orderedKeys.removeElementAt(i);
		this.hashTable.remove(key);
	}

	public synchronized void clear() {
		this.orderedKeys.removeAllElements();
		this.hashTable.clear();
	}

	public synchronized int size() {
		return this.orderedKeys.size();
	}

	public synchronized void ensureCapacity(int capacity) {
		this.orderedKeys.ensureCapacity(capacity);
	}

}
