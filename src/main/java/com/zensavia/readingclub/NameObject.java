package com.zensavia.readingclub;

import java.io.Serializable;

/**
 * A chosen item handed between screens in an intent: its id (for a picture, the file path) and
 * its name.
 */
public class NameObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;

	public NameObject(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}
}
