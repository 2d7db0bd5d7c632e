package com.zensavia.readingclub.model;

/**
 * A named entry of a book's author list, sent to the server as JSON in authorJson.
 */
public class IdName {
	public String name;
}
