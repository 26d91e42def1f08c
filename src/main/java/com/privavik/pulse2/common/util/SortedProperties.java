/*
 * Load a file, then iterate: keys() and entrySet() each build a key-sorted copy on every call, so
 * the code that walks either one meets the keys in order. load(File) closes the file even when
 * load fails.
 */
package com.privavik.pulse2.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Properties that are stored with their keys in sorted order.
 */
public class SortedProperties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	public SortedProperties() {
	}

	public void load(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(new TreeSet<Object>(super.keySet()));
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
		for (Map.Entry<Object, Object> entry : super.entrySet())
			sorted.put(entry.getKey(), entry.getValue());
		// The set belongs to a fresh TreeMap copy, so removing from it or setting an entry's value
		// leaves these properties unchanged.
		return Collections.synchronizedMap(sorted).entrySet();
	}
}
