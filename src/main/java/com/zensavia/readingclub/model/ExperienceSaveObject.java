package com.zensavia.readingclub.model;

/**
 * A note (日志) on its way to the server: what the editor hands to ModelExperience, and what is
 * kept when the upload fails so that it can be edited again.
 */
public class ExperienceSaveObject {

	/** 0 for a note the server has not seen yet. */
	private int pk;
	private String title;
	/** HTML. */
	private String content;
	/** 0 original, 1 reprinted. */
	private int reprintedFlag;
	private int disagreePublishInWxgzh;
	/** The server's updateTime of the copy the editor started from. */
	private String updateTime;
	/** 1 a new note, 2 a draft already on the server, 3 a published note. */
	private int status = 1;
	private int specialTopicId;
	/** Ids of the personal columns to add the note to, joined by ",". */
	private String personalColumnIds;

	public int getPk() {
		return pk;
	}

	public void setPk(int pk) {
		this.pk = pk;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getReprintedFlag() {
		return reprintedFlag;
	}

	public void setReprintedFlag(int reprintedFlag) {
		this.reprintedFlag = reprintedFlag;
	}

	public int getDisagreePublishInWxgzh() {
		return disagreePublishInWxgzh;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSpecialTopicId() {
		return specialTopicId;
	}

	public void setSpecialTopicId(int specialTopicId) {
		this.specialTopicId = specialTopicId;
	}

	public String getPersonalColumnIds() {
		return personalColumnIds;
	}

	public void setPersonalColumnIds(String personalColumnIds) {
		this.personalColumnIds = personalColumnIds;
	}
}
