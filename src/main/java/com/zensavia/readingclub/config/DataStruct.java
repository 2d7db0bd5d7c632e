/*
 * String and int constants shared across the app. They cover JSON field names used in web
 * responses, a session cookie name, user-info keys, platform and data-type codes, and
 * shared-preference keys. Everything is static and final, so the values are compile-time constants
 * used by name wherever they are read.
 */
package com.zensavia.readingclub.config;

/**
 * 
 * 数据结构定义
 * 
 * 
 */
public class DataStruct {

	public static final String NEARBY_DISTINCE_KEY = "nearbyDistinceKey";
	
	/**
	 * These are three distinct integer codes, 1 to 3, one per platform. Code that switches on them
	 * depends on the values staying unique.
	 */
	public static final int QQ = 1;
	public static final int SINA = 2;
	public static final int WECHAT = 3;

	/**
     * web返回结果异常码定义
     */
	public static final String ERROR_NO = "errno";
	/**
	 * These strings must match the server's response fields exactly, since any mismatch makes
	 * lookups by these keys fail wherever they are used.
	 */
	public static final String JSON_OK = "1001";
	public static final String JSON_ERROR = "error";
	public static final String JSON_RESULT = "M";
	public static final String JSON_DATA = "J";
	public static final String JSON_TOTAL = "total";

    /**
     * PHPSESSID is the standard name of PHP's session cookie.
     */
    public static final String PHPSESSID = "PHPSESSID";
	
	// 用户基本信息
	public static final class USER {
		/**
		 * These are the keys under which basic user fields are stored and read.
		 */
		public static final String USERID = "userId";
		public static final String NAME = "name";
		public static final String ACCOUNT = "account";
		public static final String HEAD_URL = "head_url";
		public static final String NOCHILD = "noChild";
	}


	/**
	 * These are three distinct codes for how a payload is encoded: plain, Base64 or gzip.
	 */
	public static final int DATA_TYPE_NORMAL = 1;
	public static final int DATA_TYPE_BASE64 = 2;
	public static final int DATA_TYPE_GZIP = 3;


	public static interface SP {
        /**
         * These are preference keys, and each must stay unique, because two settings sharing a key
         * would overwrite each other.
         */
        public static final String SP_WEBTEXTSIZE = "sp_webttextsize";
        public static final String SP_LONGITUDE = "sp_longitude";
        public static final String SP_LATITUDE = "sp_latitude";
        public static final String SP_APP_ERROR = "sp_app_error";
        public static final String SP_PRE_TALK_NUM = "sp_pre_talk_num";
        public static final String SP_PRE_BADGE_NUM = "sp_pre_badge_num";
        public static final String SP_PRE_WHO_READ = "sp_pre_who_read";
        public static final String SP_DAYREADTIPS_ON = "sp_dayread_tipson";
        public static final String SP_DAYREADTIPS_ON_NEW = "sp_dayread_tipson_new";
        public static final String SP_DAYREADTIPS_TIME = "sp_dayread_tipstime";
        /**
         * Unlike its neighbours, this is a default value and not a key: a reminder time written as
         * hours and minutes.
         */
        public static final String SP_DAYREADTIPS_DEF = "21:00";
        public static final String SP_ADD_LEARNING_EXPERIENCE = "sp_add_learning_experience";
        public static final String SP_PRE_READING_COMMENT = "sp_pre_reading_comment";
        public static final String SP_PRE_READING_RECORD = "sp_pre_reading_record";
        public static final String SP_LEARNING_GROUP = "learninggroup";
        public static final String SP_SELECTED_GRADE_BASE = "sp_selected_grade_base";
        public static final String SP_SAVE_ARTICLE_DRAFT = "sp_save_article_draft";
        public static final String SP_SAVE_BOOKCOMMENTDRAFT = "sp_save_bookcommentdraft";
        public static final String SP_LAST_ADD_MY_BOOKS = "sp_last_add_my_books";
    }
}
