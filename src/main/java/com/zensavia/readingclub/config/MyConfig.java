/*
 * Holds the app's fixed settings as static constants. These are the server hosts, a port suffix
 * and the full address of every remote endpoint, plus a few outside search addresses, a storage
 * directory, a page size and a run of activity request codes. Nearly every endpoint is SERVER +
 * PORT + a service path. Because each part is a constant, the whole address is fixed at compile
 * time and copied into every class that reads it, so a changed value reaches a caller only after
 * that caller is rebuilt. Declaration order matters in two places: SERVER_PORT must come before
 * everything built from it, and the request codes take ascending numbers from CODE in the order
 * written. Only DIR, CODE and the request codes get their values when the class is first
 * initialized.
 */
package com.zensavia.readingclub.config;

import android.os.Environment;

import java.io.File;

/**
 * Every member is static and there are no methods, so callers read values as MyConfig.NAME. The
 * String, int and boolean fields with constant initializers are compile-time constants, which
 * javac copies into each referencing class instead of reading them from here at run time.
 */
public class MyConfig {
    /**
     * Constant expression, so a guard such as if (MyConfig.DEBUG) in another class is compiled
     * with false inlined, and its body can be dropped as unreachable. Flipping the value affects
     * only classes that are recompiled afterwards.
     */
    public final static boolean DEBUG = false;

    /**
     * A bare host with no port suffix. No constant in this class is built from it: SERVER_PORT and
     * every endpoint below derive from SERVER, so this value reaches no endpoint unless
     * SERVER_PORT's makeup changes.
     */
    public final static String SERVER_TEST = "http://203.0.113.10";
    /**
     * Scheme included, no trailing slash, because PORT is appended directly and each endpoint path
     * then supplies its own leading slash. It feeds SERVER_PORT and through it almost every
     * endpoint. ANDROID_UPDATE_URL and the outside search addresses do not pass through it.
     */
    public final static String SERVER = "http://www.bookserver.example";

    // 媒体服务器
    public final static String MEDIA_SERVER = "http://www.bookserver.example";

    /**
     * Ends with a slash, unlike SERVER_PORT, and has no port suffix. Text appended to it should
     * not start with a slash, or the result gets a double slash. It is a separate literal, so
     * editing SERVER or MEDIA_SERVER leaves it unchanged.
     */
    public final static String MEDIA_SERVER_PORT = "http://media.bookserver.example/";

    /**
     * Carries its own leading colon, so SERVER + PORT needs no separator and gives the host
     * followed by :83. Changing it moves every endpoint built on SERVER_PORT at once, but not
     * ANDROID_UPDATE_URL, whose port is written into its own literal.
     */
    public final static String PORT = ":83";
    /**
     * Must be declared after SERVER and PORT and before every endpoint, because a static
     * initializer that names a later field by simple name does not compile. Both parts are
     * constants, so the sum is one too, and that keeps every endpoint built from it constant.
     * Example: adding /UserService.svc/Login gives SERVER, then :83, then that path, with no
     * separator inserted by the code.
     */
    public final static String SERVER_PORT = SERVER + PORT;

    /**
     * Last path segment of DIR, which is declared far below. Being a constant, it already holds
     * its value when DIR is computed during class initialization.
     */
    public final static String APP_NAME = "readingclub";
    /**
     * 设备type
     */
    public final static String DEVICE_TYPE = "android";

    /**
     * 字符编码
     */
    public final static String CHARSET_UTF8 = "UTF-8";

    // 用户登录
    public final static String USER_AUTH_URL = SERVER_PORT
            + "/UserService.svc/Login";

    // 用户注册
    public final static String REGISTER_URL = SERVER_PORT
            + "/UserService.svc/registerUser2";

    // 第三方登录
    public final static String USER_THREADLOGIN_URL = SERVER_PORT
            + "/UserService.svc/ThirdLogin";


    /**
     * 个人设置：查找所有儿童
     */
    public final static String QUERY_MYCHILDLIST_URL = SERVER_PORT
            + "/ChildInfo.svc/getAllChild";

    /**
     * 个人设置：添加儿童
     */
    public final static String ADD_CHILD_URL = SERVER_PORT
            + "/ChildInfo.svc/add";

    /**
     * 个人设置：修改儿童信息
     */
    public final static String UPDATE_MYCHILD_URL = SERVER_PORT
            + "/ChildInfo.svc/modify";

    /**
     * 个人设置：删除儿童
     */
    public final static String UPDATE_DELMYCHILD_URL = SERVER_PORT
            + "/ChildInfo.svc/delete";

    // 检查是否有孩子:
    public final static String NO_CHILD_URL = SERVER_PORT
            + "/ChildInfo.svc/noChild";

    // 获取最小年龄的孩子信息:
    public final static String GET_MIN_AGE_CHILD_AGES_ID_URL = SERVER_PORT
            + "/ChildInfo.svc/getMinAgeChildAgesId";

    /**
     * Follows the same shape as the other ChildInfo.svc constants: SERVER_PORT, a slash, the
     * service segment, then the method name. A new sibling needs the same leading slash or the
     * host and path run together.
     */
    public final static String CAN_DELETE_URL = SERVER_PORT
            + "/ChildInfo.svc/canDelete";

    /**
     * 根据ISBN添加图书
     */
    public final static String ADD_BOOKOPTS_URL = SERVER_PORT
            + "/Reading.svc/addMyBook";

    // 新的添加图书接口:
    public final static String ADD_BOOKOPTSV2_URL = SERVER_PORT
            + "/Reading.svc/addMyBookV2";

    /**
     * Sits under Reading.svc, the segment most endpoints here share. The service segment is part
     * of each constant, so a route moved to another service needs its own constant edited;
     * changing SERVER_PORT would not do it.
     */
    public final static String ADD_BOOKREPORTERROR_URL = SERVER_PORT
            + "/Reading.svc/reportBookError";

    /**
     * 历史搜索接口
     */
    public final static String GET_SEARCHHISTORY_URL = SERVER_PORT
            + "/Reading.svc/getSearchHistory";

    /**
     * 历史搜索接口
     */
    public final static String CLEAR_SEARCHHISTORY_URL = SERVER_PORT
            + "/Reading.svc/clearSearchHistory";

    /**
     * WHETHER_MARKREAD_URL near the end uses a different path, whetherMarkRead. The two strings
     * are independent, so editing one never changes the other.
     */
    public final static String MARK_READ_URL = SERVER_PORT
            + "/Reading.svc/markRead";

    /**
     * GET_FINISH_READ_COUNT_URL further down points at getFinishReadCount. Neither constant is
     * built from the other.
     */
    public final static String FINISH_READ_URL = SERVER_PORT
            + "/Reading.svc/finishRead";

    /**
     * 删除图书
     */
    public final static String DEL_BOOKOPTS_URL = SERVER_PORT
            + "/Reading.svc/deleteMyBook";

    /**
     * 获取书籍信息
     */
    public final static String QUERY_BOOKINFO_URL = SERVER_PORT
            + "/Reading.svc/getServerBookInfo13";

    /**
     * One of several separate add routes: addMyBook, addMyBookV2, batchAddMyBook, addBookRoomBook
     * and this manuallyAddMyBook each have their own constant. The route a call reaches is decided
     * by which constant it names.
     */
    public final static String MANUALLY_ADDMYBOOK_URL = SERVER_PORT
            + "/Reading.svc/manuallyAddMyBook";

    /**
     * The path is queryHotBookNew2. QUERY_HOT_BOOK_V2_URL further down targets queryHotBookV2, so
     * the two reach different routes despite similar names.
     */
    public final static String QUERY_HOT_BOOKS_URL = SERVER_PORT
            + "/Reading.svc/queryHotBookNew2";

    /**
     * 根据人群查询评论：
     */
    public final static String QUERY_BOOK_COMMENT_BY_TAG_URL = SERVER_PORT
            + "/Reading.svc/queryBookCommentByTag";

    /**
     * 用户信息接口
     */
    public final static String GET_USER_HOME_INFO_URL = SERVER_PORT
            + "/Reading.svc/getUserHomeInfo";

    /**
     * 推荐图书接口
     */
    public final static String RECOMMEND_BOOK_BY_AGE = SERVER_PORT
            + "/Reading.svc/recommendBookByAge";

    /**
     * 获取评论标签接口
     */
    public final static String GET_USER_BOOK_COMMENT_TAG_URL = SERVER_PORT
            + "/Reading.svc/getUserBookCommentTag";

    /**
     * 获取简版的评论标签接口
     */
    public final static String GET_BOOK_COMMENT_TAG_URL = SERVER_PORT
            + "/Reading.svc/getBookCommentTag";


    /**
     * A complete path with no query string. Compare APPWITHCLUBFRIENDPOINT_QUERY_URL, whose value
     * ends in an open parameter for the caller to fill.
     */
    public final static String GET_AGES_INFO_BY_BOOK_COMMENT_TAG_URL = SERVER_PORT
            + "/Reading.svc/getAgesInfoByBookCommentTag";

    /**
     * The name says CLASS but the path is recommendBookByTag. This constant is the only link
     * between that name and that route.
     */
    public final static String RECOMMEND_BOOK_BY_CLASS = SERVER_PORT
            + "/Reading.svc/recommendBookByTag";

    /**
     * The long method name is kept verbatim, capitals included, because the whole string is used
     * exactly as concatenated here.
     */
    public final static String GET_BOOKS_ONTHESHELVES_URL = SERVER_PORT
            + "/Reading.svc/getBooksOnTheShelvesExcludeNotBorrow";

    // 绑定电话号码
    public final static String SET_PHONENUMBER_URL = SERVER_PORT
            + "/UserService.svc/setPhoneNumber";

    // 绑定电话号码和密码
    public final static String SET_PHONENUMBER_ANDPASSWORD_URL = SERVER_PORT
            + "/UserService.svc/setPhoneNumberAndPassword";

    /**
     * Under UserService.svc with the phone-binding constants above. That service's paths mix
     * capitalised methods such as Login and ResetPassword with lower-case ones such as this, and
     * each case is kept exactly as written.
     */
    public final static String EXISTS_PHONENUMBER_URL = SERVER_PORT
            + "/UserService.svc/existsPhoneNumber";

    // 上传头像
    public final static String SET_PICTURE_URL = SERVER_PORT
            + "/UserService.svc/setPicture";

    /**
     * SET_PICTURE_URL above and this constant share UserService.svc and differ only in method
     * name. Neither ends with a slash.
     */
    public final static String SET_SPACEPICTURE_URL = SERVER_PORT
            + "/UserService.svc/setSpacePicture";

    /**
     * It sits among user-profile constants, but its path is under Reading.svc rather than
     * UserService.svc, as is SET_SELFINTRODUCTION_URL below. The segment in the string decides the
     * service, not where the line sits in this file.
     */
    public final static String SET_USER_BOOKTAGS_URL = SERVER_PORT
            + "/Reading.svc/setUserBookTag";

    public final static String SET_SELFINTRODUCTION_URL = SERVER_PORT
            + "/Reading.svc/setSelfIntroduction";

    // 判断是否是我的藏书
    public final static String IS_MYBOOK_URL = SERVER_PORT
            + "/Reading.svc/isMyBook";

    // 判断是否是有这个ISBN
    public final static String EXISTS_ISBN_URL = SERVER_PORT
            + "/Reading.svc/existsIsbn";

    // 查找推荐关注
    public final static String RECOMMEND_FOLLOW_URL = SERVER_PORT
            + "/Reading.svc/recommendFollow2";

    // 查找推荐用户
    public final static String RECOMMEND_USER_URL = SERVER_PORT
            + "/Reading.svc/recommendUser";

    // 查找推荐图书
    public final static String USER_RECOMMEND_BOOKURL = SERVER_PORT
            + "/Reading.svc/userRecommendBook";

    // 发送验证码
    public final static String GENE_VERIFY_CODE_URL = SERVER_PORT
            + "/UserService.svc/GeneVerifyCode";

    // 关注查找动态
    public final static String QUERY_FOLLOWFEED_VERSIONTWO_URL = SERVER_PORT
            + "/Reading.svc/queryFollowFeedVersionTwo7";

    // 推荐查找动态
    public final static String QUERY_RECOMMENDED_FEED_URL = SERVER_PORT
            + "/Reading.svc/queryRecommendedFeed2";

    // 附近查找动态
    public final static String QUERY_NEARBY_FEED_URL = SERVER_PORT
            + "/Reading.svc/queryNearbyFeed3";

    // 查找最新评论
    public final static String QUERY_LATESTCOMMENT_URL = SERVER_PORT
            + "/Reading.svc/queryLatestComment";

    // 搜索书籍
    public final static String QUERY_BOOKS_URL = SERVER_PORT
            + "/Reading.svc/searchBookNew";

    // 发表评论
    public final static String ADD_BOOKRECOMMENT_URL = SERVER_PORT
            + "/Reading.svc/postComment";

    // 获取附近用户
    public final static String QUERY_NEARBY_USER_URL = SERVER_PORT
            + "/Reading.svc/queryNearbyUser4";

    // 搜索用户
    public final static String QUERY_BOOKFRIEND_URL = SERVER_PORT
            + "/Reading.svc/searchUser";

    // 重置密码
    public final static String RESET_PASSWORD_URL = SERVER_PORT
            + "/UserService.svc/ResetPassword";

    // 设置密码
    public final static String SET_PASSWORD_URL = SERVER_PORT
            + "/UserService.svc/setPassword";

    // 修改密码
    public final static String CHANGE_PASSWORD_URL = SERVER_PORT
            + "/UserService.svc/ChangePassword";

    // 绑定第三方账号
    public final static String BIND_THIRDACCOUNT_URL = SERVER_PORT
            + "/UserService.svc/BindThirdAccount";

    /**
     * Pairs by name with BIND_THIRDACCOUNT_URL above. Both are UserService.svc routes with
     * capitalised method names.
     */
    public final static String UNBIND_THIRDACCOUNT_URL = SERVER_PORT
            + "/UserService.svc/UnbindThirdAccount";

    // 查看书籍详情2
    public final static String GET_BOOKINFO_ASWEREAD2_URL = SERVER_PORT
            + "/Reading.svc/getBookInfoAsWeRead2";

    // 查看图书评论
    public final static String QUERY_BOOKCOMMENT_URL = SERVER_PORT
            + "/Reading.svc/getBookComment";

    // 查找图书评论
    public final static String QUERY_BOOKCOMMENTS_URL = SERVER_PORT
            + "/Reading.svc/queryBookComment2";

    /**
     * The path is plain queryComment. QUERY_BOOKRECOMMENTALL_URL further down targets
     * queryAllComment, which is a different route.
     */
    public final static String QUERY_BOOKLISTCOBOOKMMENT_URL = SERVER_PORT
            + "/Reading.svc/queryComment";


    // 查看图书书单V3
    public final static String QUERY_BOOKLISTBOOK_URL = SERVER_PORT
            + "/Reading.svc/queryBooklistBookV3_2";

    // 用户书单下具体书本
    public final static String QUERY_USERBOOKLISTBOOKS_URL = SERVER_PORT
            + "/Reading.svc/queryUserBooklistBook2";

    // 重置用户名
    public final static String RESET_USERNAME_URL = SERVER_PORT
            + "/UserService.svc/ChangeUserName";

    // 修改邮箱
    public final static String UPDATE_USEREMAIL_URL = SERVER_PORT
            + "/UserService.svc/BindEmail";

    /**
     * 获取所有消息数目
     */
    public final static String MSG_MAINMSG_URL = SERVER_PORT
            + "/Reading.svc/getUnReadMessageCount18";

    /**
     * 查找所有消息
     */
    public final static String QUERY_MYALLMSG_URL = SERVER_PORT
            + "/Reading.svc/queryUnReadMessage18";

    /**
     * 查找所有消息
     */
    public final static String QUERY_ALLSYSMSG_URL = SERVER_PORT
            + "/Reading.svc/querySysMsg";

    public final static String QUERY_AWARD_WINNING_ACTIVITIES_URL = SERVER_PORT
            + "/Reading.svc/queryAwardWinningActivities";

    /**
     * The path is whoHasIWantToReadBook. WHOHAS_IWANTTOREADBOOK_VERSIONTWO_URL at the end adds a
     * VersionTwo suffix, so the two reach different routes.
     */
    public final static String QUERY_BOOKIWANTTOREAD_URL = SERVER_PORT
            + "/Reading.svc/whoHasIWantToReadBook";

    /**
     * 查看书籍书单
     */
    public final static String QUERY_BOOKLISTBYBOOK_URL = SERVER_PORT
            + "/Reading.svc/queryBooklistByBook";

    /**
     * 查看书籍书单
     */
    public final static String QUERY_GROUPBOOKLIST_URL = SERVER_PORT
            + "/Reading.svc/queryUserBooklistByGroup";

    /**
     * 查看书籍群
     */
    public final static String QUERY_GROUPCOMMENT_URL = SERVER_PORT
            + "/Reading.svc/queryBookFriendGroupBookComment";

    /**
     * 查看书籍
     */
    public final static String QUERY_GROUPWANTREADBOOKS_URL = SERVER_PORT
            + "/Reading.svc/queryBookFriendGroupWantToReadBook2";

    /**
     * The V2 suffix is part of the route name. No unsuffixed modifyUserBookTag constant exists
     * here, so this is the class's only tag-modify path.
     */
    public final static String MODIFY_USERBOOK_TAG_URL = SERVER_PORT
            + "/Reading.svc/modifyUserBookTagV2";

    public final static String GET_USERBOOK_SCORECOUNT_URL = SERVER_PORT
            + "/Reading.svc/getUserBookScoreCount";

    /**
     * 获取书籍标签
     */
    public final static String GET_USERBOOKTAGFORCLASSIFY_URL = SERVER_PORT
            + "/Reading.svc/getUserBookTagForClassify4";

    /**
     * 获取新增书籍信息
     */
    public final static String GET_NEW_ADD_BOOK_INFO_URL = SERVER_PORT
            + "/Reading.svc/getNewAddBookInfo2";

    /**
     * 查看书籍标签
     */
    public final static String QUERY_USER_BOOK_TAG_URL = SERVER_PORT
            + "/Reading.svc/getUserBookTagForBookshelf2";

    /**
     * Three bookshelf-tag constants coexist: QUERY_USER_BOOK_TAG_URL ends in Bookshelf2,
     * GET_USER_BOOK_TAG_FOR_BOOK_SHELF_V2_URL in BookshelfV2, and this one in Bookshelf4. Each is
     * a distinct path.
     */
    public final static String GET_USERBOOKTAG_FOR_BOOKSHELF4_URL = SERVER_PORT
            + "/Reading.svc/getUserBookTagForBookshelf4";

    /**
     * The trailing 4 belongs to the route. MODIFY_READING_BBSTOPICV2_URL just below uses a V2
     * suffix instead, so the post and modify routes carry no shared version number.
     */
    public final static String POST_READING_BBSTOPIC_URL = SERVER_PORT
            + "/Reading.svc/postReadingBbsTopic4";

    public final static String MODIFY_READING_BBSTOPICV2_URL = SERVER_PORT
            + "/Reading.svc/modifyReadingBbsTopicV2";

    /**
     * The path is queryBookFeed2. GET_BOOK_FEED_URL later uses getBookFeed2, with a different
     * verb, so the two cannot stand in for each other.
     */
    public final static String QUERY_BOOK_FEED_URL = SERVER_PORT
            + "/Reading.svc/queryBookFeed2";

    /**
     * 获取个人投稿情况
     */
    public final static String GET_MY_EXPERIENCE_RELATED_COUNT_URL = SERVER_PORT
            + "/Reading.svc/getMyExperienceRelatedCount";

    /**
     * 查找搭配同品书籍标签
     */
    public final static String GET_BOOKTAGFORMERGE_URL = SERVER_PORT
            + "/Reading.svc/getBookTagForMerge";

    /**
     * 合并同类标签
     */
    public final static String MERGE_BOOKTAG_URL = SERVER_PORT
            + "/Reading.svc/mergeBookTag";

    /**
     * 获取标签库的搜索内容
     */
    public final static String GET_BOOK_TAG_URL = SERVER_PORT
            + "/Reading.svc/getBookTag";

    /**
     * 获取最近使用的标签
     */
    public final static String GET_USER_LATEST_BOOKTAGS_URL = SERVER_PORT
            + "/Reading.svc/getUserLatestUsedBookTag";

    /**
     * Single-tag route. BATCH_ADDBOOKTAGS_URL further down points at batchAddBookTag, a separate
     * path.
     */
    public final static String ADD_BOOK_TAG_URL = SERVER_PORT
            + "/Reading.svc/addBookTag";

    /**
     * 查看书籍列表
     */
    public final static String QUERY_BOOK_LIST_URL = SERVER_PORT
            + "/Reading.svc/queryBooklist2";


    /**
     * 获取书籍标签
     */
    public final static String GET_BOOKTAGFOR_ADDTOREAD_URL = SERVER_PORT
            + "/Reading.svc/getBookTagForAddToRead";

    /**
     * The method name is long, but it is still one segment after Reading.svc. Nothing in this
     * class splits or rebuilds it.
     */
    public final static String GET_ALL_CATEGORY_URL = SERVER_PORT
            + "/Reading.svc/getAllExperienceCategoryIncludeLatestAndHot";


    /**
     * 查看用户历史评论
     */
    public final static String QUERY_USERBOOKCOMMENT_URL = SERVER_PORT
            + "/Reading.svc/queryUserBookComment2";

    /**
     * 查看书籍标签
     */
    public final static String GET_USER_BOOK_TAG_FOR_BOOK_SHELF_V2_URL = SERVER_PORT
            + "/Reading.svc/getUserBookTagForBookshelfV2";

    /**
     * 获取书籍数量
     */
    public final static String get_BookCount_For_AddToRead_URL = SERVER_PORT
            + "/Reading.svc/getBookCountForAddToRead";

    /**
     * 获取书籍数量
     */
    public final static String GET_BOOK_COUNT_FOR_BOOK_CLASSIFY_URL = SERVER_PORT
            + "/Reading.svc/getBookCountForBookClassify";

    /**
     * 获取书籍列表
     */
    public final static String GET_BOOKFORDIRECTORY_FORADDTOREAD_URL = SERVER_PORT
            + "/Reading.svc/getBookForDirectoryForAddToRead";

    /**
     * 获取书籍列表
     */
    public final static String GET_BOOK_FOR_DIRECTORY_FOR_BOOK_CLASSIFY_URL = SERVER_PORT
            + "/Reading.svc/getBookForDirectoryForBookClassify";

    /**
     * 获取书籍数量(通用)
     */
    public final static String GET_CLASSBOOK_COUNT_URL = SERVER_PORT
            + "/Reading.svc/getUnclassifiedAndClassifiedBookCount";

    /**
     * 查询标签下的书籍(通用)
     */
    public final static String QUERY_BOOK_BY_WHETHER_CLASSIFIED_URL = SERVER_PORT
            + "/Reading.svc/queryBookByWhetherClassified";

    /**
     * The path ends in ByUser2. No unsuffixed queryUserBooklistByUser constant exists here.
     */
    public final static String QUERY_USERBOOKLIST_URL = SERVER_PORT
            + "/Reading.svc/queryUserBooklistByUser2";

    /**
     * The path is favoriteBooklist. The ADD_ in the name does not appear in the route.
     */
    public final static String ADD_FAVORITEBOOKLIST_URL = SERVER_PORT
            + "/Reading.svc/favoriteBooklist";

    /**
     * 查询书单信息
     */
    public final static String QUERY_USERBOOKLISTINFO_URL = SERVER_PORT
            + "/Reading.svc/getUserBooklistBasicInfo";

    /**
     * 查询图书评论书籍
     */
    public final static String QUERY_BOOKCOMMENTBOOK_URL = SERVER_PORT
            + "/Reading.svc/queryBookCommentBook";

    /**
     * 查询图书数量
     */
    public final static String GET_USER_BOOK_COUNT_URL = SERVER_PORT
            + "/Reading.svc/getUserBookCount";

    public final static String GET_USER_BOOK_COMMENT_COUNT_URL = SERVER_PORT
            + "/Reading.svc/getUserBookCommentCount";

    /**
     * 查询图书评论书籍
     */
    public final static String QUERY_USER_BOOK_COMMENT_BY_STAR_URL = SERVER_PORT
            + "/Reading.svc/queryUserBookCommentByStar";

    /**
     * 用户信息接口新版
     */
    public final static String GET_MY_HOME_INFO_URL = SERVER_PORT
            + "/Reading.svc/getMyHomeInfo";

    /**
     * 查询图书数量
     */
    public final static String GET_READEDBOOK_COUNT_URL = SERVER_PORT
            + "/Reading.svc/getReadedBookCount";

    /**
     * 修改评论
     */
    public final static String MODIFY_COMMENT_URL = SERVER_PORT
            + "/Reading.svc/modifyComment";

    /**
     * 查询书籍信息
     */
    public final static String QUERY_USER_BOOK_BYTAG_URL = SERVER_PORT
            + "/Reading.svc/queryUserBookByTag3";

    /**
     * 查询书籍信息
     */
    public final static String QUERY_USERBOOK_BY_TAG2_URL = SERVER_PORT
            + "/Reading.svc/queryUserBookByTag2";

    /**
     * Single-book removal. BATCH_REMOVEBOOKFROMTAG_URL further down uses batchRemoveBookFromTag,
     * its own path.
     */
    public final static String REMOVE_BOOK_FROMTAG_URL = SERVER_PORT
            + "/Reading.svc/removeBookFromTag";

    /**
     * The path is deleteComment. DEL_BOOKINFOCOMMENT_URL on the next constant uses
     * deleteBookComment. The names differ by one word, and swapping them reaches the other route.
     */
    public final static String DEL_BOOKRECOMMENT_URL = SERVER_PORT
            + "/Reading.svc/deleteComment";

    public final static String DEL_BOOKINFOCOMMENT_URL = SERVER_PORT
            + "/Reading.svc/deleteBookComment";

    /**
     * The trailing 3 is route text. GET_EDITORBOOKLIST_URL much later targets getEditorBooklist
     * with no number.
     */
    public final static String QUERY_EDITOR_BOOKLIST_URL = SERVER_PORT
            + "/Reading.svc/queryEditorBooklist3";

    /**
     * 发表综合评论
     */
    public final static String ADD_BOOKCOMMENT_URL = SERVER_PORT
            + "/Reading.svc/postBookComment6";

    /**
     * Resolves to exactly the same string as QUERY_USER_BOOK_BYTAG_URL above, queryUserBookByTag3.
     * The two are independent constants, so editing one leaves the other on the old path.
     * QUERY_USERBOOK_BY_TAG2_URL, QUERY_USER_BOOK_BY_TAG_V2_URL and QUERY_USERBOOK_BY_TAGV3_URL
     * are three further, distinct routes.
     */
    public final static String QUERY_USERBOOK_BY_TAG3_URL = SERVER_PORT
            + "/Reading.svc/queryUserBookByTag3";

    public final static String QUERY_USER_FOLLOWED_COLUMN_URL = SERVER_PORT
            + "/Reading.svc/queryUserFollowedColumn";

    /**
     * 合并书籍
     */
    public final static String MERGE_BOOK_URL = SERVER_PORT
            + "/Reading.svc/mergeBook";

    /**
     * 查看关注标签
     */
    public final static String QUERY_FOLLOW_READING_BBS_CATEGORY_URL = SERVER_PORT
            + "/Reading.svc/queryFollowReadingBbsCategory";

    /**
     * The name says CATEGORY4, but the path ends in queryFollowReadingBbsCategory3. The unsuffixed
     * route has its own constant just above. Callers of this constant reach the 3 route.
     */
    public final static String QUERY_FOLLOW_READING_BBS_CATEGORY4_URL = SERVER_PORT
            + "/Reading.svc/queryFollowReadingBbsCategory3";

    /**
     * 查看全部发现标签
     */
    public final static String QUERY_READING_BBS_BIG_CAGEGORY_URL = SERVER_PORT
            + "/Reading.svc/queryReadingBbsBigCategory3";

    /**
     * 根据时间读取人数与重复图书
     */
    public final static String GET_READINGTYPEPEOPLEANDREPEATREADINGBOOK_URL = SERVER_PORT
            + "/Reading.svc/getReadingTypePeopleAndRepeatReadingBook";

    /**
     * 查找所有心路历程
     */
    public final static String QUERY_MYFEEDBACK_URL = SERVER_PORT
            + "/RecFeedbackForum.svc/query";

    /**
     * 查找心路历程
     */
    public final static String SEARCH_READING_BBSTOPIC_URL = SERVER_PORT
            + "/Reading.svc/searchReadingBbsTopic";

    /**
     * 查找心路历程
     */
    public final static String SEARCH_BBSTOPIC_URL = SERVER_PORT
            + "/Reading.svc/searchReadingBbsTopic";


    /**
     * The path is queryFriendBook. QUERY_BOOK_FRIEND_URL and QUERY_BOOK_FRIEND_V2_URL point at
     * queryBookFriend2 and queryBookFriendV2, with the words in the other order.
     */
    public final static String QUERY_FRIENDBOOKS_URL = SERVER_PORT
            + "/Reading.svc/queryFriendBook";

    /**
     * 阅读类型与人数数据
     */
    public final static String GET_READING_TYPE_PEOPLE_URL = SERVER_PORT
            + "/Reading.svc/getReadingTypePeople";

    /**
     * 我的心路详情
     */
    public final static String QUERY_MYFEEDBACKINFO_URL = SERVER_PORT
            + "/RecFeedbackForum.svc/view";

    /**
     * 查看我的新回复
     */
    public final static String MSG_NREPLY_URL = SERVER_PORT
            + "/RecFeedbackForum.svc/judgeNewReply";

    /**
     * 回复接口
     */
    public final static String ADD_MYFEEDBACK_RECOMMENT_URL = SERVER_PORT
            + "/RecFeedbackForum.svc/reply";

    /**
     * 修改我的心路
     */
    public final static String UPDATE_MYFEEDBACK_URL = SERVER_PORT
            + "/RecFeedbackForum.svc/modifyPost";

    /**
     * The path is addBookFriendGroupRequest. UPDATE_BOOKGROUP_REQUEST_URL further down points at
     * approveAddBookFriendGroupRequest, and ADD_BOOK_GROUPMEMBER_URL at addBookFriendGroupMember2.
     */
    public final static String ADD_BOOKGROUP_REQUEST_URL = SERVER_PORT
            + "/Reading.svc/addBookFriendGroupRequest";

    public final static String JUDGE_SHAREBOOKTOGROUP_URL = SERVER_PORT
            + "/Reading.svc/judgeShareBookToGroup";

    /**
     * Named UPDATE_ALL..., yet the path is sortUserBooklistBook. SORT_USER_BOOKLIST_BOOK_URL near
     * the end targets sortUserBooklistBook2, so these two sort routes differ only by the trailing
     * 2.
     */
    public final static String UPDATE_ALLUSERBOOKLISTBOOKS_URL = SERVER_PORT
            + "/Reading.svc/sortUserBooklistBook";

    /**
     * 分享书籍至书友群
     */
    public final static String ADD_MYSHAREBOOK_URL = SERVER_PORT
            + "/Reading.svc/shareBookToGroup";

    /**
     * 删除分享在书友群的书籍
     */
    public final static String DEL_MYSHAREBOOK_URL = SERVER_PORT
            + "/Reading.svc/deleteMyShareBookFromGroup";

    /**
     * 添加书友组.
     */
    public final static String ADD_BOOK_FRIEND_URL = SERVER_PORT
            + "/Reading.svc/createBookFriendGroup3";

    /**
     * V7 is part of the route. Its siblings QUERY_READED_BOOK_V7_URL and
     * QUERY_READED_BOOK_Header_V7_URL point at queryReadedBookV7_2 and queryReadedBookHeaderV7.
     */
    public final static String QUERY_READED_BOOK_DETAIL_V7_URL = SERVER_PORT
            + "/Reading.svc/queryReadedBookDetailsV7";

    /**
     * 获取之前读的时间线数据
     */
    public final static String QUERY_PREVIOUSLYREADBOOK_URL = SERVER_PORT
            + "/Reading.svc/queryPreviouslyReadBook";

    /**
     * The path is queryWishlist. QUERY_WISHLISTV2_URL is the V2 route and SEARCH_ISHLIST_URL
     * points at searchWishlist, so these are three separate constants.
     */
    public final static String QUERY_WISHLIST_URL = SERVER_PORT
            + "/Reading.svc/queryWishlist";

    public final static String WISHLIST_TO_BOOK_URL = SERVER_PORT
            + "/Reading.svc/wishlistToBook";

    /**
     * 查找全部想读
     */
    public final static String QUERY_WANTTOREADBOOKS_URL = SERVER_PORT
            + "/Reading.svc/queryWantToReadBooks3";

    public final static String DELETE_BOOK_FROM_WISHLIST_URL = SERVER_PORT
            + "/Reading.svc/deleteBookFromWishlist";

    /**
     * The trailing 5 is part of modifyBookComment5. ADD_BOOKCOMMENT_URL, the post route, ends in
     * 6, so the numbers do not match across the pair.
     */
    public final static String UPDATE_BOOKCOMMENT_URL = SERVER_PORT
            + "/Reading.svc/modifyBookComment5";

    public final static String UPDATE_BOOKGROUP_REQUEST_URL = SERVER_PORT
            + "/Reading.svc/approveAddBookFriendGroupRequest";

    /**
     * 修改书籍列表
     */
    public final static String UPDATE_USERBOOKLIS_URL = SERVER_PORT
            + "/Reading.svc/modifyUserBooklist";

    /**
     * 推荐管理.
     */
    public final static String RECOMMEND_BOOK_FRIEND_URL = SERVER_PORT
            + "/Reading.svc/recommendBookFriend3";

    /**
     * 推荐管理2.
     */
    public final static String FIRSTRECOMMEND_BOOK_FRIEND_URL = SERVER_PORT
            + "/Reading.svc/firstRecommendBookFriend/";

    /**
     * 推荐管理.
     */
    public final static String ADDFIRST_BOOK_FRIEND_URL = SERVER_PORT
            + "/Reading.svc/batchFollowNoMsg";

    /**
     * 添加最新版的接口.
     */
    public final static String ADD_TO_READ_BOOK_V2_URL = SERVER_PORT
            + "/Reading.svc/addToReadBookV2";

    /**
     * Three to-read add routes exist: ADD_TO_READ_BOOK_URL, the V2 constant above and this V3.
     * Moving a caller to another version means switching which constant it names.
     */
    public final static String ADD_TO_READ_BOOK_V3_URL = SERVER_PORT
            + "/Reading.svc/addToReadBookV3";


    /**
     * 添加最新书籍接口.
     */
    public final static String ADD_TO_READ_BOOK_URL = SERVER_PORT
            + "/Reading.svc/addToReadBook";

    /**
     * 查询图书评论标签
     */
    public final static String GET_BOOK_COMMENT_CATEGORY_URL = SERVER_PORT
            + "/Reading.svc/getBookCommentCategory";

    /**
     * Uses a service segment apart from Reading.svc and UserService.svc. GET_USERTOKEN_URL further
     * down is the only other constant on that segment.
     */
    public final static String GETRCUSER_INFO2_URL = SERVER_PORT
            + "/RongCloud.svc/getRCUserInfo2";

    public final static String QUERY_READING_TYPE_URL = SERVER_PORT
            + "/Reading.svc/queryReadingType";

    /**
     * The V2 appears only in the path, getReadingDetailsV2, not in the constant name.
     */
    public final static String GET_READINGDETAILS_URL = SERVER_PORT
            + "/Reading.svc/getReadingDetailsV2";

    /**
     * 查看书籍列表
     */
    public final static String QUERY_ALL_TO_READ_BOOK_URL = SERVER_PORT
            + "/Reading.svc/queryAllToReadBook";

    /**
     * 评论书籍
     */
    public final static String SCORE_TO_BOOK_URL = SERVER_PORT
            + "/Reading.svc/scoreToBook";

    /**
     * The path's V7_2 combines a version letter with an underscore suffix. The underscore is
     * literal route text and must be kept when editing.
     */
    public final static String QUERY_READED_BOOK_V7_URL = SERVER_PORT
            + "/Reading.svc/queryReadedBookV7_2";

    /**
     * The path is modifyReadingRecordV2. MODIFY_READING_RECORDV2_2 further down adds _2, and that
     * name lacks the usual _URL ending, so search for both spellings when tracing reading-record
     * edits.
     */
    public final static String MODIFY_READING_RECORD_URL = SERVER_PORT
            + "/Reading.svc/modifyReadingRecordV2";

    /**
     * 删除书籍记录
     */
    public final static String DEL_READINGRECORDV2_URL = SERVER_PORT
            + "/Reading.svc/deleteReadingRecordV2";

    public final static String QUERY_FEED_BY_USER_URL = SERVER_PORT
            + "/Reading.svc/queryFeedByUser2";

    public final static String QUERY_FAVORITE_FEED_URL = SERVER_PORT
            + "/Reading.svc/queryFavoriteFeed";

    public final static String SET_ROLE_URL = SERVER_PORT
            + "/Reading.svc/setRole";

    public final static String SET_FOLLOWAGES_URL = SERVER_PORT
            + "/Reading.svc/setFollowAges";

    /**
     * 图书列表点赞.
     */
    public final static String ADD_BOOKLISTVOTE_URL = SERVER_PORT
            + "/Reading.svc/vote";

    /**
     * 图书列表书籍点赞.
     */
    public final static String VOTE_BOOKLIST_BOOK_URL = SERVER_PORT
            + "/Reading.svc/voteBooklistBook2";

    /**
     * The path is getVote. VOTE_URL and ADD_BOOKLISTVOTE_URL both resolve to vote itself, and
     * VOTE_V2_URL to voteV2.
     */
    public final static String GET_VOTE_URL = SERVER_PORT
            + "/Reading.svc/getVote";

    /**
     * 获取最新的图书列表点赞用户.
     */
    public final static String GET_BOOKLIST_BOOK_VOTE_USER_INFO_URL = SERVER_PORT
            + "/Reading.svc/getBooklistBookVoteUserInfo";

    /**
     * 获取最新的图书列表评论点赞用户
     */
    public final static String GET_BOOK_COMMENT_VOTE_USER_INFO_URL = SERVER_PORT
            + "/Reading.svc/getBookCommentVoteUserInfo";

    /**
     * The path is setCurrentUserCityIfNotSet. UPDATE_SETUSERCITY_URL further down points at
     * setCurrentUserCity, so the two differ only by the IfNotSet tail.
     */
    public final static String UPDATE_ADDUSERCITY_URL = SERVER_PORT
            + "/Reading.svc/setCurrentUserCityIfNotSet";

    /**
     * 获取所有角色.
     */
    public final static String GET_ALLROLE_URL = SERVER_PORT
            + "/Reading.svc/getAllRole";

    /**
     * 获取区域一级.
     */
    public final static String QUERY_LEVELONECITY_URL = SERVER_PORT
            + "/Reading.svc/getLevelOneCity";

    /**
     * 获取区域二级.
     */
    public final static String QUERY_LEVELTWOCITY_URL = SERVER_PORT
            + "/Reading.svc/getLevelTwoCity";

    public final static String QUERY_CITYBYGEO_URL = SERVER_PORT
            + "/Reading.svc/getCityByGeo";

    /**
     * 获取已评论图书数据.
     */
    public final static String QUERY_MYREADBOOKS_URL = SERVER_PORT
            + "/Reading.svc/queryReadedBookV4_2";

    /**
     * 获取已评论图书分类数据.
     */
    public final static String QUERY_MYREADBOOKSCATE_URL = SERVER_PORT
            + "/Reading.svc/getReadBookPeople2";

    /**
     * The 2 is part of search2. No plain search route is defined in this class.
     */
    public final static String SEARCH2_URL = SERVER_PORT
            + "/Reading.svc/search2";

    public final static String QUERY_MYBOOKLIST_URL = SERVER_PORT
            + "/Reading.svc/queryMyBooklist";

    /**
     * 删除书单【只有自己的可以删除】.
     */
    public final static String DEL_USERBOOKLIS_URL = SERVER_PORT
            + "/Reading.svc/deleteUserBooklist";

    /**
     * 修改列表.
     */
    public final static String UPDATE_USERBOOKLISTSTATUS_URL = SERVER_PORT
            + "/Reading.svc/setUserBooklistStatus";

    /**
     * Modify route for a group. Creation uses ADD_BOOK_FRIEND_URL (createBookFriendGroup3) and
     * dismissal ADD_BOOK_GROUPDISMISS_URL, so in this group an ADD_ prefix does not mean an add
     * path.
     */
    public final static String UPDATE_BOOK_FRIEND_URL = SERVER_PORT
            + "/Reading.svc/modifyBookFriendGroup";

    public final static String GETBOOFRIENDGROUPBASEINFO_URL = SERVER_PORT
            + "/Reading.svc/getBookFriendGroupBaseInfo";

    /**
     * VersionTwo, spelled out, is part of this path. GET_JOINED_BOOKFRIENDGROU_URL later reaches
     * plain getJoinedBookFriendGroup.
     */
    public final static String GETJOINED_BOOKFRIENDGROUP_VERSIONTWO_URL = SERVER_PORT
            + "/Reading.svc/getJoinedBookFriendGroupVersionTwo";

    public final static String QUERY_UNMARKEDREADBOOK_URL = SERVER_PORT
            + "/Reading.svc/queryUnmarkedReadBook";

    public final static String QUERY_REPEAT_READING_BOOK_URL = SERVER_PORT
            + "/Reading.svc/queryRepeatReadingBook";

    public final static String GET_BOOKFRIEND_GROUPCOUNT_URL = SERVER_PORT
            + "/Reading.svc/getBookFriendGroupCount";

    public final static String DEL_BOOK_GROUPMEMBER_URL = SERVER_PORT
            + "/Reading.svc/deleteBookFriendGroupMember";

    /**
     * Named ADD_, but the path is dismissBookFriendGroup. The same holds for
     * ADD_BOOK_GROUPEXIT_URL (exitBookFriendGroup) below, so only the path text tells which route
     * is reached.
     */
    public final static String ADD_BOOK_GROUPDISMISS_URL = SERVER_PORT
            + "/Reading.svc/dismissBookFriendGroup";

    /**
     * The path is setBookFriendGroupNotRecruitmentFlag. The next constant's name differs from this
     * one by a single letter, yet it points at a different ...Flag route.
     */
    public final static String ADD_BOOK_GROUPDSETNOTR_URL = SERVER_PORT
            + "/Reading.svc/setBookFriendGroupNotRecruitmentFlag";

    public final static String ADD_BOOK_GROUPDSETNOTM_URL = SERVER_PORT
            + "/Reading.svc/setBookFriendGroupMessageDoNotDisturbFlag";

    public final static String QUERY_BOOK_GROUPMEMBER_URL = SERVER_PORT
            + "/Reading.svc/queryBookFriendGroupMemberVersionTwo";

    public final static String ADD_BOOK_GROUPEXIT_URL = SERVER_PORT
            + "/Reading.svc/exitBookFriendGroup";

    /**
     * The 2 at the end of addBookFriendGroupMember2 is route text. No unsuffixed member-add
     * constant exists.
     */
    public final static String ADD_BOOK_GROUPMEMBER_URL = SERVER_PORT
            + "/Reading.svc/addBookFriendGroupMember2";

    public final static String GET_BOOKFRIENDS_URL = SERVER_PORT
            + "/Reading.svc/getBookFriends2";

    public final static String QUERY_READED_BOOK_Header_V7_URL = SERVER_PORT
            + "/Reading.svc/queryReadedBookHeaderV7";

    public final static String GET_READEDBOOK_WALL_URL = SERVER_PORT
            + "/Reading.svc/getReadedBookWall";

    /**
     * Named QUERY_, but the path begins with get: getBookFriendGroupSetting.
     */
    public final static String QUERY_BOOK_GROUPSETTINGS_URL = SERVER_PORT
            + "/Reading.svc/getBookFriendGroupSetting";

    public final static String GET_READEDSTATISTICS_URL = SERVER_PORT
            + "/Reading.svc/getReadedStatistics";

    /**
     * The path names Android explicitly: getAndroidReadingStatistics2.
     * GET_READING_STATISTICS_V2_URL further down targets getReadingStatisticsV2_2, a separate
     * route.
     */
    public final static String GET_READINGSTATISTICS_URL = SERVER_PORT
            + "/Reading.svc/getAndroidReadingStatistics2";

    /**
     * Resolves to the same path as QUERY_CANBORROWCOUNT_URL near the end. Editing one constant
     * leaves the other unchanged.
     */
    public final static String GET_SHARE_BOOK_CANBORROWANDBORROWOUTCOUNT_URL = SERVER_PORT
            + "/Reading.svc/getTaShareBookCanBorrowAndBorrowOutCount";

    public final static String GET_TAREADINGSTATISTICS_URL = SERVER_PORT
            + "/Reading.svc/getTaReadingStatistics";

    /**
     * Only the V2 suffix separates this path from the previous constant's.
     */
    public final static String GET_TAREADINGSTATISTICSV2_URL = SERVER_PORT
            + "/Reading.svc/getTaReadingStatisticsV2";

    /**
     * The path is getBookInfoAsWeRead. GET_BOOKINFO_ASWEREAD2_URL higher up adds a 2, so the two
     * reach different routes.
     */
    public final static String GET_BOOKINFO_ASWEREAD_URL = SERVER_PORT
            + "/Reading.svc/getBookInfoAsWeRead";

    /**
     * 查看用户书籍列表.
     */
    public final static String QUERY_USERBOOKLISTBOOKS2_URL = SERVER_PORT
            + "/Reading.svc/viewBooklist4";

    public final static String GET_READINGRECORDV2_URL = SERVER_PORT
            + "/Reading.svc/getReadingRecordV2";

    public final static String EXISTS_USERBOOKLISTBOOK_URL = SERVER_PORT
            + "/Reading.svc/existsUserBooklistBook";

    public final static String GET_WISHLISTBOOKCOUNT_URL = SERVER_PORT
            + "/Reading.svc/getWishlistBookCount";

    /**
     * The path is meAndTaWantToReadBookMatch. GET_WEBOTH_WANTREADBOOK_URL near the end drops the
     * Match tail and is a different route.
     */
    public final static String MEANDTA_WANTTOREADBOOKMATCH_URL = SERVER_PORT
            + "/Reading.svc/meAndTaWantToReadBookMatch";

    public final static String QUERY_BOOKRECOMMENTALL_URL = SERVER_PORT
            + "/Reading.svc/queryAllComment";

    /**
     * V3 is part of whoHasThisBookV3. CALC_HASTHISBOOKUSER_COUNT_URL and
     * HAS_THIS_BOOK_BOOKROOM_URL use similar words but are other routes.
     */
    public final static String QUERY_WHOHASTHISBOOK_URL = SERVER_PORT
            + "/Reading.svc/whoHasThisBookV3";

    /**
     * First constant here on ReadingChallenge.svc. The later challenge, punch and read-together
     * constants share that segment, while the learning-group punch routes stay on Reading.svc.
     */
    public final static String QUERY_CHALLENGE_RECORD_URL = SERVER_PORT
            + "/ReadingChallenge.svc/queryChallengeRecord";

    /**
     * 读后感反馈
     */
    public final static String POST_EXPERIENCE_URL = SERVER_PORT
            + "/Reading.svc/postExperience";

    /**
     * 修改心得体会
     */
    public final static String MODIFY_EXPERIENCE_URL = SERVER_PORT
            + "/Reading.svc/modifyExperience";

    /**
     * 硬删除心得体会
     */
    public final static String DELETE_EXPERIENCE_URL = SERVER_PORT
            + "/Reading.svc/deleteExperience";

    /**
     * 提交给特别策划
     */
    public final static String EXPERIENCE_SUBMISSION_URL = SERVER_PORT
            + "/SpecialTopic.svc/experienceSubmission";


    /**
     * Long as it is, this is still a single method name after Reading.svc. The learning-group
     * constants that follow all sit on that same segment.
     */
    public final static String SET_LEARNING_GROUP_NOT_DISTURB_FLAG_URL = SERVER_PORT
            + "/Reading.svc/setLearningGroupChatRoomMessageDoNotDisturbFlag";

    public final static String POST_LEARNINGGROUPEXPERIENCE_URL = SERVER_PORT
            + "/Reading.svc/postLearningGroupExperience";

    /**
     * The trailing 3 belongs to getLearningGroup3. GET_ALL_LEARNING_GROUP_URL near the end reaches
     * getAllLearningGroup2.
     */
    public final static String GET_LEARNING_GROUP_URL = SERVER_PORT
            + "/Reading.svc/getLearningGroup3";

    public final static String QUERY_LEARNING_GROUP_EXPERIENCE_URL = SERVER_PORT
            + "/Reading.svc/queryLearningGroupExperience2";

    /**
     * FAVORITE_EXPERIENCE_URL a few lines down points at favoriteExperience, without the
     * LearningGroup part, so the two are separate routes.
     */
    public final static String FAVORITE_LEARNING_GROUP_EXPERIENCE_URL = SERVER_PORT
            + "/Reading.svc/favoriteLearningGroupExperience";

    /**
     * The identifier mixes case, unlike its neighbours, so callers must spell it exactly as
     * declared. The value is still an ordinary Reading.svc path.
     */
    public final static String GetLearningGroupChatRoomNameAndLogo_URL = SERVER_PORT
            + "/Reading.svc/getLearningGroupChatRoomNameAndLogo";

    /**
     * The path is getLearningGroupChatRoom. GET_LEARNING_GROUP_CHAT_ROOM_INFO_URL adds Info2, and
     * JOIN_LEARNING_GROUP_CHAT_ROOM_URL and EXIT_LEARNING_GROUP_CHAT_ROOM_URL use join and exit
     * prefixes, so each is its own route.
     */
    public final static String GET_LEARNING_GROUP_CHAT_ROOM_URL = SERVER_PORT
            + "/Reading.svc/getLearningGroupChatRoom";

    /**
     * The notes routes over the next lines come in query, post, get, delete and modify forms, plus
     * a per-user query. Each verb has its own path.
     */
    public final static String QUERY_LEARNING_GROUP_NOTES_URL = SERVER_PORT
            + "/Reading.svc/queryLearningGroupNotes";

    public final static String POST_LEARNING_GROUP_NOTES_URL = SERVER_PORT
            + "/Reading.svc/postLearningGroupNotes";

    public final static String GET_LEARNING_GROUP_NOTES_URL = SERVER_PORT
            + "/Reading.svc/getLearningGroupNotes";

    /**
     * The name ends in MEMBERID, but the path is getLearningGroupChatRoomMemberInfo. Callers reach
     * the MemberInfo route.
     */
    public final static String GET_LEARNINGGROUPCHATROOMMEMBERID_URL = SERVER_PORT
            + "/Reading.svc/getLearningGroupChatRoomMemberInfo";

    public final static String QUERY_USER_LEARNING_GROUP_NOTES_URL = SERVER_PORT
            + "/Reading.svc/queryUserLearningGroupNotes";

    public final static String GET_LEARNING_GROUP_PUNCH_FEEDV2_URL = SERVER_PORT
            + "/Reading.svc/getLearningGroupPunchFeedV2";

    public final static String DELETE_LEARNING_GROUP_NOTES_URL = SERVER_PORT
            + "/Reading.svc/deleteLearningGroupNotes";

    public final static String MODIFY_LEARNING_GROUP_NOTES_URL = SERVER_PORT
            + "/Reading.svc/modifyLearningGroupNotes";

    public final static String FAVORITE_EXPERIENCE_URL = SERVER_PORT
            + "/Reading.svc/favoriteExperience";

    public final static String QUERY_JOIN_LEARNING_GROUP_USER_URL = SERVER_PORT
            + "/Reading.svc/queryJoinLearningGroupUser";

    /**
     * The 2 in postExperienceReply2 is route text. DELETE_EXPERIENCE_REPLY_URL just below has no
     * number, so post and delete are not version-matched.
     */
    public final static String POST_EXPERIENCE_REPLY_URL = SERVER_PORT
            + "/Reading.svc/postExperienceReply2";

    public final static String DELETE_EXPERIENCE_REPLY_URL = SERVER_PORT
            + "/Reading.svc/deleteExperienceReply";

    /**
     * Two existsExperienceFor... paths are each followed by the matching ...Submission path,
     * personal first and public second. Nothing here links each pair except its wording.
     */
    public final static String EXISTS_EXPERIENCE_FOR_PERSONAL_COLUMN_SUBMISSION_URL = SERVER_PORT
            + "/Reading.svc/existsExperienceForPersonalColumnSubmission";

    public final static String PERSONAL_COLUMN_SUBMISSION_URL = SERVER_PORT
            + "/Reading.svc/personalColumnSubmission";

    public final static String EXISTS_EXPERIENCE_FOR_PUBLIC_COLUMN_SUBMISSION_URL = SERVER_PORT
            + "/Reading.svc/existsExperienceForPublicColumnSubmission";

    public final static String PUBLIC_COLUMN_SUBMISSION_URL = SERVER_PORT
            + "/Reading.svc/publicColumnSubmission";

    public final static String QUERY_PERSONAL_COLUMN_URL = SERVER_PORT
            + "/Reading.svc/queryPersonalColumn";

    /**
     * 获取个人专栏
     */
    public final static String GET_PERSONAL_COLUMN_INFO_URL = SERVER_PORT
            + "/Reading.svc/getPersonalColumnInfo";

    /**
     * The name ends in 2 while the path ends in V2. QUERYMYBOOK_FORADDUSERBOOKLISTBOOK2_URL next
     * differs by User in both name and path.
     */
    public final static String QUERYMYBOOK_FORADDBOOKLISTBOOK2_URL = SERVER_PORT
            + "/Reading.svc/queryMyBookForAddBooklistBookV2";

    public final static String QUERYMYBOOK_FORADDUSERBOOKLISTBOOK2_URL = SERVER_PORT
            + "/Reading.svc/queryMyBookForAddUserBooklistBookV2";

    public final static String GET_BOOKFORDIRECTORY_FORADDBOOKLISTBOOK_URL = SERVER_PORT
            + "/Reading.svc/getBookForDirectoryForAddBooklistBook";

    public final static String GET_BOOKCOUNT_FOR_ADDBOOKLISTBOOK_URL = SERVER_PORT
            + "/Reading.svc/getBookCountForAddBooklistBook";

    /**
     * Same value as GET_BOOK_TAG_FOR_ADD_BOOKLIST_BOOK_URL further down. Two constants reach this
     * one route.
     */
    public final static String GET_BOOKTAG_FOR_ADDBOOKLISTBOOKV2_URL = SERVER_PORT
            + "/Reading.svc/getBookTagForAddBooklistBookV2";

    /**
     * QUERY_MY_BOOK_BY_TAG_FOR_ADD_READED_BOOK_URL near the end reaches the same wording without
     * the V2, a separate path.
     */
    public final static String QUERY_MYBOOKBYTAGFORADDREADEDBOOKV2_URL = SERVER_PORT
            + "/Reading.svc/queryMyBookByTagForAddReadedBookV2";

    /**
     * 查看发现界面的数据
     */
    public final static String GET_LATESTFOLLOW_FEEDANDCOUNTVERSIONTWO_URL = SERVER_PORT
            + "/Reading.svc/getLatestFollowFeedAndCountVersionTwo7";

    public final static String GET_LATESTRECOMMENDED_READINGBBSTOPICTITLEANDCOUNT_URL = SERVER_PORT
            + "/Reading.svc/getLatestRecommendedReadingBbsTopicTitleAndCount";

    /**
     * 评论点赞
     */
    public final static String FAVORITE_BOOK_COMMENT_URL = SERVER_PORT
            + "/Reading.svc/favoriteBookComment";

    /**
     * 查看所有的投稿
     */
    public final static String QUERY_MY_PUBLISH_EXPERIENCE = SERVER_PORT
            + "/Reading.svc/queryMyPublishExperience";

    public final static String QUERY_SCORE_BOOK_UNDER_TAG_URL = SERVER_PORT
            + "/Reading.svc/queryScoreBookUnderTag";

    /**
     * First constant on the ShowPicture.svc segment. The other show-picture routes further down
     * use it too.
     */
    public final static String QUERY_LATEST_SHOWPICTURE = SERVER_PORT
            + "/ShowPicture.svc/queryLatestShowPicture";

    public final static String DELETE_BORROWRECORD_URL = SERVER_PORT
            + "/Reading.svc/deleteBorrowRecord";

    public final static String QUERY_USER_BOOK_SCORE_URL = SERVER_PORT
            + "/Reading.svc/queryUserBookScore";

    /**
     * Begins the SpecialTopic.svc group. EXPERIENCE_SUBMISSION_URL above is also on this segment,
     * though it sits among Reading.svc constants.
     */
    public final static String GET_SPECIALTOPIC_INFO_URL = SERVER_PORT
            + "/SpecialTopic.svc/getSpecialTopicInfo";

    public final static String QUERY_EXPERIENCE_INSPECIALTOPIC_URL = SERVER_PORT
            + "/SpecialTopic.svc/queryExperienceInSpecialTopic";

    public final static String QUERY_READINGBBSTOPIC_INSPECIALTOPIC_URL = SERVER_PORT
            + "/SpecialTopic.svc/queryReadingBbsTopicInSpecialTopic";

    /**
     * 关注与取消关注接口
     */
    public final static String FOLLOW_SPECIALTOPIC_URL = SERVER_PORT
            + "/SpecialTopic.svc/followSpecialTopic";

    /**
     * 查找特别策划
     */
    public final static String QUERY_SPECIALTOPIC_CONTENT_URL = SERVER_PORT
            + "/SpecialTopic.svc/querySpecialTopicContent";

    /**
     * 查找当前用户参加获关注的特别策划
     */
    public final static String QUERY_SPECIAL_TOPIC_URL = SERVER_PORT
            + "/SpecialTopic.svc/querySpecialTopic";

    /**
     * 查找当前用户参加获关注的特别策划
     */
    public final static String QUERY_MY_SPECIAL_TOPIC_URL = SERVER_PORT
            + "/SpecialTopic.svc/queryMySpecialTopic";

    /**
     * 查找当前用户参加获关注的特别策划数量
     */
    public final static String GET_SPECIALTOPIC_COUNT_URL = SERVER_PORT
            + "/SpecialTopic.svc/getSpecialTopicCount";

    public final static String GET_HOMESPECIALTOPIC_URL = SERVER_PORT
            + "/SpecialTopic.svc/getHomeSpecialTopic";

    /**
     * 批量添加图书
     */
    public final static String BATCH_ADDMYBOOK_URL = SERVER_PORT
            + "/Reading.svc/batchAddMyBook";

    /**
     * The number inside this path is literal route text. The modify and view constants after it
     * carry the same number.
     */
    public final static String CREATE_2017_BOOK_RECOMMEND_BOOKLIST_URL = SERVER_PORT
            + "/Reading.svc/create2017BookRecommendBooklist";

    public final static String MODIFY_2017_BOOK_RECOMMEND_BOOKLIST_URL = SERVER_PORT
            + "/Reading.svc/modify2017BookRecommendBooklist";

    public final static String VIEW_2017_BOOK_RECOMMEND_BOOKLIST_URL = SERVER_PORT
            + "/Reading.svc/view2017BookRecommendBooklist";

    /**
     * The path is queryExchangeBookFeed2. The book-transfer constants after it are declared public
     * static final instead of public final static, which means the same in Java.
     */
    public final static String QUERY_EXCHANGE_BOOKFEED2_URL = SERVER_PORT
            + "/Reading.svc/queryExchangeBookFeed2";

    //首页
    public static final String GET_EXCHANGE_BOOK_HOME_INFO_URL = SERVER_PORT
            + "/Reading.svc/getExchangeBookHomeInfo";

    //查询赠送书籍
    public static final String QUERY_BOOK_TRANSFER_URL = SERVER_PORT
            + "/Reading.svc/queryBookTransfer";

    //查询赠送书籍
    public static final String QUERY_MY_BOOK_TRANSFER_URL = SERVER_PORT
            + "/Reading.svc/queryMyBookTransfer";

    public static final String ADD_BOOK_TRANSFER_URL = SERVER_PORT
            + "/Reading.svc/addBookTransfer";

    //修改赠送书籍
    public static final String MODIFY_BOOK_TRANSFER_URL = SERVER_PORT
            + "/Reading.svc/modifyBookTransfer";

    //删除赠送或者交换
    public static final String DELETE_BOOK_TRANSFER_URL = SERVER_PORT
            + "/Reading.svc/deleteBookTransfer";

    //获取赠送书籍
    public static final String GET_BOOK_TRANSFER_URL = SERVER_PORT
            + "/Reading.svc/getBookTransfer";

    //修改书籍状态
    public static final String SET_BOOK_TRANSFER_STATUS_URL = SERVER_PORT
            + "/Reading.svc/setBookTransferStatus";

    /**
     * The path is queryChosenBookComment. QUERY_CHOSENBOOKCOMMENT2_URL and
     * QUERY_CHOSENBOOKCOMMENT_BYCATEGORY_URL reach the 2 and ByCategory variants, three routes in
     * all.
     */
    public final static String QUERY_CHOSENBOOKCOMMENT_URL = SERVER_PORT
            + "/Reading.svc/queryChosenBookComment";

    /**
     * No _URL ending, like QUERY_MY_PUBLISH_EXPERIENCE, yet the value is a full endpoint address
     * like the rest.
     */
    public final static String QUERY_MYDRAFT_EXPERIENCE = SERVER_PORT
            + "/Reading.svc/queryMyDraftExperience";

    public final static String QUERY_MY_FAVORITE_EXPERIENCE = SERVER_PORT
            + "/Reading.svc/queryMyFavoriteExperience";

    /**
     * The name says RECOMMENT_BOOKS, but the path is queryRecommendedBookComment2.
     */
    public final static String QUERY_RECOMMENT_BOOKS_URL = SERVER_PORT
            + "/Reading.svc/queryRecommendedBookComment2";

    public final static String QUERY_USER_BOOKBYTAG_INCLUDE_PRIVATE_URL = SERVER_PORT
            + "/Reading.svc/queryUserBookByTagIncludePrivate";

    /**
     * The trailing 2 belongs to getAllPrizeForFreeBook2. QUERY_PRIZEFOR_FREEBOOK near the end
     * reaches queryPrizeForFreeBook, a different route.
     */
    public final static String QUERY_ALLFREEGETBOOK_URL = SERVER_PORT
            + "/Reading.svc/getAllPrizeForFreeBook2";

    public final static String QUERY_IIFREEBOOK_URL = SERVER_PORT
            + "/Reading.svc/getIntegrationInfoForFreeBook";

    public final static String GET_HOME_CHALLENGE_INFO_URL = SERVER_PORT
            + "/ReadingChallenge.svc/getHomeChallengeInfo";

    /**
     * GET_CHILD_THIS_YEAR_READING_AMOUNT_URL further down targets getChildThisYearReadingAmount.
     * The two paths differ only by ThisYear.
     */
    public final static String GET_CHILD_READING_AMOUNT_URL = SERVER_PORT
            + "/Reading.svc/getChildReadingAmount";

    public final static String POST_EXCHANGEFRBOOKS_URL = SERVER_PORT
            + "/Reading.svc/exchangePrizeForFreeBook";

    public final static String QUERY_FRSPADDRESS_URL = SERVER_PORT
            + "/Reading.svc/getShippingAddressForFreeBook";

    public final static String BATCH_REMOVEBOOKFROMTAG_URL = SERVER_PORT
            + "/Reading.svc/batchRemoveBookFromTag";

    public final static String SHOW_PICTURE_URL = SERVER_PORT
            + "/ShowPicture.svc/showPicture";

    /**
     * The path is batchAddUserBooklistBook2. BATCH_ADDUSERBOOKLISTBOOK_URL further down, whose
     * name differs only by underscores, reaches the unsuffixed batchAddUserBooklistBook.
     */
    public final static String BATCH_ADD_USER_BOOKLIST_BOOK_URL = SERVER_PORT
            + "/Reading.svc/batchAddUserBooklistBook2";

    public final static String BATCH_DELETEUSERBOOKLISTBOOK_URL = SERVER_PORT
            + "/Reading.svc/batchDeleteUserBooklistBook";

    /**
     * Single-tag delete. BATCH_DELETEUSERBOOKTAG_URL just below points at batchDeleteUserBookTag.
     */
    public final static String DELETE_USERBOOK_TAG_URL = SERVER_PORT
            + "/Reading.svc/deleteUserBookTag";

    public final static String REPORT_SHOW_PICTURE_URL = SERVER_PORT
            + "/ShowPicture.svc/reportShowPicture";

    public final static String GET_TO_READ_CHILD_LIST_URL = SERVER_PORT
            + "/Reading.svc/getToReadChildList";

    /**
     * 批量修改标签
     */
    public final static String BATCH_DELETEUSERBOOKTAG_URL = SERVER_PORT
            + "/Reading.svc/batchDeleteUserBookTag";

    /**
     * 批量修改标签
     */
    public final static String BATCH_ADDBOOKTAGS_URL = SERVER_PORT
            + "/Reading.svc/batchAddBookTag";

    public final static String QUERY_MYBOOKFOR_ADDTOREADV2_URL = SERVER_PORT
            + "/Reading.svc/queryMyBookForAddToReadV2";

    /**
     * Single-book form. BATCH_RECOMMENDBOOK_TO_BOOKLIST_URL near the end is the batch form, with
     * its own path.
     */
    public final static String RECOMMEND_BOOK_TO_BOOKLIST_URL = SERVER_PORT
            + "/Reading.svc/recommendBookToBooklist";

    public final static String HAS_THIS_BOOK_BOOKROOM_URL = SERVER_PORT
            + "/Reading.svc/hasThisBookBookRoom";

    public final static String GET_PUBLIC_COLUMN_INFO_URL = SERVER_PORT
            + "/Reading.svc/getPublicColumnInfo";

    /**
     * EXPORT_READED_BOOK_URL near the end points at exportReadedBook, a separate export route.
     */
    public final static String EXPORT_BOOK_URL = SERVER_PORT
            + "/Reading.svc/exportBook";

    /**
     * Written as one full literal, with host and :83 spelled out, instead of SERVER_PORT + path.
     * Edits to SERVER or PORT therefore do not reach it. It also points at an .html page rather
     * than a .svc route.
     */
    public final static String ANDROID_UPDATE_URL = "http://www.bookserver.example:83/androidUpdate.html";

    public final static String DELETE_READING_BBSREPLY_URL = SERVER_PORT
            + "/Reading.svc/deleteReadingBbsReply";

    // 查询搜索书籍标签
    public final static String SEARCH_BOOKTAGS_URL = SERVER_PORT
            + "/Reading.svc/searchBookTag";

    public final static String SEARCH_USER_BOOK_URL = SERVER_PORT
            + "/Reading.svc/searchUserBook";

    public final static String GET_USER_BOOKLIST_BOOK_URL = SERVER_PORT
            + "/Reading.svc/getUserBooklistBook";

    public final static String GET_RECOMMENDUSERBOOKLIST_URL = SERVER_PORT
            + "/Reading.svc/getRecommendUserBooklist";

    // 搜索书籍接口
    public final static String SEARCH_BOOKV3_URL = SERVER_PORT
            + "/Reading.svc/searchBookV3";

    public final static String QUERY_USERBOOKBYADDTIME_URL = SERVER_PORT
            + "/Reading.svc/queryUserBookByAddTime";

    public final static String GET_SERVER_TIME_URL = SERVER_PORT
            + "/Reading.svc/getServerTime";

    // 根据时间查看书籍
    public final static String QUERY_RECENT_POPULAR_BOOK_URL = SERVER_PORT
            + "/Reading.svc/queryRecentPopularBook";

    /**
     * recommendBookV2_3 here, RECOMMEND_BOOKV2_4_URL, GET_RECOMMEND_BOOK_V2_URL and
     * MORE_RECOMMEND_BOOK_V2_URL each name a different route. The _3 and _4 tails are route text.
     */
    public final static String RECOMMEND_BOOK_V2_URL = SERVER_PORT
            + "/Reading.svc/recommendBookV2_3";


    public final static String QUERY_USER_EXPERIENCE_URL = SERVER_PORT
            + "/Reading.svc/queryUserExperience";

    public final static String QUERY_MYBOOKFORBOOKCLASSIFYV2_URL = SERVER_PORT
            + "/Reading.svc/queryMyBookForBookClassifyV2";


    /**
     * Named SORT_BOOK_URL, but the path is sortBookV2.
     */
    public final static String SORT_BOOK_URL = SERVER_PORT
            + "/Reading.svc/sortBookV2";

    public final static String GET_USER_BOOK_TAG_FOR_TOPIC_URL = SERVER_PORT
            + "/Reading.svc/getUserBookTagForTopic2";


    public final static String QUERY_USERBOOK_BY_TAGV3_URL = SERVER_PORT
            + "/Reading.svc/queryUserBookByTagV3";

    // 增加图书属性
    public final static String ADD_NOTBORROW_BOOKS_URL = SERVER_PORT
            + "/Reading.svc/addNotBorrowBooks";

    // 删除图书属性
    public final static String DELETE_NOTBORROW_BOOKS_URL = SERVER_PORT
            + "/Reading.svc/deleteNotBorrowBooks";


    /**
     * Sits with the add and delete not-borrow constants just above. All three are on Reading.svc.
     */
    public final static String QUERY_NOTBORROW_BOOKS_URL = SERVER_PORT
            + "/Reading.svc/queryNotBorrowBooks";

    public final static String UPDATE_SETUSERCITY_URL = SERVER_PORT
            + "/Reading.svc/setCurrentUserCity";

    /**
     * GET_HOME_FIND_BOOK_URL next reaches getHomeFindBookTag, and GET_FIND_BOOK_TAG_BY_AGES_URL
     * reaches getFindBookTagByAges. These are three separate paths.
     */
    public final static String GET_FIND_BOOK_TAG_URL = SERVER_PORT
            + "/Reading.svc/getFindBookTag";

    public final static String GET_HOME_FIND_BOOK_URL = SERVER_PORT
            + "/Reading.svc/getHomeFindBookTag";

    public final static String BORROW_SEE_TABOOKS_URL = SERVER_PORT
            + "/Reading.svc/borrowSeeTaBook";

    public final static String RECOMMEND_BOOKV2_4_URL = SERVER_PORT
            + "/Reading.svc/recommendBookV2_4";

    public final static String QUERY_ANDROIDREADEDFEED_URL = SERVER_PORT
            + "/Reading.svc/queryAndroidReadedFeed";

    /**
     * This constant and the next are both setReadingBbsTopic...Flag routes. They differ only by
     * Top versus Recommend in the path.
     */
    public final static String TOP_READING_BBS_TOPIC_URL = SERVER_PORT
            + "/Reading.svc/setReadingBbsTopicTopFlag";

    public final static String FRECOMMEND_READING_BBS_TOPIC_URL = SERVER_PORT
            + "/Reading.svc/setReadingBbsTopicRecommendFlag";

    public final static String REPORT_READING_BBS_TOPIC_URL = SERVER_PORT
            + "/Reading.svc/reportReadingBbsTopic";

    /**
     * Named RECOMMEND_BOOK_CATEGORY_URL, but the path is getRecommendBookCategoryInfo.
     */
    public final static String RECOMMEND_BOOK_CATEGORY_URL = SERVER_PORT
            + "/Reading.svc/getRecommendBookCategoryInfo";

    /**
     * The return and borrow registration paths both end in 2. Neither unsuffixed form is defined
     * here.
     */
    public final static String REGISTER_RETURN2_URL = SERVER_PORT
            + "/Reading.svc/registerReturn2";

    public final static String REGISTER_BORROW2_URL = SERVER_PORT
            + "/Reading.svc/registerBorrow2";

    /**
     * USER_FEEDBACK_URL and REGISTER_PROTOCOL below hold the same path,
     * UserService.svc/UserFeedback.
     */
    public final static String USER_FEEDBACK_URL = SERVER_PORT
            + "/UserService.svc/UserFeedback";

    /**
     * Same value as USER_FEEDBACK_URL, and no _URL ending. Changing one of the two leaves the
     * other on this path.
     */
    public final static String REGISTER_PROTOCOL = SERVER_PORT
            + "/UserService.svc/UserFeedback";


    /**
     * A fixed year-month string, not read from the clock. It stays the same until edited and
     * rebuilt, and as a constant it is copied into every class that reads it.
     */
    public static final String REPORT_MONTH = "2017-11";

    /**
     * Points at an outside host's API, not a SERVER_PORT route. It ends at the isbn segment with
     * no trailing slash, so anything appended must bring its own separator.
     */
    public final static String PARSE_DOUBAN_BOOK_URL = "https://api.douban.com/v2/book/isbn";

    /**
     * An outside search page, split over three literals that the compiler joins into one constant.
     * The percent-encoded parts are already encoded and must stay as written. The string ends in
     * field-keywords=, so a search term goes last; appending 9780000000000 puts that value right
     * after the equals sign.
     */
    public final static String PARSE_YAMAXUN_BOOK_URL = "http://www.amazon.cn/s/ref=nb_sb_noss?"
            + "__mk_zh_CN=%E4%BA%9A%E9%A9%AC%E9%80%8A%E7%BD%91%E7%AB%99&"
            + "url=search-alias%3Daps&field-keywords=";

    /**
     * Same shape as the previous constant, on a different outside host, with fewer query
     * parameters. It too ends in field-keywords=, so the term is appended at the end.
     */
    public final static String PARSE_YAMAXUN_COM_BOOK_URL = "https://www.amazon.com/s/ref=nb_sb_noss?"
            + "url=search-alias%3Daps&field-keywords=";


    /**
     * Ends in key= after a fixed, already percent-encoded filter parameter. A search term is
     * appended directly after key=, and the filter text must not be encoded a second time.
     */
    public final static String PARSE_DANGDANG_BOOK_URL = "http://search.dangdang.com/?filter=0%7C0%7C0%7C0%7C0%7C1%7C0%7C0%7C0%7C0%7C0%7C0%7C0%7C&key=";

    /**
     * A desktop browser identification string rather than one naming this app. As a compile-time
     * constant it is copied into whichever classes read it.
     */
    public final static String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0";

    /**
     * From here on each constant fits on one line, but the value pattern is unchanged: SERVER_PORT
     * plus a service path.
     */
    public final static String JUDGE_SIGN_URL = SERVER_PORT + "/Reading.svc/judgeSign";

    public final static String QUERY_BOOKREADSIGN_URL = SERVER_PORT + "/Reading.svc/queryReadSign";

    public final static String SIGN_URL = SERVER_PORT + "/Reading.svc/sign";

    public final static String PARTICIPATE_CHALLENGE_URL = SERVER_PORT + "/ReadingChallenge.svc/participateChallenge";

    /**
     * ReadingChallenge.svc routes. This constant and PUNCHV2_URL next are distinct paths, punch
     * and punchV2.
     */
    public final static String PUNCH_URL = SERVER_PORT + "/ReadingChallenge.svc/punch";

    public final static String PUNCHV2_URL = SERVER_PORT + "/ReadingChallenge.svc/punchV2";

    /**
     * The name has no V2, but the path is getPunchOfMonthV2. GET_LEARNINGGROUPPUNCHOFMONTHV2_2_URL
     * further down is a similar path on Reading.svc.
     */
    public final static String GET_PUNCHOFMONTH_URL = SERVER_PORT + "/ReadingChallenge.svc/getPunchOfMonthV2";

    public final static String BEGIN_NEXT_LEVEL_CHALLENGE_URL = SERVER_PORT + "/ReadingChallenge.svc/beginNextLevelChallenge";

    public final static String GET_CHALLENGE_SUMMARY_URL = SERVER_PORT + "/ReadingChallenge.svc/getChallengeSummary";

    public final static String GET_CHALLENGE_INFO_URL = SERVER_PORT + "/ReadingChallenge.svc/getChallengeInfo";

    /**
     * Named QUERY_, but reaching getBookFriendGroupInfo. QUERY_BOOK_GROUPSETTINGS_URL above
     * likewise maps to a get route.
     */
    public final static String QUERY_BOOK_GROUPINFO_URL = SERVER_PORT + "/Reading.svc/getBookFriendGroupInfo";

    /**
     * The path is queryGroupBookBySharer2. QUERY_LIBRARYBOOKS_URL near the end, the same name
     * without the 2, reaches queryBookFriendGroupBookVersionTwo instead.
     */
    public final static String QUERY_LIBRARYBOOKS2_URL = SERVER_PORT + "/Reading.svc/queryGroupBookBySharer2";

    public final static String QUERY_LIBRARYGUEST_URL = SERVER_PORT + "/Reading.svc/queryBookFriendGroupBookGuest";

    public final static String QUERY_BOOK_FRIEND_GROUP_URL = SERVER_PORT + "/Reading.svc/queryBookFriendGroup";

    public final static String SEARCH_BOOK_FRIEND_GROUP_BOOK_URL = SERVER_PORT + "/Reading.svc/searchBookFriendGroupBook";

    public final static String SEARCH_BOOK_FRIENDGROUP_URL = SERVER_PORT + "/Reading.svc/searchBookFriendGroup";

    public final static String QUERY_BOOK_FRIEND_URL = SERVER_PORT + "/Reading.svc/queryBookFriend2";

    public final static String SEARCH_BOOKFRIENDS2_URL = SERVER_PORT + "/Reading.svc/searchBookFriends2";

    public final static String GET_LEARNINGGROUPPUNCH_STATISTICSINFOV2_URL = SERVER_PORT + "/Reading.svc/getLearningGroupPunchStatisticsInfoV2";

    public final static String GET_LEARNING_GROUP_CHAT_ROOM_INFO_URL = SERVER_PORT + "/Reading.svc/getLearningGroupChatRoomInfo2";

    public final static String JOIN_LEARNING_GROUP_CHAT_ROOM_URL = SERVER_PORT + "/Reading.svc/joinLearningGroupChatRoom";

    public final static String EXIT_LEARNING_GROUP_CHAT_ROOM_URL = SERVER_PORT + "/Reading.svc/exitLearningGroupChatRoom";

    public final static String GET_BOOK_INFO_FOR_SCORE_URL = SERVER_PORT + "/Reading.svc/getBookInfoForScore";

    /**
     * FINISH_LEARNINGGROUPLESSON2_URL near the end reaches finishLearningGroupLesson2. The two
     * names differ in underscores and a 2.
     */
    public final static String FINISH_LEARNING_GROUP_LESSON_URL = SERVER_PORT + "/Reading.svc/finishLearningGroupLesson";

    public final static String GET_LATEST_FEED_NEAR_BY_USER_URL = SERVER_PORT + "/Reading.svc/getLatestFeedNearByUser";

    public final static String QUERY_TAREADEDFEED_V2_URL = SERVER_PORT + "/Reading.svc/queryTaReadedFeedV2";

    /**
     * The previous constant reaches queryTaReadedFeedV2. This one, named V3, reaches
     * queryTaReadedFeedV3_3.
     */
    public final static String QUERY_TAREADEDFEEDV3_URL = SERVER_PORT + "/Reading.svc/queryTaReadedFeedV3_3";

    public final static String QUERY_BOOK_USE_RATE_BY_TYPE_URL = SERVER_PORT + "/Reading.svc/queryBookUseRateByType";

    public final static String QUERY_BOOK_USE_RATE_BY_TIME_URL = SERVER_PORT + "/Reading.svc/queryBookUseRateByTime";

    public final static String GET_TOREADBOOKSTATISTICS_URL = SERVER_PORT + "/Reading.svc/getToReadBookStatistics";

    public final static String SAVE_ANDROID_INFO_URL = SERVER_PORT + "/Reading.svc/saveAndroidInfo";

    public final static String QUERY_ALL_TO_READ_BOOK_FOR_SORT_URL = SERVER_PORT + "/Reading.svc/queryAllToReadBookForSort";

    public final static String SORT_TO_READ_BOOK_URL = SERVER_PORT + "/Reading.svc/sortToReadBook";

    /**
     * Named QUERY_MYCANBORROWBOOKS_URL, but the path is getShareToGroupCanBorrowBookName.
     */
    public final static String QUERY_MYCANBORROWBOOKS_URL = SERVER_PORT + "/Reading.svc/getShareToGroupCanBorrowBookName";

    public final static String GET_FINISH_READ_COUNT_URL = SERVER_PORT + "/Reading.svc/getFinishReadCount";

    public final static String QUERY_BOOK_IN_PAGE_URL = SERVER_PORT + "/Reading.svc/queryBookInPage";

    /**
     * On ReadingChallenge.svc, although it sits among Reading.svc constants.
     */
    public final static String GET_DISCUSS_COUNT_AND_TOPIC_ID_URL = SERVER_PORT + "/ReadingChallenge.svc/getDiscussCountAndTopicId";

    public final static String QUERY_CHOSENBOOKCOMMENT_BYCATEGORY_URL = SERVER_PORT + "/Reading.svc/queryChosenBookCommentByCategory";

    /**
     * The 3 in getLearningLessonOfDay3 is route text.
     */
    public final static String GET_LEARNINGLESSONOFDAY3_URL = SERVER_PORT + "/Reading.svc/getLearningLessonOfDay3";

    public final static String GET_USERTOKEN_URL = SERVER_PORT + "/RongCloud.svc/getUserToken";

    public final static String UPDATE_USERBOOKLISTBOOK_URL = SERVER_PORT + "/Reading.svc/modifyUserBooklistBook";

    public final static String DEL_USERBOOKLISTBOOK_URL = SERVER_PORT + "/Reading.svc/deleteUserBooklistBook";

    public final static String ADD_USER_BOOKLIST_BOOK_URL = SERVER_PORT + "/Reading.svc/addUserBooklistBook";

    public final static String ADD_USERBOOKLIS_URL = SERVER_PORT + "/Reading.svc/addUserBooklist";

    public final static String BATCH_ADDUSERBOOKLISTBOOK_URL = SERVER_PORT + "/Reading.svc/batchAddUserBooklistBook";

    /**
     * Named QUERY_READTIPS_CATEGORY_URL, but the path is getReadingTipsCategory.
     * QUERY_READ_TIPS_URL next reaches queryReadingTips.
     */
    public final static String QUERY_READTIPS_CATEGORY_URL = SERVER_PORT + "/Reading.svc/getReadingTipsCategory";

    public final static String QUERY_READ_TIPS_URL = SERVER_PORT + "/Reading.svc/queryReadingTips";

    /**
     * Named ADD_USERREPORT_URL, while the path is blackReport. ADD_SETBLACK_URL near the end
     * points at setBlack.
     */
    public final static String ADD_USERREPORT_URL = SERVER_PORT + "/Reading.svc/blackReport";

    public final static String JOIN_GROUP_BY_INVITE_URL = SERVER_PORT + "/Reading.svc/joinGroupByInvite";

    public final static String ADD_INVITE_BOOKFRIEND_URL = SERVER_PORT + "/Reading.svc/inviteJoinGroup";

    public final static String IGNORE_JOIN_GROUP_INVITE_URL = SERVER_PORT + "/Reading.svc/ignoreJoinGroupInvite";

    public final static String MORE_RECOMMEND_BOOK_V2_URL = SERVER_PORT + "/Reading.svc/moreRecommendBookV2_2";

    public final static String QUERY_SCORE_EXCHANGE_URL = SERVER_PORT + "/Reading.svc/queryScoreExchange";

    public final static String QUERY_SCORE_SOURE_URL = SERVER_PORT + "/Reading.svc/queryScoreSoure";

    public final static String GET_BOOKFRIENDCOUNT_URL = SERVER_PORT + "/Reading.svc/getBookFriendCount";

    /**
     * Same path as GET_LEARNINGGROUPLEVEL1_2URL near the end. Likewise
     * JOIN_LEARNING_GROUP_LEVEL1_URL next equals JOIN_LEARNINGGROUPLEVEL1_URL there, so each of
     * these two routes has two constants.
     */
    public final static String GET_LEARNING_GROUP_LEVEL1_URL = SERVER_PORT + "/Reading.svc/getLearningGroupLevel1_2";

    public final static String JOIN_LEARNING_GROUP_LEVEL1_URL = SERVER_PORT + "/Reading.svc/joinLearningGroupLevel1";

    public final static String GET_LEARNINGGROUPPUNCHOFMONTHV2_2_URL = SERVER_PORT + "/Reading.svc/getLearningGroupPunchOfMonthV2_2";

    public final static String QUERY_MYPUBLISHEDBOOKLIST_URL = SERVER_PORT + "/Reading.svc/queryMyPublishedBooklist";

    public final static String QUERY_READING_BBSTOPIC_BYBOOK_URL = SERVER_PORT + "/Reading.svc/queryReadingBbsTopicByBook";

    public final static String QUERY_BOOK_BY_TAG_AND_AGES_URL = SERVER_PORT + "/Reading.svc/queryBookByTagAndAges";

    public final static String QUERY_READING_BBS_CAGEGORY_URL = SERVER_PORT + "/Reading.svc/queryReadingBbsCategory";

    /**
     * The path is queryPublicColumn2, while QUERY_PERSONAL_COLUMN_URL above has no number.
     */
    public final static String QUERY_PUBLIC_COLUMN_URL = SERVER_PORT + "/Reading.svc/queryPublicColumn2";

    /**
     * The path is postReadingRecordV2_2. The modify constant on the next line has the same V2_2
     * tail, while MODIFY_READING_RECORD_URL stops at V2.
     */
    public final static String POST_READING_RECORD_URL = SERVER_PORT + "/Reading.svc/postReadingRecordV2_2";

    public final static String MODIFY_READING_RECORDV2_2 = SERVER_PORT + "/Reading.svc/modifyReadingRecordV2_2";

    public final static String GET_READING_STATISTICS_V2_URL = SERVER_PORT + "/Reading.svc/getReadingStatisticsV2_2";

    public final static String GET_READING_FOOTPRINT_INFO_URL = SERVER_PORT + "/Reading.svc/getReadingFootprintInfo";

    public final static String QUERY_USERREADING_RECORDV2_URL = SERVER_PORT + "/Reading.svc/queryUserReadingRecordV2";

    /**
     * The column constants that follow fall into personal and public pairs: for-add-article
     * queries, experience-for-add queries, follow routes and in-column queries. After them come
     * personal delete, modify and create. Each is its own path.
     */
    public final static String REMOVE_EXPERIENCE_FROM_PERSONAL_COLUMN_URL = SERVER_PORT + "/Reading.svc/removeExperienceFromPersonalColumn";

    public final static String QUERY_PERSONAL_COLUMN_FOR_ADD_ARTIICLE_URL = SERVER_PORT + "/Reading.svc/queryPersonalColumnForAddArticle";

    public final static String QUERY_PUBLIC_COLUMN_FOR_ADD_ARTIICLE_URL = SERVER_PORT + "/Reading.svc/queryPublicColumnForAddArticle";

    public final static String QUERY_EXPERIENCE_FOR_ADD_TO_PUBLIC_COLUMN_URL = SERVER_PORT + "/Reading.svc/queryExperienceForAddToPublicColumn";

    public final static String QUERY_EXPERIENCE_FOR_ADD_TO_PERSONAL_COLUMN_URL = SERVER_PORT + "/Reading.svc/queryExperienceForAddToPersonalColumn";

    public final static String QUERY_USER_PERSONAL_COLUMN_URL = SERVER_PORT + "/Reading.svc/queryUserPersonalColumn";

    public final static String FOLLOW_PERSONAL_COLUMN_URL = SERVER_PORT + "/Reading.svc/followPersonalColumn";

    public final static String QUERY_EXPERIENCE_IN_PUBLIC_COLUMN_URL = SERVER_PORT + "/Reading.svc/queryExperienceInPublicColumn";

    public final static String FOLLOW_PUBLIC_COLUMN_URL = SERVER_PORT + "/Reading.svc/followPublicColumn";

    public final static String QUERY_EXPERIENCE_IN_PERSONAL_COLUMN_URL = SERVER_PORT + "/Reading.svc/queryExperienceInPersonalColumn";

    public final static String GET_PUBLIC_COLUMN_CATEGORY_URL = SERVER_PORT + "/Reading.svc/getPublicColumnCategory";

    public final static String DELETE_PERSONAL_COLUMN_URL = SERVER_PORT + "/Reading.svc/deletePersonalColumn";

    public final static String MODIFY_PERSONAL_COLUMN_URL = SERVER_PORT + "/Reading.svc/modifyPersonalColumn";

    public final static String CREATE_PERSONAL_COLUMN_URL = SERVER_PORT + "/Reading.svc/createPersonalColumn";

    public final static String QUERY_HOT_BOOK_V2_URL = SERVER_PORT + "/Reading.svc/queryHotBookV2";

    /**
     * Same method word as QUERY_RECENT_POPULAR_BOOK_URL higher up, but with a 2. The name puts
     * that 2 after URL.
     */
    public final static String QUERY_RECENT_POPULAR_BOOK_URL2 = SERVER_PORT + "/Reading.svc/queryRecentPopularBook2";

    public final static String UPLOAD_ANDROID_JPUSHDEVICEID_URL = SERVER_PORT + "/Reading.svc/uploadAndroidJpushDeviceId";

    public final static String GET_ALLSHOWPICTURE_ACTIVITY = SERVER_PORT + "/ShowPicture.svc/getAllShowPictureActivity";

    public final static String GET_LATEST_SHOWPICTURE_COUNT = SERVER_PORT + "/ShowPicture.svc/getLatestShowPictureCount";

    /**
     * The path is queryShowPictureActivity2. QUERY_SHOWPICTURE_URL near the end reaches
     * queryShowPicture.
     */
    public final static String QUERY_SHOW_PICTURE_ACTIVITY_URL = SERVER_PORT + "/ShowPicture.svc/queryShowPictureActivity2";

    public final static String GET_SHOWPICTURE_ACTIVITYINFO_URL = SERVER_PORT + "/ShowPicture.svc/getShowPictureActivityInfo";

    /**
     * Ends with a slash after uploadLocation, so whatever follows is appended as a new segment
     * with no separator added. FIRSTRECOMMEND_BOOK_FRIEND_URL has the same trailing slash. This
     * name has no _URL ending.
     */
    public final static String USER_UPLOADLOCATION = SERVER_PORT + "/Reading.svc/uploadLocation/";

    /**
     * The path is queryNearbyGroup3. The nearby-user constant on the next line is separate from
     * QUERY_NEARBY_USER_URL, which targets queryNearbyUser4.
     */
    public final static String QUERY_NEARBY_GROUP_URL = SERVER_PORT + "/Reading.svc/queryNearbyGroup3";

    public final static String QUERY_NEARBY_BOOKFRIEND_URL = SERVER_PORT + "/Reading.svc/queryNearbyUserForInviteJoinGroup";

    public final static String GET_CHILD_THIS_YEAR_READING_AMOUNT_URL = SERVER_PORT + "/Reading.svc/getChildThisYearReadingAmount";

    public final static String QUERY_READEDBOOKFOR_ADDBOOKLISTBOOK_URL = SERVER_PORT + "/Reading.svc/queryReadedBookForAddBooklistBook";

    public final static String QUERY_READEDBOOKFORADDBOOKTO_USERBOOKLIST_URL = SERVER_PORT + "/Reading.svc/queryReadedBookForAddBookToUserBooklistV2";

    /**
     * Compare MORE_RECOMMEND_BOOK_V2_URL's moreRecommendBookV2_2: the get prefix here and the _2
     * tail there make them different routes.
     */
    public final static String GET_MORE_RECOMMEND_BOOK_V2_URL = SERVER_PORT + "/Reading.svc/getMoreRecommendBookV2";

    public final static String FOLLOW_READING_BBS_CATEGORY_URL = SERVER_PORT + "/Reading.svc/followReadingBbsCategory";

    public final static String GET_BOOK_FEATURES_URL = SERVER_PORT + "/Reading.svc/getBookFeatures";

    /**
     * QUERY_SCORE_BOOK_UNDER_TAG_URL higher up points at queryScoreBookUnderTag. This count form
     * has its own path.
     */
    public final static String GET_SCORE_BOOK_COUNT_UNDER_TAG_URL = SERVER_PORT + "/Reading.svc/getScoreBookCountUnderTag";

    public final static String GET_FIND_BOOK_TAG_BY_AGES_URL = SERVER_PORT + "/Reading.svc/getFindBookTagByAges";

    public final static String QUERY_CHILD_READED_BOOK_BY_TAG_URL = SERVER_PORT + "/Reading.svc/queryChildReadedBookByTag";

    public final static String UPLOAD_EXPERIENCE_IMAGE_URL = SERVER_PORT + "/Reading.svc/uploadExperienceImage";

    /**
     * A SERVER_PORT route, unlike PARSE_DOUBAN_BOOK_URL, which points at an outside host.
     */
    public final static String ADD_BOOKBYDOUBAN_URL = SERVER_PORT + "/Reading.svc/addBookByDoubanJson";

    public final static String ADD_BOOKROOM_BOOK_URL = SERVER_PORT + "/Reading.svc/addBookRoomBook";

    public final static String ADD_FOLLOW_URL = SERVER_PORT + "/Reading.svc/follow";

    /**
     * Both follow and followV2 are defined, under this constant and the one above.
     */
    public final static String ADD_FOLLOW_V2_URL = SERVER_PORT + "/Reading.svc/followV2";

    public final static String ADD_IDLE_BOOKS_URL = SERVER_PORT + "/Reading.svc/addIdleBooks";

    public final static String ADD_READED_BOOK_URL = SERVER_PORT + "/Reading.svc/addReadedBook";

    public final static String ADD_SETBLACK_URL = SERVER_PORT + "/Reading.svc/setBlack";

    public final static String ADD_UNPARSED_ISBN_URL = SERVER_PORT + "/Reading.svc/addUnparsedIsbn";

    /**
     * Named ADD_USERREMARK_URL, but the path is setRemarkName.
     */
    public final static String ADD_USERREMARK_URL = SERVER_PORT + "/Reading.svc/setRemarkName";

    /**
     * The path is voteBookComment2, while FAVORITE_BOOK_COMMENT_URL higher up reaches
     * favoriteBookComment.
     */
    public final static String ADD_VOTEBOOK_COMMENT_URL = SERVER_PORT + "/Reading.svc/voteBookComment2";

    public final static String APPROVE_JOIN_BOOKROOM_REQUEST_URL = SERVER_PORT + "/Reading.svc/approveJoinBookRoomRequest";

    /**
     * Not a .svc route but an .aspx page under /web, and the string ends in ?clubFriendId=, so the
     * caller appends the id directly. With id 42 the result is SERVER_PORT followed by the page
     * path and clubFriendId=42. A value with characters outside the URL-safe set would need
     * encoding before it is appended.
     */
    public final static String APPWITHCLUBFRIENDPOINT_QUERY_URL = SERVER_PORT + "/web/appWithClubFriendPointQuery.aspx?clubFriendId=";

    public final static String BATCH_DELETE_MYBOOKS_URL = SERVER_PORT + "/Reading.svc/batchDeleteMyBook";

    public final static String BATCH_RECOMMENDBOOK_TO_BOOKLIST_URL = SERVER_PORT + "/Reading.svc/batchRecommendBookToBooklist";

    public final static String CALC_HASTHISBOOKUSER_COUNT_URL = SERVER_PORT + "/Reading.svc/calcHasThisBookUserCount";

    /**
     * cancelNotInterested here and NOT_INTERESTED_URL's notInterested are separate paths.
     */
    public final static String CANCEL_NOT_INTERESTED_URL = SERVER_PORT + "/Reading.svc/cancelNotInterested";

    public final static String CLOSE_BOOKSHELFPROMPT_URL = SERVER_PORT + "/Reading.svc/closeBookshelfPrompt";

    /**
     * The close... constants span two services. closePoster is on ReadingChallenge.svc, while the
     * close routes just before and after it are on Reading.svc.
     */
    public final static String CLOSE_POSTER_URL = SERVER_PORT + "/ReadingChallenge.svc/closePoster";

    public final static String CLOSE_RECOMMENDED_FOR_YOU_TIPS_URL = SERVER_PORT + "/Reading.svc/closeRecommendedForYouTips";

    public final static String CLOSE_USER_RECOMMEND_URL = SERVER_PORT + "/Reading.svc/closeUserRecommend";

    public final static String CLOSE_WRITING_PLAN_POSTER_URL = SERVER_PORT + "/Reading.svc/closeWritingPlanPoster";

    public final static String CREATE_BOOKROOM_BOOK_TAG_URL = SERVER_PORT + "/Reading.svc/createBookRoomBookTag";

    public final static String CREATE_BOOK_ROOM_URL = SERVER_PORT + "/Reading.svc/createBookRoom";

    /**
     * deleteBookRoomBookOwnedTag and the next constant's deleteBookRoomBookTag differ only by
     * Owned. Using the wrong constant reaches the other route.
     */
    public final static String DELETE_BOOKROOM_BOOK_OWNED_TAG_URL = SERVER_PORT + "/Reading.svc/deleteBookRoomBookOwnedTag";

    public final static String DELETE_BOOKROOM_BOOK_TAG_URL = SERVER_PORT + "/Reading.svc/deleteBookRoomBookTag";

    public final static String DELETE_BOOKROOM_BOOK_URL = SERVER_PORT + "/Reading.svc/deleteBookRoomBook";

    public final static String DELETE_BOOKROOM_COMMENT_URL = SERVER_PORT + "/Reading.svc/deleteBookRoomComment";

    public final static String DELETE_IDLE_BOOKS_URL = SERVER_PORT + "/Reading.svc/deleteIdleBooks";

    public final static String DELETE_LEARNING_GROUP_EXPERIENCE_URL = SERVER_PORT + "/Reading.svc/deleteLearningGroupExperience";

    public final static String DELETE_READINGRECORDV2BOOKRECORD_BYDATE_URL = SERVER_PORT + "/Reading.svc/deleteReadingRecordV2BookRecordByDate";

    public final static String DELETE_READING_BBS_TOPIC_URL = SERVER_PORT + "/Reading.svc/deleteReadingBbsTopic";

    public final static String DELETE_SCORE_TO_BOOK_URL = SERVER_PORT + "/Reading.svc/deleteScoreToBook";

    public final static String DELETE_TO_READ_BOOK_URL = SERVER_PORT + "/Reading.svc/deleteToReadBook";

    /**
     * A RecFeedbackForum.svc route. That segment is shared only with the feedback-forum constants
     * such as QUERY_MYFEEDBACK_URL and PUBLISH_MYFEEDBACK_URL.
     */
    public final static String DEL_MYFEEDBACK_RECOMMENT_URL = SERVER_PORT + "/RecFeedbackForum.svc/deleteReply";

    public final static String DEL_MYFEEDBACK_URL = SERVER_PORT + "/RecFeedbackForum.svc/deletePost";

    /**
     * endChallenge here and exitChallenge next are different ReadingChallenge.svc paths.
     */
    public final static String END_CHALLENGE_URL = SERVER_PORT + "/ReadingChallenge.svc/endChallenge";

    public final static String EXIT_CHALLENGE_URL = SERVER_PORT + "/ReadingChallenge.svc/exitChallenge";

    public final static String EXPORT_READED_BOOK_URL = SERVER_PORT + "/Reading.svc/exportReadedBook";

    public final static String FAVORITE_READING_BBS_TOPIC_URL = SERVER_PORT + "/Reading.svc/favoriteReadingBbsTopic";

    public final static String FINISH_LEARNINGGROUPLESSON2_URL = SERVER_PORT + "/Reading.svc/finishLearningGroupLesson2";

    public final static String FOLLOW_BOOKROOM_URL = SERVER_PORT + "/Reading.svc/followBookRoom";

    public final static String GET_2017_BOOK_RECOMMEND_HOME_INFO_URL = SERVER_PORT + "/Reading.svc/get2017BookRecommendHomeInfo";

    public final static String GET_2017_READING_REPORT_URL = SERVER_PORT + "/Reading.svc/get2017ReadingReport";

    public final static String GET_AGE_2017_BOOK_RECOMMEND_URL = SERVER_PORT + "/Reading.svc/getAge2017BookRecommend";

    public final static String GET_ALL_CHILDAGES_URL = SERVER_PORT + "/Reading.svc/getAllChildAges";

    public final static String GET_ALL_LEARNING_GROUP_LEVEL1_URL = SERVER_PORT + "/Reading.svc/getAllLearningGroupLevel1";

    public final static String GET_ALL_LEARNING_GROUP_URL = SERVER_PORT + "/Reading.svc/getAllLearningGroup2";

    public final static String GET_BOOKCOUNTFORADDIDLEBOOK_URL = SERVER_PORT + "/Reading.svc/getBookCountForAddIdleBook";

    public final static String GET_BOOKCOUNT_FOR_ADDUSERBOOKLISTBOOK_URL = SERVER_PORT + "/Reading.svc/getBookCountForAddUserBooklistBook";

    public final static String GET_BOOKFORDIRECTORYFOR_ADDUSERBOOKLISTBOOK_URL = SERVER_PORT + "/Reading.svc/getBookForDirectoryForAddUserBooklistBook";

    public final static String GET_BOOKFORDIRECTORY_FORADDIDLEBOOK_URL = SERVER_PORT + "/Reading.svc/getBookForDirectoryForAddIdleBook";

    /**
     * The directory constants come in several For... variants plus this plain getBookForDirectory.
     * The tail of each path selects its route.
     */
    public final static String GET_BOOKFORDIRECTORY_URL = SERVER_PORT + "/Reading.svc/getBookForDirectory";

    /**
     * The path is getBooklistTags2. QUERY_BOOKLIST_TAGS_URL near the end reaches the unsuffixed
     * getBooklistTags.
     */
    public final static String GET_BOOKLIST_TAGS_URL = SERVER_PORT + "/Reading.svc/getBooklistTags2";

    public final static String GET_BOOKROOM_BOOK_BY_TAG_FOR_SORT_URL = SERVER_PORT + "/Reading.svc/getBookRoomBookByTagForSort";

    /**
     * Named GET_BOOKROOM_BOOK_COUNT_URL, while the path is
     * getUnclassifiedAndClassifiedBookRoomBookCount. GET_CLASSBOOK_COUNT_URL is the form without
     * BookRoom.
     */
    public final static String GET_BOOKROOM_BOOK_COUNT_URL = SERVER_PORT + "/Reading.svc/getUnclassifiedAndClassifiedBookRoomBookCount";

    public final static String GET_BOOKROOM_BOOK_FOR_SORT_URL = SERVER_PORT + "/Reading.svc/getBookRoomBookForSort";

    public final static String GET_BOOKROOM_BOOK_TAG_URL = SERVER_PORT + "/Reading.svc/getBookRoomBookTag";

    public final static String GET_BOOKROOM_BOOK_TYPE_COUNT_BY_TAG_URL = SERVER_PORT + "/Reading.svc/getBookRoomBookTypeCountByTag";

    public final static String GET_BOOKROOM_INFO_URL = SERVER_PORT + "/Reading.svc/getBookRoomInfo";

    public final static String GET_BOOKTAGFORBOOKCLASSIFYV2_URL = SERVER_PORT + "/Reading.svc/getBookTagForBookClassifyV2";

    public final static String GET_BOOKTAG_FOR_ADDUSERBOOKLISTBOOKV2_URL = SERVER_PORT + "/Reading.svc/getBookTagForAddUserBooklistBookV2";

    public final static String GET_BOOK_COMMENT_TALENT_URL = SERVER_PORT + "/Reading.svc/getBookCommentTalent";

    public final static String GET_BOOK_COUNT_FOR_ADD_PRIVATE_URL = SERVER_PORT + "/Reading.svc/getBookCountForAddPrivateBook";

    public final static String GET_BOOK_FEED_URL = SERVER_PORT + "/Reading.svc/getBookFeed2";

    public final static String GET_BOOK_FOR_DIRECTORY_FOR_ADD_PRIVATE_BOOK_URL = SERVER_PORT + "/Reading.svc/getBookForDirectoryForAddPrivateBook";

    public final static String GET_BOOK_FOR_SORT_URL = SERVER_PORT + "/Reading.svc/getBookForSort";

    public final static String GET_BOOK_INFO_FOR_ADD_TO_READ_BOOK_URL = SERVER_PORT + "/Reading.svc/getBookInfoForAddToReadBook";

    /**
     * The path spells getBookshelfHomeInfo with a lower-case s in shelf. The path casing, not the
     * name's, is what is used.
     */
    public final static String GET_BOOK_SHELF_HOME_INFO_URL = SERVER_PORT + "/Reading.svc/getBookshelfHomeInfo";

    public final static String GET_BOOK_SORTANDALLBOOKS_URL = SERVER_PORT + "/Reading.svc/getBookSortAndAllBooks";

    /**
     * Same value as GET_BOOKTAG_FOR_ADDBOOKLISTBOOKV2_URL higher up: two constants for one route.
     */
    public final static String GET_BOOK_TAG_FOR_ADD_BOOKLIST_BOOK_URL = SERVER_PORT + "/Reading.svc/getBookTagForAddBooklistBookV2";

    public final static String GET_BOOK_TAG_FOR_ADD_IDLE_BOOKV2_URL = SERVER_PORT + "/Reading.svc/getBookTagForAddIdleBookV2";

    public final static String GET_BOOK_TAG_FOR_ADD_PRIVATE_BOOK_V2_URL = SERVER_PORT + "/Reading.svc/getBookTagForAddPrivateBookV2";

    /**
     * Same value as GET_BOOKTAGFOR_ADDTOREAD_URL higher up.
     */
    public final static String GET_BOOK_TAG_FOR_ADD_TO_READ_URL = SERVER_PORT + "/Reading.svc/getBookTagForAddToRead";

    /**
     * Same value as GET_BOOKTAG_FOR_ADDUSERBOOKLISTBOOKV2_URL a few lines up.
     */
    public final static String GET_BOOK_TAG_FOR_ADD_USER_BOOKLIST_BOOK_V2_URL = SERVER_PORT + "/Reading.svc/getBookTagForAddUserBooklistBookV2";

    public final static String GET_CHALLENGE_LEVEL_SUMMARY_URL = SERVER_PORT + "/ReadingChallenge.svc/getChallengeLevelSummary";

    public final static String GET_CHOSENBOOKLISTBOOKV2_URL = SERVER_PORT + "/Reading.svc/getChosenBooklistBookV2";

    public final static String GET_CLASSIFY_BOOK_COUNT_URL = SERVER_PORT + "/Reading.svc/getClassifyBookCount";

    public final static String GET_EDITORBOOKLIST_URL = SERVER_PORT + "/Reading.svc/getEditorBooklist";

    /**
     * The path is getExperience2, and no unsuffixed getExperience constant exists. The user-info
     * and vote-user-info constants that follow have their own paths.
     */
    public final static String GET_EXPERIENCE_URL = SERVER_PORT + "/Reading.svc/getExperience2";

    public final static String GET_EXPERIENCE_USER_INFO_URL = SERVER_PORT + "/Reading.svc/getExperienceUserInfo";

    public final static String GET_EXPERIENCE_VOTE_USERINFO_URL = SERVER_PORT + "/Reading.svc/getExperienceVoteUserInfo";

    public final static String GET_FAVORITE_COUNT_URL = SERVER_PORT + "/Reading.svc/getFavoriteCount";

    public final static String GET_FIND_BOOK_HOME_INFO_URL = SERVER_PORT + "/Reading.svc/getFindBookHomeInfo3";

    public final static String GET_HAS_NEWFEED_URL = SERVER_PORT + "/Reading.svc/hasNewFeed";

    public final static String GET_HOMEEXPERIENCECATEGORYINFO_URL = SERVER_PORT + "/Reading.svc/getHomeExperienceCategoryInfo";

    /**
     * The 9 in getHomePoster9 is route text.
     */
    public final static String GET_HOME_POSTER_URL = SERVER_PORT + "/Reading.svc/getHomePoster9";

    public final static String GET_HOT_BOOK_AGES_URL = SERVER_PORT + "/Reading.svc/getHotBookAges";

    /**
     * Reaches getJoinedBookFriendGroup. The VersionTwo form is
     * GET_JOINED_BOOKFRIENDGROUP_VERSIONTWO_URL higher up.
     */
    public final static String GET_JOINED_BOOKFRIENDGROU_URL = SERVER_PORT + "/Reading.svc/getJoinedBookFriendGroup";

    public final static String GET_LATEST_USED_BOOKROOM_TAG_URL = SERVER_PORT + "/Reading.svc/getLatestUsedBookRoomBookTag";

    public final static String GET_LEARNINGGROUPLEVEL1AND3_URL = SERVER_PORT + "/Reading.svc/getLearningGroupLevel1And3";

    /**
     * Same value as GET_LEARNING_GROUP_LEVEL1_URL. Here the 2 sits right before URL in the name.
     */
    public final static String GET_LEARNINGGROUPLEVEL1_2URL = SERVER_PORT + "/Reading.svc/getLearningGroupLevel1_2";

    public final static String GET_LEARNINGGROUPLEVEL3_URL = SERVER_PORT + "/Reading.svc/getLearningGroupLevel3";

    public final static String GET_LEARNINGGROUPLEVELBOOK_URL = SERVER_PORT + "/Reading.svc/getLearningGroupLevelBook2";

    public final static String GET_LEARNINGGROUPLEVEL_FORWRITEEXPERIENCE2_URL = SERVER_PORT + "/Reading.svc/getLearningGroupLevelForWriteExperience2";

    public final static String GET_LEARNING_GROUP_EXPERIENCE_URL = SERVER_PORT + "/Reading.svc/getLearningGroupExperience";

    public final static String GET_LEARNING_GROUP_FOR_QUERY_EXPERIENCE_URL = SERVER_PORT + "/Reading.svc/getLearningGroupLevelForQueryExperience";

    public final static String GET_LEARNING_GROUP_LEVEL3_INFO_URL = SERVER_PORT + "/Reading.svc/getLearningGroupLevel3Info";

    public final static String GET_LEARNING_GROUP_LEVEL_FOR_QUERY_JOIN_USER_URL = SERVER_PORT + "/Reading.svc/getLearningGroupLevelForQueryJoinUser";

    public final static String GET_LEARNING_GROUP_LEVEL_FOR_QUERY_NOTES_URL = SERVER_PORT + "/Reading.svc/getLearningGroupLevelForQueryNotes";

    public final static String GET_LEARNING_GROUP_LEVEL_FOR_WRITE_NOTES_URL = SERVER_PORT + "/Reading.svc/getLearningGroupLevelForWriteNotes";

    /**
     * This constant and GET_MYBOOK_WISHLISTTAG_URL, two lines down, hold the same path,
     * getMyBookWishlistTag.
     */
    public final static String GET_MYBOOKWISHLISTTAG_URL = SERVER_PORT + "/Reading.svc/getMyBookWishlistTag";

    public final static String GET_MYBOOK_OWNEDTAG_URL = SERVER_PORT + "/Reading.svc/getMyBookOwnedTag";

    public final static String GET_MYBOOK_WISHLISTTAG_URL = SERVER_PORT + "/Reading.svc/getMyBookWishlistTag";

    public final static String GET_NEWBIE_TASK_PACKAGE_URL = SERVER_PORT + "/Reading.svc/getNewbieTaskPackageFinishState";

    /**
     * The path ends in Classify3, while GET_USERBOOKTAGFORCLASSIFY_URL higher up ends in
     * Classify4.
     */
    public final static String GET_OTHERUSERBOOKTAGFORCLASSIFY_URL = SERVER_PORT + "/Reading.svc/getUserBookTagForClassify3";

    /**
     * getReadedFeedV2 here and getReadedFeedV3 next. QUERY_READEDFEEDV2_URL further on reaches
     * queryReadedFeedV3_4 despite the V2 in its name.
     */
    public final static String GET_READEDFEEDV2_URL = SERVER_PORT + "/Reading.svc/getReadedFeedV2";

    public final static String GET_READEDFEEDV3_URL = SERVER_PORT + "/Reading.svc/getReadedFeedV3";

    public final static String GET_READED_PEOPLE_FOR_TAG_FILTERING_URL = SERVER_PORT + "/Reading.svc/getReadedPeopleForTagFiltering";

    public final static String GET_READED_PEOPLE_URL = SERVER_PORT + "/Reading.svc/getReadedPeople";

    public final static String GET_READED_TAG_URL = SERVER_PORT + "/Reading.svc/getReadedTag";

    public final static String GET_READING_BBS_CAGEGORY_URL = SERVER_PORT + "/Reading.svc/getReadingBbsCategory";

    public final static String GET_READING_BBS_TOPIC_URL = SERVER_PORT + "/Reading.svc/getReadingBbsTopic";

    /**
     * The path is getReadingReportHomeInfo4. GET_READING_REPORT_URL next reaches getReadingReport.
     */
    public final static String GET_READING_REPORT_HOME_INFO_URL = SERVER_PORT + "/Reading.svc/getReadingReportHomeInfo4";

    public final static String GET_READING_REPORT_URL = SERVER_PORT + "/Reading.svc/getReadingReport";

    /**
     * The read-together constants here are on ReadingChallenge.svc, as is JOIN_READTOGETHER_URL
     * further down.
     */
    public final static String GET_READTOGETHERFEED_URL = SERVER_PORT + "/ReadingChallenge.svc/getReadTogetherFeed";

    public final static String GET_READTOGETHER_INFO_URL = SERVER_PORT + "/ReadingChallenge.svc/getReadTogetherInfo";

    public final static String GET_READTOGETHER_STATISTICSINFO_URL = SERVER_PORT + "/ReadingChallenge.svc/getReadTogetherStatisticsInfo";

    public final static String GET_RECOMMENDEDBOOK_AND_CHOSENBOOKCOMMENT_URL = SERVER_PORT + "/Reading.svc/getRecommendedBookAndChosenBookComment4";

    public final static String GET_RECOMMEND_BOOK_V2_URL = SERVER_PORT + "/Reading.svc/getRecommendBookV2";

    public final static String GET_REPEATREADINGBOOK_URL = SERVER_PORT + "/Reading.svc/getRepeatReadingBook";

    public final static String GET_REPEAT_READING_PEOPLE_URL = SERVER_PORT + "/Reading.svc/getRepeatReadingPeople";

    public final static String GET_SHOW_PICTURE_INFO_URL = SERVER_PORT + "/ShowPicture.svc/getShowPictureInfo";

    /**
     * The path is getUnReadLoveMessageCount4. MSG_MAINMSG_URL higher up reaches
     * getUnReadMessageCount18.
     */
    public final static String GET_UNREADLOVEMESSAGECOUNT_URL = SERVER_PORT + "/Reading.svc/getUnReadLoveMessageCount4";

    public final static String GET_USER_BOOK_TAG_FOR_BORROWOUT_URL = SERVER_PORT + "/Reading.svc/getUserBookTagForBorrowOut";

    public final static String GET_USER_BOOK_TAG_FOR_READING_RECORD_URL = SERVER_PORT + "/Reading.svc/getUserBookTagForReadingRecord";

    public final static String GET_USER_BOOK_TAG_FOR_SORT_URL = SERVER_PORT + "/Reading.svc/getUserBookTagForSort";

    /**
     * meAndTaHaveBook here and meAndTaWantToReadBook next. The latter differs from
     * MEANDTA_WANTTOREADBOOKMATCH_URL's path by the Match tail.
     */
    public final static String GET_WEBOTH_HAVEBOOK_URL = SERVER_PORT + "/Reading.svc/meAndTaHaveBook";

    public final static String GET_WEBOTH_WANTREADBOOK_URL = SERVER_PORT + "/Reading.svc/meAndTaWantToReadBook";

    public final static String GET_WE_USED_BOOK_TAG_URL = SERVER_PORT + "/Reading.svc/getWeUsedBookTag";

    /**
     * Both VersionTwo and the trailing 8 are route text.
     */
    public final static String HAS_NEWFOLLOW_FEEDVERSIONTWOORTOPIC_URL = SERVER_PORT + "/Reading.svc/hasNewFollowFeedVersionTwoOrTopic8";

    public final static String INCREASE_PUSH_VIEW_COUNT_URL = SERVER_PORT + "/Reading.svc/increasePushViewCount";

    public final static String INCREASE_SHOW_PICTURE_FORWARD_COUNT_URL = SERVER_PORT + "/ShowPicture.svc/increaseShowPictureForwardCount";

    public final static String IS_ISBNINUNPARSEDTABLE_URL = SERVER_PORT + "/Reading.svc/isIsbnInUnparsedTable";

    public final static String IS_TO_READ_BOOK_URL = SERVER_PORT + "/Reading.svc/isToReadBook";

    public final static String JOIN_BOOKROOM_REQUEST_URL = SERVER_PORT + "/Reading.svc/joinBookRoomRequest";

    public final static String JOIN_LEARNINGGROUPLEVEL1_URL = SERVER_PORT + "/Reading.svc/joinLearningGroupLevel1";

    public final static String JOIN_LEARNING_GROUP_URL = SERVER_PORT + "/Reading.svc/joinLearningGroup";

    public final static String JOIN_READTOGETHER_URL = SERVER_PORT + "/ReadingChallenge.svc/joinReadTogether";

    /**
     * Three learning-group punch constants: learningGroupPunch2 here, learningGroupPunchV2 next
     * and learningGroupPunch after it. The 2 and V2 forms are distinct paths.
     */
    public final static String LEARNING_GROUPPUNCH2_URL = SERVER_PORT + "/Reading.svc/learningGroupPunch2";

    public final static String LEARNING_GROUPPUNCHV2_URL = SERVER_PORT + "/Reading.svc/learningGroupPunchV2";

    public final static String LEARNING_GROUP_PUNCH_URL = SERVER_PORT + "/Reading.svc/learningGroupPunch";

    public final static String MODIFY_BOOKROOM_BOOK_TAG_NAME_URL = SERVER_PORT + "/Reading.svc/modifyBookRoomBookTagName";

    public final static String MODIFY_BOOKROOM_COMMENT_URL = SERVER_PORT + "/Reading.svc/modifyBookRoomComment";

    public final static String MODIFY_BOOK_ROOM_URL = SERVER_PORT + "/Reading.svc/modifyBookRoom";

    /**
     * ModifyChild, capitalised, under UserService.svc. UPDATE_MYCHILD_URL higher up reaches
     * ChildInfo.svc/modify on another service, and REMOVE_CHILD_URL likewise sits on
     * UserService.svc apart from ChildInfo.svc/delete.
     */
    public final static String MODIFY_CHILD_URL = SERVER_PORT + "/UserService.svc/ModifyChild";

    public final static String MODIFY_FINISH_DAYS_URL = SERVER_PORT + "/ReadingChallenge.svc/modifyFinishDays";

    public final static String MODIFY_LEARNINGGROUPEXPERIENCE_URL = SERVER_PORT + "/Reading.svc/modifyLearningGroupExperience";

    public final static String MODIFY_NO_ISBN_BOOK_URL = SERVER_PORT + "/Reading.svc/modifyNoIsbnBook";

    /**
     * This constant and the two after it map to hasNew... paths on Reading.svc, while
     * MSG_NREPLY_URL higher up is on RecFeedbackForum.svc.
     */
    public final static String MSG_NBC_URL = SERVER_PORT + "/Reading.svc/hasNewRecommendedBookComment";

    public final static String MSG_NBL_URL = SERVER_PORT + "/Reading.svc/hasNewBooklist";

    public final static String MSG_NRT_URL = SERVER_PORT + "/Reading.svc/hasNewReadingTips";

    public final static String MYANDFOLLOW_READINGRECORDV2_URL = SERVER_PORT + "/Reading.svc/queryMyAndFollowReadingRecordV2";

    /**
     * The path is myBookWhoWantToReadVersionTwo. QUERY_MYBOOKWHOWRANTTOREAD_URL reaches plain
     * myBookWhoWantToRead.
     */
    public final static String MYBOOK_WHOWANTTOREAD_VERSIONTWO_URL = SERVER_PORT + "/Reading.svc/myBookWhoWantToReadVersionTwo";

    public final static String NOT_INTERESTED_URL = SERVER_PORT + "/Reading.svc/notInterested";

    public final static String PERFECTION_BOOK_URL = SERVER_PORT + "/Reading.svc/perfectionBook";

    public final static String POST_BOOKROOM_COMMENT_URL = SERVER_PORT + "/Reading.svc/postBookRoomComment";

    public final static String POST_READING_BBSREPLY_URL = SERVER_PORT + "/Reading.svc/postReadingBbsReply2";

    public final static String PUBLISH_MYFEEDBACK_URL = SERVER_PORT + "/RecFeedbackForum.svc/post";

    /**
     * Same value as QUERY_ALL_TO_READ_BOOK_URL higher up.
     */
    public final static String QUERY_ALLTOREADBOOK_URL = SERVER_PORT + "/Reading.svc/queryAllToReadBook";

    /**
     * Named QUERY_ALLUSERBOOKLISTBOOKS_URL, but the path is getAllUserBooklistBookForSort.
     */
    public final static String QUERY_ALLUSERBOOKLISTBOOKS_URL = SERVER_PORT + "/Reading.svc/getAllUserBooklistBookForSort";

    public final static String QUERY_BOOKINFO_FORSCANADDCATEGORY_URL = SERVER_PORT + "/Reading.svc/queryBookInfoForScanAddCategory";

    public final static String QUERY_BOOKLIST_FOR_ADD_BOOK_URL = SERVER_PORT + "/Reading.svc/queryBooklistForAddBook";

    public final static String QUERY_BOOKLIST_TAGS_URL = SERVER_PORT + "/Reading.svc/getBooklistTags";

    public final static String QUERY_BOOKROOM_BOOK_BY_CLASSIFIED_URL = SERVER_PORT + "/Reading.svc/queryBookRoomBookByWhetherClassified";

    public final static String QUERY_BOOKROOM_BOOK_BY_TAG_URL = SERVER_PORT + "/Reading.svc/queryBookRoomBookByTag";

    public final static String QUERY_BOOKROOM_BOOK_COUNT_URL = SERVER_PORT + "/Reading.svc/queryBookRoomBookCount";

    public final static String QUERY_BOOKROOM_BOOK_URL = SERVER_PORT + "/Reading.svc/queryBookRoomBook";

    public final static String QUERY_BOOKROOM_COMMENT_URL = SERVER_PORT + "/Reading.svc/queryBookRoomComment";

    public final static String QUERY_BOOK_COMMENT_V2_URL = SERVER_PORT + "/Reading.svc/queryBookCommentV2";

    public final static String QUERY_BOOK_FOR_CLASSIFY_URL = SERVER_PORT + "/Reading.svc/queryBookForClassify";

    public final static String QUERY_BOOK_FRIEND_V2_URL = SERVER_PORT + "/Reading.svc/queryBookFriendV2";

    public final static String QUERY_BOOK_ROOM_URL = SERVER_PORT + "/Reading.svc/queryBookRoom";

    /**
     * Named QUERY_BOOL_FRIEND_FEED_URL, and the path is queryBookFriendFeed3.
     */
    public final static String QUERY_BOOL_FRIEND_FEED_URL = SERVER_PORT + "/Reading.svc/queryBookFriendFeed3";

    /**
     * Named QUERY_BORROWCOUNT_URL, but the path is getBorrowingCounts2.
     */
    public final static String QUERY_BORROWCOUNT_URL = SERVER_PORT + "/Reading.svc/getBorrowingCounts2";

    public final static String QUERY_BORROWINBOOK_URL = SERVER_PORT + "/Reading.svc/queryCanBorrowInBook";

    public final static String QUERY_BORROW_INRECORD2_URL = SERVER_PORT + "/Reading.svc/queryBorrowInRecord2";

    public final static String QUERY_BORROW_OUTRECORD2_URL = SERVER_PORT + "/Reading.svc/queryBorrowOutRecord2";

    /**
     * Same value as GET_SHARE_BOOK_CANBORROWANDBORROWOUTCOUNT_URL higher up.
     */
    public final static String QUERY_CANBORROWCOUNT_URL = SERVER_PORT + "/Reading.svc/getTaShareBookCanBorrowAndBorrowOutCount";

    public final static String QUERY_CHOSENBOOKCOMMENT2_URL = SERVER_PORT + "/Reading.svc/queryChosenBookComment2";

    /**
     * ByCategory here, ByCategoryV2 next and ByLabel after it are three separate paths.
     */
    public final static String QUERY_EXPERIENCE_BY_CATEGORY_URL = SERVER_PORT + "/Reading.svc/queryExperienceByCategory";

    public final static String QUERY_EXPERIENCE_BY_CATEGORY_V2_URL = SERVER_PORT + "/Reading.svc/queryExperienceByCategoryV2";

    public final static String QUERY_EXPERIENCE_BY_LABEL_URL = SERVER_PORT + "/Reading.svc/queryExperienceByLabel";

    public final static String QUERY_EXPERIENCE_REPLY_URL = SERVER_PORT + "/Reading.svc/queryExperienceReply";

    public final static String QUERY_IDLEBOOKS_URL = SERVER_PORT + "/Reading.svc/queryIdleBooks";

    public final static String QUERY_LEARNINGGROUPREADINGRECORD_URL = SERVER_PORT + "/Reading.svc/queryLearningGroupReadingRecord";

    public final static String QUERY_LEARNINGGROUPTOPIC_URL = SERVER_PORT + "/Reading.svc/queryLearningGroupTopic";

    /**
     * The path is queryBookFriendGroupBookVersionTwo, unrelated to QUERY_LIBRARYBOOKS2_URL's
     * queryGroupBookBySharer2.
     */
    public final static String QUERY_LIBRARYBOOKS_URL = SERVER_PORT + "/Reading.svc/queryBookFriendGroupBookVersionTwo";

    public final static String QUERY_MYBOOKBYADDTIMEFORADDIDLEBOOK_URL = SERVER_PORT + "/Reading.svc/queryMyBookByAddTimeForAddIdleBook";

    public final static String QUERY_MYBOOKFORADDIDLEBOOKV2_URL = SERVER_PORT + "/Reading.svc/queryMyBookForAddIdleBookV2";

    /**
     * Named QUERYMYBOOKWHOWRANTTOREAD_URL, and the path is myBookWhoWantToRead.
     */
    public final static String QUERY_MYBOOKWHOWRANTTOREAD_URL = SERVER_PORT + "/Reading.svc/myBookWhoWantToRead";

    public final static String QUERY_MYBOOK_FEED_URL = SERVER_PORT + "/Reading.svc/queryMyBookFeed2";

    public final static String QUERY_MYSHAREBOOKS_URL = SERVER_PORT + "/Reading.svc/queryMyBookForGroupShare";

    public final static String QUERY_MYSHAREDELETEBOOK_URL = SERVER_PORT + "/Reading.svc/queryMyShareBookForDelete";

    public final static String QUERY_MY_BOOK_BY_ADD_TIME_FOR_ADD_BOOKLIST_URL = SERVER_PORT + "/Reading.svc/queryMyBookByAddTimeForAddBooklistBook";

    public final static String QUERY_MY_BOOK_BY_ADD_TIME_FOR_ADD_CLASSIFY_URL = SERVER_PORT + "/Reading.svc/queryMyBookByAddTimeForBookClassify";

    public final static String QUERY_MY_BOOK_BY_ADD_TIME_FOR_ADD_PRIVATE_URL = SERVER_PORT + "/Reading.svc/queryMyBookByAddTimeForAddPrivateBook";

    public final static String QUERY_MY_BOOK_BY_ADD_TIME_FOR_ADD_TO_READ_URL = SERVER_PORT + "/Reading.svc/queryMyBookByAddTimeForAddToRead";

    /**
     * The add-time query constants each pick a route by their For... tail. This one's path drops
     * the For: queryMyBookByAddTimeAddUserBooklistBook.
     */
    public final static String QUERY_MY_BOOK_BY_ADD_TIME_FOR_ADD_USER_BOOKLIST_URL = SERVER_PORT + "/Reading.svc/queryMyBookByAddTimeAddUserBooklistBook";

    public final static String QUERY_MY_BOOK_BY_TAG_FOR_ADD_READED_BOOK_URL = SERVER_PORT + "/Reading.svc/queryMyBookByTagForAddReadedBook";

    public final static String QUERY_MY_BOOK_FOR_ADD_PRIVATE_BOOK_V2_URL = SERVER_PORT + "/Reading.svc/queryMyBookForAddPrivateBookV2";

    public final static String QUERY_MY_BOOK_FOR_READING_RECORD_URL = SERVER_PORT + "/Reading.svc/queryMyBookForReadingRecord";

    public final static String QUERY_MY_LEARNING_GROUP_EXPERIENCE_URL = SERVER_PORT + "/Reading.svc/queryMyLearningGroupExperience";

    public final static String QUERY_NEARBY_BOOKROOM_URL = SERVER_PORT + "/Reading.svc/queryNearbyBookRoom";

    /**
     * No _URL ending, yet a full endpoint address for queryPrizeForFreeBook.
     */
    public final static String QUERY_PRIZEFOR_FREEBOOK = SERVER_PORT + "/Reading.svc/queryPrizeForFreeBook";

    public final static String QUERY_READEDBOOK2_URL = SERVER_PORT + "/Reading.svc/queryReadedBook2";

    public final static String QUERY_READEDBOOK_BYMONTH_URL = SERVER_PORT + "/Reading.svc/queryReadedBookByMonth";

    public final static String QUERY_READEDFEEDV2_URL = SERVER_PORT + "/Reading.svc/queryReadedFeedV3_4";

    public final static String QUERY_READED_BOOK_FOR_TAG_FILTERING_URL = SERVER_PORT + "/Reading.svc/queryReadedBookForTagFiltering";

    /**
     * V5 here and V6 next sit alongside the V7 and V7_2 constants higher up. All are distinct
     * paths.
     */
    public final static String QUERY_READED_BOOK_V5_URL = SERVER_PORT + "/Reading.svc/queryReadedBookV5";

    public final static String QUERY_READED_BOOK_V6_URL = SERVER_PORT + "/Reading.svc/queryReadedBookV6";

    public final static String QUERY_READING_BBS_REPLY2_URL = SERVER_PORT + "/Reading.svc/queryReadingBbsReply2";

    /**
     * Named TOPIC2, but the path is queryReadingBbsTopic3.
     */
    public final static String QUERY_READING_BBS_TOPIC2_URL = SERVER_PORT + "/Reading.svc/queryReadingBbsTopic3";

    public final static String QUERY_READING_BBS_TOPIC_BY_CATEGORY_URL = SERVER_PORT + "/Reading.svc/queryReadingBbsTopicByCategory";

    public final static String QUERY_READING_BBS_TOPIC_BY_USER_URL = SERVER_PORT + "/Reading.svc/queryReadingBbsTopicByUser";

    public final static String QUERY_READING_EXPERIENCE_BY_TIME_URL = SERVER_PORT + "/Reading.svc/queryReadingExperienceByTime";

    public final static String QUERY_READING_EXPERIENCE_BY_TYPE_URL = SERVER_PORT + "/Reading.svc/queryReadingExperienceByType";

    public final static String QUERY_READ_COMPLETE_BOOK_URL = SERVER_PORT + "/Reading.svc/queryReadCompleteBook";

    public final static String QUERY_RECOMMENDED_READINGBBSTOPIC2_URL = SERVER_PORT + "/Reading.svc/queryRecommendedReadingBbsTopic2";

    public final static String QUERY_RECOMMENDREASON_URL = SERVER_PORT + "/Reading.svc/queryBooklistRecommendReason";

    public final static String QUERY_RECOMMEND_USERBOOKLIST_URL = SERVER_PORT + "/Reading.svc/queryRecommendUserBooklist2";

    /**
     * This constant and the next both hold queryTaShareToGroupBook2.
     */
    public final static String QUERY_SHARETOGROUPBOOK_URL = SERVER_PORT + "/Reading.svc/queryTaShareToGroupBook2";

    public final static String QUERY_SHARE_GROUPBOOK_URL = SERVER_PORT + "/Reading.svc/queryTaShareToGroupBook2";

    public final static String QUERY_SHOWPICTURE_URL = SERVER_PORT + "/ShowPicture.svc/queryShowPicture";

    /**
     * Named QUERY_TAGFORGROUPSHARE_URL, but the path is getBookTagForGroupShare.
     */
    public final static String QUERY_TAGFORGROUPSHARE_URL = SERVER_PORT + "/Reading.svc/getBookTagForGroupShare";

    public final static String QUERY_TO_READ_BOOK_URL = SERVER_PORT + "/Reading.svc/queryToReadBook";

    public final static String QUERY_USERBOOKLISTBOOKFORDELETEBOOK_URL = SERVER_PORT + "/Reading.svc/queryUserBooklistBookForDeleteBook";

    public final static String QUERY_USER_BOOK_BY_TAG_V2_URL = SERVER_PORT + "/Reading.svc/queryUserBookByTagV2";

    public final static String QUERY_VOTE_USER_INFO_URL = SERVER_PORT + "/Reading.svc/queryVoteUserInfo";

    public final static String QUERY_WHOWANTREADTHISBOOK_URL = SERVER_PORT + "/Reading.svc/whoWantToReadThisBook2";

    public final static String QUERY_WISHLISTV2_URL = SERVER_PORT + "/Reading.svc/queryWishlistV2";

    public final static String QUERY_WORKSCOLLECTIONV2_URL = SERVER_PORT + "/Reading.svc/queryWorksCollectionV2";

    public final static String REMOVE_CHILD_URL = SERVER_PORT + "/UserService.svc/RemoveChild";

    public final static String SAVE_ANDROIDEXCEPTION_URL = SERVER_PORT + "/Reading.svc/saveAndroidException";

    public final static String SEARCH_BOOKFORADDIDLEBOOK_URL = SERVER_PORT + "/Reading.svc/searchBookForAddIdleBook";

    public final static String SEARCH_BOOKFORADDPRIVATEBOOK_URL = SERVER_PORT + "/Reading.svc/searchBookForAddPrivateBook";

    public final static String SEARCH_BOOKFORADDUSER_BOOKLISTBOOK_URL = SERVER_PORT + "/Reading.svc/searchBookForAddUserBooklistBook";

    public final static String SEARCH_BOOKFORADD_BOOKLISTBOOK_URL = SERVER_PORT + "/Reading.svc/searchBookForAddBooklistBook";

    public final static String SEARCH_BOOKFORBOOKCLASSIFY_URL = SERVER_PORT + "/Reading.svc/searchBookForBookClassify";

    public final static String SEARCH_BOOKFOR_ADDTOREAD_URL = SERVER_PORT + "/Reading.svc/searchBookForAddToRead";

    public final static String SEARCH_BOOKROOM_BOOK_COUNT_URL = SERVER_PORT + "/Reading.svc/searchBookRoomBookCount";

    public final static String SEARCH_BOOKROOM_BOOK_TAG_URL = SERVER_PORT + "/Reading.svc/searchBookRoomBookTag";

    public final static String SEARCH_BOOKROOM_BOOK_URL = SERVER_PORT + "/Reading.svc/searchBookRoomBook";

    public final static String SEARCH_BOOKROOM_URL = SERVER_PORT + "/Reading.svc/searchBookRoom";

    /**
     * Named SEARCH_BOOK_LIST_URL, but the path is searchUserBooklist.
     */
    public final static String SEARCH_BOOK_LIST_URL = SERVER_PORT + "/Reading.svc/searchUserBooklist";

    /**
     * Same value as QUERY_BOOKS_URL higher up, searchBookNew. SEARCH_BOOKV3_URL reaches
     * searchBookV3.
     */
    public final static String SEARCH_BOOK_NEW_URL = SERVER_PORT + "/Reading.svc/searchBookNew";

    public final static String SEARCH_BOOK_TRANSFER_URL = SERVER_PORT + "/Reading.svc/searchBookTransfer";

    public final static String SEARCH_EXPERIENCE_URL = SERVER_PORT + "/Reading.svc/searchExperience";

    /**
     * Named SEARCH_ISHLIST_URL, and the path is searchWishlist.
     */
    public final static String SEARCH_ISHLIST_URL = SERVER_PORT + "/Reading.svc/searchWishlist";

    public final static String SEARCH_MY_BOOK_URL = SERVER_PORT + "/Reading.svc/searchMyBook";

    public final static String SEARCH_PUBLICCOLUMN_URL = SERVER_PORT + "/Reading.svc/searchPublicColumn";

    /**
     * The path is searchUserV2. QUERY_BOOKFRIEND_URL higher up reaches searchUser.
     */
    public final static String SEARCH_USER_V2_URL = SERVER_PORT + "/Reading.svc/searchUserV2";

    public final static String SET_BOOKROOM_BOOK_COUNT_URL = SERVER_PORT + "/Reading.svc/setBookRoomBookCount";

    public final static String SET_BOOKROOM_BOOK_OWNED_TAG_URL = SERVER_PORT + "/Reading.svc/setBookRoomBookOwnedTag";

    public final static String SET_BOOKROOM_STATUS_URL = SERVER_PORT + "/Reading.svc/setBookRoomStatus";

    public final static String SET_WHETHERUSEBOOK_SYSTEMCATEGORY_URL = SERVER_PORT + "/Reading.svc/setWhetherUseBookSystemCategory";

    public final static String SORT_BOOKROOM_BOOK_BY_TAG_URL = SERVER_PORT + "/Reading.svc/sortBookRoomBookByTag";

    public final static String SORT_BOOKROOM_BOOK_TAG_URL = SERVER_PORT + "/Reading.svc/sortBookRoomBookTag";

    public final static String SORT_BOOKROOM_BOOK_URL = SERVER_PORT + "/Reading.svc/sortBookRoomBook";

    /**
     * sortUserBooklistBook2. UPDATE_ALLUSERBOOKLISTBOOKS_URL holds the unsuffixed
     * sortUserBooklistBook.
     */
    public final static String SORT_USER_BOOKLIST_BOOK_URL = SERVER_PORT + "/Reading.svc/sortUserBooklistBook2";

    public final static String SORT_USER_BOOK_TAG_URL = SERVER_PORT + "/Reading.svc/sortUserBookTag2";

    public final static String UPDATE_BOOKCHATTIME_URL = SERVER_PORT + "/Reading.svc/updateBookChatTime";

    public final static String UPDATE_LATEST_LOGIN_TIME_URL = SERVER_PORT + "/Reading.svc/updateLatestLoginTime";

    /**
     * modifyReply, on RecFeedbackForum.svc with the other feedback-forum reply routes.
     */
    public final static String UPDATE_MYFEEDBACK_RECOMMENT_URL = SERVER_PORT + "/RecFeedbackForum.svc/modifyReply";

    /**
     * The path is viewBooklistBasicInfo3. QUERY_USERBOOKLISTINFO_URL reaches
     * getUserBooklistBasicInfo.
     */
    public final static String VIEW_BOOKLISTBASICINFO_URL = SERVER_PORT + "/Reading.svc/viewBooklistBasicInfo3";

    /**
     * voteBooklistBook, without the 2 that VOTE_BOOKLIST_BOOK_URL higher up carries.
     */
    public final static String VOTE_BOOKLISTBOOK_URL = SERVER_PORT + "/Reading.svc/voteBooklistBook";

    public final static String VOTE_EXPERIENCE_URL = SERVER_PORT + "/Reading.svc/voteExperience";

    /**
     * Same value as ADD_BOOKLISTVOTE_URL. VOTE_V2_URL next reaches voteV2.
     */
    public final static String VOTE_URL = SERVER_PORT + "/Reading.svc/vote";

    public final static String VOTE_V2_URL = SERVER_PORT + "/Reading.svc/voteV2";

    public final static String WHETHERTO_DISPLAY_BOOKSHELFPROMPT_URL = SERVER_PORT + "/Reading.svc/whetherToDisplayBookshelfPrompt";

    public final static String WHETHER_BOOK_IN_BOOKLIST_URL = SERVER_PORT + "/Reading.svc/whetherBookInBooklist";

    public final static String WHETHER_DISPLAY_NEWBIE_TASK_URL = SERVER_PORT + "/Reading.svc/whetherDisplayNewbieTaskPackageEntrance";

    public final static String WHETHER_INMAINTENANCE_URL = SERVER_PORT + "/Reading.svc/whetherInMaintenance";

    public final static String WHETHER_MARKREAD_URL = SERVER_PORT + "/Reading.svc/whetherMarkRead";

    public final static String WHETHER_TO_DISPLAY_RECOMMENDED_FOR_YOU_TIPS_URL = SERVER_PORT + "/Reading.svc/whetherToDisplayRecommendedForYouTips";

    public final static String WHETHER_TO_DISPLAY_WRITING_PLAN_POSTER_URL = SERVER_PORT + "/Reading.svc/whetherToDisplayWritingPlanPoster";

    public final static String WHETHER_USEBOOKSYSTEMCATEGORY_URL = SERVER_PORT + "/Reading.svc/whetherUseBookSystemCategory";

    /**
     * The VersionTwo form of the path behind QUERY_BOOKIWANTTOREAD_URL. The two are separate
     * routes.
     */
    public final static String WHOHAS_IWANTTOREADBOOK_VERSIONTWO_URL = SERVER_PORT + "/Reading.svc/whoHasIWantToReadBookVersionTwo";


    /**
     * Not a compile-time constant. It is computed once, when the class is first initialized, as
     * the external storage root's path text, the platform separator, then APP_NAME. If the root is
     * /storage/emulated/0 and the separator is /, DIR is /storage/emulated/0/readingclub. Nothing
     * here creates the directory or recomputes it later.
     */
    public static final String DIR = Environment.getExternalStorageDirectory()
            + File.separator + APP_NAME;

    /**
     * Compile-time constant 10, so callers hold the literal after compilation. Changing it needs
     * every user rebuilt.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Inlined into every caller as a literal, like PAGE_SIZE, so a new value takes effect only in
     * recompiled classes.
     */
    public static final int NOTE_POSTER_ID = 52302;


    // 请求码从2000起依次递增
    static int CODE = 2000;
    /**
     * Takes CODE's current value, 2000, then increments CODE. Each following line does the same in
     * textual order during class initialization, giving 2000, 2001, 2002 and so on. Because the
     * values come from CODE++, they are not constant expressions and cannot serve as switch case
     * labels. Inserting or reordering a line renumbers every code after it.
     */
    public static final int REQUEST_SWEEPCODE = CODE++;
    /**
     * Gets 2001. Reading any request code, unlike reading an inlined String constant, forces
     * MyConfig to initialize, which also runs DIR's Environment call.
     */
    public static final int REQUEST_EDITBOOKLIST_BOOK = CODE++;
    /**
     * Gets 2002. Each code is one more than the line above, so no two request codes here share a
     * value.
     */
    public static final int REQUEST_ADDEDITCHILD = CODE++;
    public static final int REQUEST_SETRREADTIPS = CODE++;
    /**
     * Gets 2004. ADDCOMMENTCODE_CHOOSEPICTURE, NEWSEARCHBOOKCODE_CHOOSEPICTURE and
     * ADDBOOKBYHANDCODE_CHOOSEPICTURE below get 2010, 2011 and 2012, so results for these picture
     * picks stay distinguishable by code.
     */
    public static final int REQUESTCODE_CHOOSEPICTUE = CODE++;
    /**
     * Gets 2005. The generic name marks no special value; it is an ordinary step in the sequence.
     */
    public static final int REQUESTCODE = CODE++;
    public static final int REQUEST_PUBLISHBOOKLISTCODE = CODE++;
    public static final int REQUEST_TRANSFER_CODE = CODE++;
    public static final int REQUEST_COMMON_REPLY_CODE = CODE++;
    /**
     * Gets 2009.
     */
    public static final int REQUEST_READ_BOOK_CODE = CODE++;
    public static final int ADDCOMMENTCODE_CHOOSEPICTURE = CODE++;
    public static final int NEWSEARCHBOOKCODE_CHOOSEPICTURE = CODE++;
    public static final int ADDBOOKBYHANDCODE_CHOOSEPICTURE = CODE++;
    /**
     * Gets 2013. Callers compare a returned code against this field, never against the literal, so
     * renumbering from an insertion above stays consistent inside one build.
     */
    public static final int REQUEST_LOGIN = CODE++;
    public static final int REQUEST_COUNTRYPAGE = CODE++;
    public static final int REQUEST_BOOKROOM_CREATE = CODE++;
    public static final int REQUEST_MODIFY_BOOK_COUNT = CODE++;
    /**
     * Gets 2017.
     */
    public static final int REQUEST_ADD_CLASSIFY = CODE++;
    public static final int REQUEST_ADD_BOOKROOM_COMMENT = CODE++;
    public static final int REQUEST_BOOKROOM_SCAN_BOOK = CODE++;
    public static final int REQUEST_SEARCH_ADD = CODE++;
    /**
     * Last in the sequence at 2021, after which CODE holds 2022, so a code appended next would get
     * 2022. All values lie in 2000 to 2021: non-negative and within 16 bits, the limits Android's
     * activity and fragment result calls put on request codes.
     */
    public static final int REQUEST_REMOVE_ATTACHMENT = CODE++;


}
