package com.zensavia.readingclub.model;

/**
 * The outcome of saving a note: whether every local picture of its HTML was uploaded and the note
 * stored, and the HTML with the pictures pointing at the server.
 */
public class UploadExperienceImagesInHtmlResult {
	public boolean success;
	public String html;
}
