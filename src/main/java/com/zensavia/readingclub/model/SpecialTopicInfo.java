/*
 * Turns a JSON list of special topics into SpecialTopicInfo objects with Gson, then decodes each
 * topic's four embedded JSON strings into lists of maps and arranges them into contentArray, an
 * ordered list of up to four display sections. jsonToArray is the entry point; it must fill the
 * four list fields before calling buildContentArray, which reads them and may append to
 * booklistBookArray. The columnOrder* fields give each section's 1-based slot, and sections with
 * nothing to show are removed once all slots are filled.
 */
package com.zensavia.readingclub.model;

import com.google.gson.reflect.TypeToken;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 专题信息
 */
public class SpecialTopicInfo {

	/**
	 * id
	 */
	public int pk;
	
	/**
	 * 专题名称
	 */
	public String name;
	
	/**
	 * 专题海报
	 */
	public String poster;
	
	/**
	 * 专题海报宽度
	 */
	public int posterWidth;
	
	/**
	 * 专题海报高度
	 */
	public int posterHeight;
	
	/**
	 * 内容描述
	 */
	public String content;
	
	/**
	 * 是否关注，>0时表示关注，0时表示不关注
	 */
	public int follow;
	
	/**
	 * 此专题被关注数量
	 */
	public int followCount;
	
	/**
	 * 此专题包含的话题数量
	 */
	public int topicCount;
	
	/**
	 * 展会活动图片id，若为0则表示此专题不分享展会图片
	 */
	public int showPictureActivityId;
	
	/**
	 * 展会活动图片名称
	 */
	public String showPictureActivityName;
	
	/**
	 * 书单名称
	 */
	public String booklistName;
	
	/**
	 * 书单所包含的书籍数量
	 */
	public int booklistBookCount;
	
	/**
	 * 书单所包含的书籍列表
	 */
	public String booklistBookArrayJson;
	/**
	 * Set by jsonToArray from booklistBookArrayJson; buildContentArray may append a placeholder
	 * entry to it.
	 */
	public List<Map<String, Object>> booklistBookArray;
	
	/**
	 * 书单id
	 */
	public int booklistId;
	
	/**
	 * 精选用户书单数量
	 */
	public int userBooklistCount;
	
	/**
	 * 精选用户书单数组json
	 */
	public String userBooklistArrayJson;
	/**
	 * Set by jsonToArray from userBooklistArrayJson, or an empty list when that string is empty.
	 */
	public List<Map<String, Object>> userBooklistArray;
	
	/**
	 * 阅读体验数量
	 */
	public int experienceCount;
	
	/**
	 * 阅读体验数组json
	 */
	public String experienceArrayJson;
	/**
	 * Set by jsonToArray from experienceArrayJson, or an empty list when that string is empty.
	 */
	public List<Map<String, Object>> experienceArray;
	
	/**
	 * 优秀活动展示数量
	 */
	public int showPictureCount;
	
	/**
	 * 优秀活动展示数组json
	 */
	public String showPictureArrayJson;
	/**
	 * Set by jsonToArray from showPictureArrayJson; its size does not decide whether the showcase
	 * section is kept.
	 */
	public List<Map<String, Object>> showPictureArray;
	
	/**
	 * 展会活动图片栏位（从1开始）
	 */
	public int columnOrderShowPictureActivity;
	
	/**
	 * 书单栏位（从1开始）
	 */
	public int columnOrderBooklist;
	
	/**
	 * 阅读体验栏位（从1开始）
	 */
	public int columnOrderExperience;
	
	/**
	 * 用户书单栏位（从1开始）
	 */
	public int columnOrderUserBooklist;
	
	/**
	 * 专题中需要填充的类容数组
	 */
	public List<SpecialTopicInfoContent> contentArray;
	
	/**
	 * 专题列表Json解析
	 */
	public static List<SpecialTopicInfo> jsonToArray(final String json){
		List<SpecialTopicInfo> arraySpecialTopicInfo = null;
		// A null or empty input gives an empty list instead of null.
		if(StringUtil.isNullOrEmpty(json)){
			arraySpecialTopicInfo = new ArrayList<SpecialTopicInfo>();
		}else{
			// The anonymous TypeToken subclass keeps the generic List<SpecialTopicInfo> type, so
			// Gson builds SpecialTopicInfo elements rather than maps.
			arraySpecialTopicInfo = JsonUtil.gson.fromJson(json, new TypeToken<List<SpecialTopicInfo>>(){}.getType());
			for(SpecialTopicInfo sti:arraySpecialTopicInfo){
				// A missing embedded string becomes an empty list, so the add() and size() calls
				// in buildContentArray do not hit null.
				if(StringUtil.isNullOrEmpty(sti.booklistBookArrayJson)){
					sti.booklistBookArray = new ArrayList<Map<String,Object>>();
				}else{
					sti.booklistBookArray = JsonUtil.jsonToList(sti.booklistBookArrayJson);
				}
				if(StringUtil.isNullOrEmpty(sti.experienceArrayJson)){
					sti.experienceArray = new ArrayList<Map<String,Object>>();
				}else{
					sti.experienceArray = JsonUtil.jsonToList(sti.experienceArrayJson);
				}
				if(StringUtil.isNullOrEmpty(sti.userBooklistArrayJson)){
					sti.userBooklistArray = new ArrayList<Map<String,Object>>();
				}else{
					sti.userBooklistArray = JsonUtil.jsonToList(sti.userBooklistArrayJson);
				}
				if(StringUtil.isNullOrEmpty(sti.showPictureArrayJson)){
					sti.showPictureArray = new ArrayList<Map<String,Object>>();
				}else{
					sti.showPictureArray = JsonUtil.jsonToList(sti.showPictureArrayJson);
				}
				// Must run after all four lists are assigned above.
				sti.buildContentArray();
			}
		}
		return arraySpecialTopicInfo;
	}
	
	/**
	 * 创建专题填充类容数组
	 */
	private void buildContentArray(){
		// The placeholder with pk -1 stands for the "see more" cell; it also keeps the book list
		// non-empty, so that section is never pruned while booklistId is nonzero.
		if(booklistId!=0){//书单末尾追加一个（查看更多）栏位
			Map<String, Object> bookWeRead = new HashMap<String, Object>();
			bookWeRead.put("pk", -1);
			bookWeRead.put("name", "");
			bookWeRead.put("frontCover", "");
			booklistBookArray.add(bookWeRead);
		}
		// Four default entries are needed so that set() can write any slot from 0 to 3; set() on
		// an empty list would throw.
		contentArray = new ArrayList<SpecialTopicInfoContent>();
		contentArray.add(new SpecialTopicInfoContent());
		contentArray.add(new SpecialTopicInfoContent());
		contentArray.add(new SpecialTopicInfoContent());
		contentArray.add(new SpecialTopicInfoContent());
		
		SpecialTopicInfoContent content0 = new SpecialTopicInfoContent();
		content0.type = 1;
		content0.array = booklistBookArray;
		// The four column orders are expected to be distinct values from 1 to 4, so that every
		// default slot is overwritten. For example, booklist 2, user booklist 1, experience 4 and
		// showcase 3 give [user booklist, booklist, showcase, experience].
		contentArray.set(columnOrderBooklist-1, content0);
		
		SpecialTopicInfoContent content1 = new SpecialTopicInfoContent();
		content1.type = 2;
		content1.array = userBooklistArray;
		contentArray.set(columnOrderUserBooklist-1, content1);
		
		SpecialTopicInfoContent content2 = new SpecialTopicInfoContent();
		content2.type = 3;
		content2.array = experienceArray;
		contentArray.set(columnOrderExperience-1, content2);
		
		SpecialTopicInfoContent content3 = new SpecialTopicInfoContent();
		content3.type = 4;
		content3.array = showPictureArray;
		// The type 4 section is kept or dropped by showPictureActivityId, not by the size of this
		// list.
		contentArray.set(columnOrderShowPictureActivity-1, content3);
		
		// 去掉无内容的栏位
		for(int i=3;i>=0;i--){
			// Walking from index 3 down to 0 means remove(i) only shifts entries that have already
			// been checked.
			SpecialTopicInfoContent c = contentArray.get(i);
			// Drops type 4 when showPictureActivityId is 0, and any other type when its list is
			// empty. With booklistId 0 and an empty book list, an empty user list, two experiences
			// and showPictureActivityId 5, only the experience and showcase sections remain, in
			// their slot order.
			if(c.type==4&&showPictureActivityId==0 ||
					c.type!=4&&c.array.size()==0){
				contentArray.remove(i);
			}
		}
	}
}
