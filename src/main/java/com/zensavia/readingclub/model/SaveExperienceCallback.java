package com.zensavia.readingclub.model;

/**
 * Told on the main thread when ModelExperience has saved a note.
 */
public interface SaveExperienceCallback {
	void onResult(UploadExperienceImagesInHtmlResult result);
}
