/*
 * One display section of a special topic: a type code and the items shown for it.
 */
package com.zensavia.readingclub.model;

import java.util.List;
import java.util.Map;

public class SpecialTopicInfoContent {

	/**
	 * 类容类型，1-书单，2-用户书单，3-阅读体验，4-活动展示
	 */
	public int type;
	
	/**
	 * 类容数组，依据type来装载不同类容
	 */
	public List<Map<String, Object>> array;
}
