package com.zensavia.readingclub;

public final class R {
	public static final class id {

		public static final int vActionLine = 0x7f0702ac;

		public static final int tvv3 = 0x7f0701fd;
		public static final int tvw1 = 0x7f070201;
		public static final int tvw2 = 0x7f070202;
		public static final int tvw3 = 0x7f070203;
		public static final int tvwho_have_weread = 0x7f070510;
		public static final int tvwho_read_mybook = 0x7f070511;

		public static final int type_image = 0x7f070838;

		public static final int type_text = 0x7f070837;
		public static final int v1 = 0x7f070450;
		public static final int v2 = 0x7f070454;
		public static final int v3 = 0x7f070459;

		public static final int vAddress = 0x7f0700ac;

		public static final int vB2 = 0x7f07027f;
		public static final int vBC = 0x7f07052a;

		public static final int vBooksLine = 0x7f0702da;

		public static final int vCanLoanLine = 0x7f0703b7;
		public static final int vCell = 0x7f070440;
		public static final int vComplete = 0x7f07074f;

		public static final int vDelLine = 0x7f070298;
		public static final int vDesLine = 0x7f0703b1;

		public static final int vDifficultyLine = 0x7f070279;

		public static final int vEmailLine = 0x7f0700b0;

		public static final int vHead = 0x7f0700a7;
		public static final int vIdentity = 0x7f0700bb;
		public static final int vIdentityAndIntroduce = 0x7f0702b2;
		public static final int vIntroduce = 0x7f0700be;
		public static final int vIntroduceLine = 0x7f070633;
		public static final int vItem1 = 0x7f070104;
		public static final int vItem2 = 0x7f070105;
		public static final int vItems = 0x7f070785;
		public static final int vLearningGrade = 0x7f0700c8;

		public static final int vMyBookBook1 = 0x7f07064d;
		public static final int vMyBookBook2 = 0x7f070650;
		public static final int vMyBookBook3 = 0x7f070653;

		public static final int vMoreBC = 0x7f0704ae;
		public static final int vMoreBL = 0x7f0704b5;
		public static final int vMyQrcode = 0x7f0700a9;

		public static final int vNoLine = 0x7f0705a5;
		public static final int vOperateLine = 0x7f0705a6;
		public static final int vProgress = 0x7f070252;

		public static final int vPsdLine = 0x7f0700b4;
		public static final int vQQ = 0x7f0703d5;
		public static final int vQrcodeLine = 0x7f0703b3;

		public static final int vReaded1 = 0x7f070659;
		public static final int vReaded2 = 0x7f07065c;
		public static final int vReaded3 = 0x7f07065f;
		public static final int vReadedBookLine = 0x7f0702ef;

		public static final int vHas = 0x7f0705ef;
		public static final int vNo = 0x7f0705f0;

		public static final int vSina = 0x7f0703d7;

		public static final int vStatusLine = 0x7f0703bb;
		public static final int vThirdAccountBind = 0x7f0700b5;
		public static final int vThisMonthMy = 0x7f07031d;
		public static final int vThisMonthSameAge = 0x7f070321;
		public static final int vWantedRead = 0x7f0705b3;
		public static final int vWechat = 0x7f0703d3;
		public static final int vWhoLearning = 0x7f0700ca;
		public static final int vWhoRead = 0x7f07028c;
		public static final int vWishing1 = 0x7f070667;
		public static final int vWishing2 = 0x7f07066a;
		public static final int vWishing3 = 0x7f07066d;
		public static final int vcomment = 0x7f070172;
		public static final int vlist = 0x7f070254;
		public static final int vplist = 0x7f070625;
		public static final int vrlist = 0x7f070623;
		public static final int vＦocusAges = 0x7f0700b8;
		public static final int tvＦocusAgesTitle = 0x7f0700b9;
		public static final int txtBookFriendCondition = 0x7f070525;
		public static final int txtBookFriendAdd = 0x7f070527;
		public static final int unsearch_ll = 0x7f07010b;
		public static final int userll = 0x7f07062c;
		public static final int vAddTopic = 0x7f0704b2;
		public static final int vAge = 0x7f070191;
		public static final int vAllTags = 0x7f070110;
		public static final int vBottom = 0x7f070195;
		public static final int vBottoms = 0x7f0701a3;
		public static final int vBar = 0x7f0705a8;
		public static final int vBirthday = 0x7f07011a;
		public static final int vBl = 0x7f07027e;
		public static final int vBookComment = 0x7f0704ab;
		public static final int vbooklist = 0x7f0704b3;
		public static final int vChild = 0x7f0700b6;
		public static final int vClearCatch = 0x7f070388;
		public static final int vCommentLine = 0x7f07055a;
		public static final int vCommentSplit = 0x7f07055b;
		public static final int vCreateTime = 0x7f07069b;
		public static final int vCreator = 0x7f07018c;
		public static final int vDel = 0x7f07011c;
		public static final int vDescipt = 0x7f070193;
		public static final int vEmail = 0x7f0700ae;
		public static final int vFootSplit = 0x7f07014a;
		public static final int vHeadBoldLine = 0x7f0705a9;
		public static final int vHeadLine = 0x7f0705aa;
		public static final int vHeadSplit = 0x7f070707;
		public static final int vListLine = 0x7f070496;
		public static final int vMember = 0x7f070188;
		public static final int vMoreTopics = 0x7f0704b1;
		public static final int vMyOpts = 0x7f0704c1;
		public static final int vName = 0x7f0700a5;
		public static final int vNewHandLine = 0x7f070682;
		public static final int vOriginal = 0x7f0703e3;
		public static final int vOtherSplit = 0x7f0706e7;
		public static final int vPSW = 0x7f07013c;
		public static final int vPSWLine = 0x7f070140;
		public static final int vPhoneNum = 0x7f0700b1;
		public static final int vQrcode = 0x7f07017c;
		public static final int vRView = 0x7f070483;
		public static final int vReadWayLine = 0x7f070293;
		public static final int vReadedTypeLine = 0x7f070310;
		public static final int vReportLine = 0x7f0706ef;
		public static final int vRight = 0x7f07022d;
		public static final int vSView = 0x7f0704c3;
		public static final int vScore = 0x7f0704f9;
		public static final int vShowPopup = 0x7f07027d;
		public static final int vSplit = 0x7f070519;
		public static final int vSubjectLine = 0x7f070545;
		public static final int vSubjectSplit = 0x7f070549;
		public static final int vTips = 0x7f070384;
		public static final int vTopSpace = 0x7f070587;
		public static final int vUInfo = 0x7f0704be;
		public static final int vVerticalLine = 0x7f0706c5;
		public static final int viewLoad = 0x7f070314;
		public static final int viewSplit = 0x7f0704f5;
		public static final int version = 0x7f07038b;
		public static final int vLine = 0x7f070158;
		public static final int vp = 0x7f07026c;
		public static final int vlist2 = 0x7f070584;
		public static final int visible = 0x7f070066;

		public static final int vpage1 = 0x7f07028e;
		public static final int vl = 0x7f0700a2;
		public static final int viewfinder_view = 0x7f0703c5;
		public static final int webview = 0x7f070058;
		public static final int vNoComplete = 0x7f070750;
		public static final int vtop = 0x7f07017e;
		public static final int vLib = 0x7f070184;
		public static final int viewRecommendBookSplit = 0x7f0705b2;

		public static final int vPreMonthSameAge = 0x7f070323;
		public static final int vPreMonthMy = 0x7f07031f;

		public static final int vSpace = 0x7f070557;

		public static final int unfollow = 0x7f070802;//已关注或已取关

		public static final int type_book_list = 0x7f07052d;//图书单
		public static final int type_update_booklist = 0x7f07052e;//更新图书单

		public static final int viewflipper = 0x7f0700a0;
		public static final int txtTopic = 0x7f070187;
		public static final int type_comment = 0x7f070529;

		public static final int webView = 0x7f070313;

		public static final int tvＦocusAges = 0x7f0700ba;
		public static final int txtResult = 0x7f0703c8;
		public static final int type = 0x7f0706a3;
		public static final int type1 = 0x7f0706a4;
		public static final int type_talks = 0x7f070524;
		public static final int vActionPadding = 0x7f0704f0;
		public static final int vBooklistSplit = 0x7f070554;
		public static final int vOpt3 = 0x7f0701eb;
		public static final int vOpts = 0x7f0701ea;
		public static final int vPsd = 0x7f0700b3;
		public static final int vThree = 0x7f0701ec;
		public static final int vertical = 0x7f07006a;
		public static final int viewEnd = 0x7f070083;
		public static final int viewStart = 0x7f070082;
		public static final int view_comment = 0x7f070763;
		public static final int view_foot = 0x7f070484;
		public static final int view_item = 0x7f07043a;
		public static final int view_lunbo = 0x7f07073d;
		public static final int viewpager = 0x7f070142;
		public static final int vlistLine = 0x7f070583;
		public static final int volume_animation = 0x7f070883;
		public static final int vroot = 0x7f070179;
		public static final int vtopics = 0x7f0704af;
		public static final int want_to_read = 0x7f07076e;
		public static final int webView_error = 0x7f070875;
		public static final int who_bookcase = 0x7f0701aa;
		public static final int whole_layout = 0x7f07082a;
		public static final int xlistview_footer_content = 0x7f07087a;
		public static final int xlistview_footer_hint_textview = 0x7f07087c;
		public static final int xlistview_footer_progressbar = 0x7f07087b;
		public static final int xlistview_header_arrow = 0x7f070881;
		public static final int xlistview_header_content = 0x7f07087d;
		public static final int xlistview_header_hint_textview = 0x7f07087f;
		public static final int xlistview_header_progressbar = 0x7f070882;
		public static final int xlistview_header_text = 0x7f07087e;
		public static final int xlistview_header_time = 0x7f070880;
		public static final int yes = 0x7f070084;
	}

	public static final class integer {
		public static final int rc_audio_encoding_bit_rate = 0x7f090003;
		public static final int rc_chatroom_first_pull_message_count = 0x7f090000;
		public static final int rc_custom_service_evaluation_interval = 0x7f090001;
		public static final int rc_extension_emoji_count_per_page = 0x7f090006;
		public static final int rc_extension_plugin_count_per_page = 0x7f090007;
		public static final int rc_image_quality = 0x7f090004;
		public static final int rc_image_size = 0x7f090005;
		public static final int rc_message_recall_interval = 0x7f090002;
	}

	public static final class layout {
		public static final int act_pull_to_refresh_sample = 0x7f030000;
		public static final int act_sample = 0x7f030001;
		public static final int activity_accountsettings = 0x7f030002;//账号
		public static final int activity_add_learninggroup_experience = 0x7f030003;//参与活动
		public static final int activity_add_personal_column = 0x7f030004;//添加专栏
		public static final int activity_addbook_with_childrenbooklist = 0x7f030005;//童书选择孩子
		public static final int activity_addbookbyhand = 0x7f030006;
		public static final int activity_addbookfriend = 0x7f030007;// 添加书友群
		public static final int activity_addbooklist = 0x7f030008;//添加书单
		public static final int activity_addbookroom_bookstag = 0x7f030009;//添加书单标签

		public static final int activity_addbookstag = 0x7f03000a;
		public static final int activity_addcollectbooks = 0x7f03000b;//添加收藏书单
		public static final int activity_addeditchild = 0x7f03000c;//编辑孩子
		public static final int activity_addidlebooks = 0x7f03000d;//添加闲置书
		public static final int activity_addlearninggroup_experience_next = 0x7f03000e;//活动感言
		public static final int activity_addrecommend_and_comments = 0x7f03000f;//添加推荐语
		public static final int activity_addsearch_read_book = 0x7f030010;//添加阅读的书
		public static final int activity_addsearchbooklist = 0x7f030011;
		public static final int activity_addsearchtoread = 0x7f030012;//想阅读的书
		public static final int activity_all_discuss = 0x7f030013;//全部话题
		public static final int activity_all_specialtopics = 0x7f030014;//全部专题
		public static final int activity_all_tags = 0x7f030015;//全部标签
		public static final int activity_anerror = 0x7f030016;// 错误页
		public static final int activity_articles_withsubmission = 0x7f030017;//扫描投稿
		public static final int activity_articleswithspecialtopic = 0x7f030018;//专题下文章
		public static final int activity_authorotherbooks = 0x7f030019;//作者其他作品
		public static final int activity_baseshare = 0x7f03001a;// 分享
		public static final int activity_batch_delete = 0x7f03001b;//批量删除
		public static final int activity_bind_phonenum = 0x7f03001c;
		public static final int activity_bindemail = 0x7f03001d;
		public static final int activity_book_friend_library = 0x7f03001e;//看看大家的书友群书单
		public static final int activity_book_friends = 0x7f03001f;//书友群
		public static final int activity_book_info_footmark = 0x7f030020;//图书信息
		public static final int activity_book_info_publish = 0x7f030021;
		public static final int activity_book_info_tags = 0x7f030022;
		public static final int activity_book_room_comment = 0x7f030023;//书屋评论
		public static final int activity_book_room_create = 0x7f030024;//创建书屋
		public static final int activity_book_room_introduction = 0x7f030025;//加入书屋的书籍
		public static final int activity_book_rooms = 0x7f030026;
		public static final int activity_book_store = 0x7f030027;//书城
		public static final int activity_book_workscollection = 0x7f030028;
		public static final int activity_bookcase_by_createtime = 0x7f030029;
		public static final int activity_bookcase_directory = 0x7f03002a;//书目列表-书架目录
		public static final int activity_bookcomment = 0x7f03002b;//图书评论
		public static final int activity_bookcover_wall = 0x7f03002c;//书墙
		public static final int activity_bookfriend_settings = 0x7f03002d;//书友群设置
		public static final int activity_bookfriendmember = 0x7f03002e;
		public static final int activity_bookfriendsinfo = 0x7f03002f;//书友群信息
		public static final int activity_bookinfo = 0x7f030030;//图书详情
		public static final int activity_booklist_my_recommend = 0x7f030031;// 我的书的推荐
		public static final int activity_booklistinfo = 0x7f030032;//书列表
		public static final int activity_booklistinfo2 = 0x7f030033;//书列表（定制图书单）

		public static final int activity_borrow_books_history = 0x7f030034;//借阅历史
		public static final int activity_borrow_in_books = 0x7f030035;//借进
		public static final int activity_borrow_in_friends = 0x7f030036;//借进书友
		public static final int activity_borrow_out = 0x7f030037;//借出
		public static final int activity_borrow_out_friends = 0x7f030038;//借出书友

		public static final int activity_borrow_tabooks = 0x7f030039;//借阅的书
		public static final int activity_bottom_load = 0x7f03003a;
		public static final int activity_bottom_load_comment = 0x7f03003b;//评论
		public static final int activity_cancelbookcollected = 0x7f03003c;//取消收藏图书
		public static final int activity_choose_books_store = 0x7f03003d;//选择书城
		public static final int activity_choose_borrow_in_books = 0x7f03003e;//选择书籍
		public static final int activity_choose_borrow_out_books = 0x7f03003f;//选择图书
		public static final int activity_choose_borrow_out_books2 = 0x7f030040;//选择图书
		public static final int activity_choose_borrow_out_books3 = 0x7f030041;//选择图书
		public static final int activity_choose_borrowin_withcase_title = 0x7f030042;
		public static final int activity_choose_classify = 0x7f030043;//添加分类
		public static final int activity_choosepicture = 0x7f030044;//选择照片
		public static final int activity_classbooks = 0x7f030045;//分类下的书
		public static final int activity_common_reply = 0x7f030046;//回复
		public static final int activity_create_activity_booklist = 0x7f030047;//创建活动图书单
		public static final int activity_create_selfintroduce = 0x7f030048;//个人介绍
		public static final int activity_createbooklist = 0x7f030049;//创建书单
		public static final int activity_date_detail = 0x7f03004a;//每日知道
		public static final int activity_delete_books = 0x7f03004b;//删除图书
		public static final int activity_discuss_details = 0x7f03004c;//话题讨论
		public static final int activity_discusstion = 0x7f03004d;//话题讨论
		public static final int activity_edit_book_introduce = 0x7f03004e;//编辑书籍介绍
		public static final int activity_editbooklist_item = 0x7f03004f;//编辑图书单子项

		public static final int activity_exchange_book_price = 0x7f030050;//交换价格
		public static final int activity_exchange_book_publish = 0x7f030051;
		public static final int activity_export_books = 0x7f030052;//导出书籍
		public static final int activity_find_book_tags = 0x7f030053;//寻找书籍标签
		public static final int activity_findpassword = 0x7f030054;//找回密码
		public static final int activity_focus_bookclubdynamic = 0x7f030055;
		public static final int activity_free_get_books = 0x7f030056;
		public static final int activity_freegetbook = 0x7f030057;// 赠书
		public static final int activity_friend_books = 0x7f030058;
		public static final int activity_group_chat_setting = 0x7f030059;
		public static final int activity_guess_you_like = 0x7f03005a;
		public static final int activity_guide = 0x7f03005b;
		public static final int activity_home_chosen_bookcomments = 0x7f03005c;
		public static final int activity_hot_books = 0x7f03005d;
		public static final int activity_howgetfreebooks = 0x7f03005e;// 如何免费获得该书
		public static final int activity_invitebookfriend = 0x7f03005f;
		public static final int activity_join_group_user = 0x7f030060;//加入组
		public static final int activity_latest_read_book = 0x7f030061;//最新阅读书列表

		public static final int activity_launcher = 0x7f030062;//启动页
		public static final int activity_learning_grade = 0x7f030063;
		public static final int activity_learning_group = 0x7f030064;
		public static final int activity_learning_statistics = 0x7f030065;
		public static final int activity_library = 0x7f030066;// 书库
		public static final int activity_login = 0x7f030067;
		public static final int activity_lookphoto = 0x7f030068;//查看照片
		public static final int activity_main = 0x7f030069;
		public static final int activity_markaswantread = 0x7f03006a;
		public static final int activity_merge_classifys = 0x7f03006b;//合并分类
		public static final int activity_modify_book_count = 0x7f03006c;//修改书数量
		public static final int activity_modify_learninggroup_experience = 0x7f03006d;//修改学习收获
		public static final int activity_modify_topic = 0x7f03006e;//修改图书单标签
		public static final int activity_modifybooktag = 0x7f03006f;
		public static final int activity_more_discuss = 0x7f030070;
		public static final int activity_more_notes = 0x7f030071;//更多阅读笔记
		public static final int activity_more_topic = 0x7f030072;//更多的专题
		public static final int activity_my_book_comments = 0x7f030073;//我写的书评
		public static final int activity_my_note = 0x7f030074;
		public static final int activity_my_notes = 0x7f030075;//我的读书笔记
		public static final int activity_my_subject = 0x7f030076;//我发表的话题

		public static final int activity_mybookcomment = 0x7f030077;
		public static final int activity_mybooklist = 0x7f030078;//我的书单子
		public static final int activity_mybooklist2 = 0x7f030079;
		public static final int activity_mychildlist = 0x7f03007a;// 我的孩子
		public static final int activity_nearby = 0x7f03007b;//附近
		public static final int activity_nearby_book_friend = 0x7f03007c;//附近书友
		public static final int activity_nearby_book_friend_group = 0x7f03007d;//附近书友（群）
		public static final int activity_new_user_task = 0x7f03007e;//新用户任务
		public static final int activity_newmyread_books = 0x7f03007f;
		public static final int activity_other_discuss = 0x7f030080;//其他话题讨论
		public static final int activity_other_note = 0x7f030081;//其他笔记
		public static final int activity_otherbookstore = 0x7f030082;//其他书城
		public static final int activity_otherperason_readedbook = 0x7f030083;//其他人的阅读
		public static final int activity_otherperson = 0x7f030084;
		public static final int activity_peanut_category = 0x7f030085;
		public static final int activity_peanut_categorys = 0x7f030086;
		public static final int activity_peanut_note = 0x7f030087;
		public static final int activity_perfect_book = 0x7f030088;//完善书籍信息
		public static final int activity_publish_readbook = 0x7f030089;//发布阅读图片
		public static final int activity_publish_show_picture = 0x7f03008a;
		public static final int activity_publish_topic = 0x7f03008b;//发表话题
		public static final int activity_publishbookfriend = 0x7f03008c;//发布书友群
		public static final int activity_pulltorefresh = 0x7f03008d;
		public static final int activity_pulltorefresh1 = 0x7f03008e;
		public static final int activity_pulltorefresh2 = 0x7f03008f;
		public static final int activity_pulltorefresh3 = 0x7f030090;
		public static final int activity_pulltorefresh4 = 0x7f030091;
		public static final int activity_qrcode = 0x7f030092;//扫描二维码
		public static final int activity_read_books = 0x7f030093;
		public static final int activity_read_event_challenge = 0x7f030094;//参加阅读活动
		public static final int activity_read_guide = 0x7f030095;
		public static final int activity_readed = 0x7f030096;
		public static final int activity_readed_book_tag_filtering = 0x7f030097;//书筛选
		public static final int activity_readed_more = 0x7f030098;
		public static final int activity_readguideinfo = 0x7f030099;//阅读指导

		public static final int activity_reading = 0x7f03009a;
		public static final int activity_reading_report = 0x7f03009b;
		public static final int activity_reading_transit = 0x7f03009c;
		public static final int activity_reading_type = 0x7f03009d;
		public static final int activity_reading_type_head = 0x7f03009e;
		public static final int activity_readsignbook = 0x7f03009f;//标注图书
		public static final int activity_recbook_review = 0x7f0300a0;
		public static final int activity_recommend_and_comments = 0x7f0300a1;
		public static final int activity_recommend_and_commentshead = 0x7f0300a2;
		public static final int activity_recommend_booklist = 0x7f0300a3;
		public static final int activity_recommendedbook_layer = 0x7f0300a4;//推荐图书的阅读原因
		public static final int activity_recommendreason = 0x7f0300a5;//请输入理由
		public static final int activity_recommendreason_index = 0x7f0300a6;//推荐理由
		public static final int activity_recomment_friend = 0x7f0300a7;
		public static final int activity_register = 0x7f0300a8;//注册前引导
		public static final int activity_register_add_identity = 0x7f0300a9;//注册 补充身份
		public static final int activity_register_borrow = 0x7f0300aa;//注册之身份选择
		public static final int activity_register_one = 0x7f0300ab;//接受邀请加入注册
		public static final int activity_register_two = 0x7f0300ac;//注册

		public static final int activity_requestbookf = 0x7f0300ad;
		public static final int activity_reset_password = 0x7f0300ae;
		public static final int activity_scanaddnew_booktags = 0x7f0300af;
		public static final int activity_search = 0x7f0300b0;
		public static final int activity_search_add_book = 0x7f0300b1;//搜索添加的图书
		public static final int activity_search_book_friends = 0x7f0300b2;//搜索书友
		public static final int activity_search_book_friends2 = 0x7f0300b3;
		public static final int activity_search_books = 0x7f0300b4;//搜索图书
		public static final int activity_search_books2 = 0x7f0300b5;//搜索图书
		public static final int activity_search_books_by_classify = 0x7f0300b6;//搜索
		public static final int activity_search_topic = 0x7f0300b7;//搜索话题
		public static final int activity_searchbook = 0x7f0300b8;//搜索图书
		public static final int activity_searchbook_withreading = 0x7f0300b9;//搜索阅读图书
		public static final int activity_select_book_withwrite = 0x7f0300ba;//选择一本书写阅读笔记
		public static final int activity_setreadtips = 0x7f0300bb;
		public static final int activity_settings = 0x7f0300bc;
		public static final int activity_settingsabout = 0x7f0300bd;
		public static final int activity_share_bookcard = 0x7f0300be;
		public static final int activity_share_reading = 0x7f0300bf;
		public static final int activity_single_book_room = 0x7f0300c0;//加入书屋
		public static final int activity_single_classify_view = 0x7f0300c1;//分类视图
		public static final int activity_single_free_get_book = 0x7f0300c2;
		public static final int activity_single_grade_readings = 0x7f0300c3;//一级分类阅读指导
		public static final int activity_single_personal_column = 0x7f0300c4;//单个专栏
		public static final int activity_single_reading = 0x7f0300c5;
		public static final int activity_single_tag = 0x7f0300c6;//查看单个标签
		public static final int activity_singlebookclassify_withdeletebook = 0x7f0300c7;//分类添加-》搜索本地图书->分类图书
		public static final int activity_sort_tags = 0x7f0300c8;//标签助手
		public static final int activity_sortbooklist = 0x7f0300c9;//分类书单
		public static final int activity_sortbooks = 0x7f0300ca;//分类书籍
		public static final int activity_spetialtopic_details = 0x7f0300cb;//专题详情
		public static final int activity_suggest_exchange_books = 0x7f0300cc;//选择交换图书
		public static final int activity_sweepcode = 0x7f0300cd;
		public static final int activity_tagbooks = 0x7f0300ce;//标签签出的书籍
		public static final int activity_third_accountbind = 0x7f0300cf;
		public static final int activity_together_readbook = 0x7f0300d0;
		public static final int activity_together_readbook_statistic = 0x7f0300d1;
		public static final int activity_topic_details = 0x7f0300d2;//话题详情
		public static final int activity_useragreement = 0x7f0300d3;//使用规则
		public static final int activity_userandrecommend_booklists = 0x7f0300d4;//查看用户和推荐人的图书列表
		public static final int activity_userreading_dynamics = 0x7f0300d5;
		public static final int activity_wantread = 0x7f0300d6;
		public static final int activity_web_note = 0x7f0300d7;//网页笔记
		public static final int activity_webothhrbooks = 0x7f0300d8;
		public static final int activity_webview = 0x7f0300d9;
		public static final int activity_write_article = 0x7f0300da;//写文章
		public static final int activity_write_article_finish = 0x7f0300db;//完善文章推荐语
		public static final int activity_write_notes = 0x7f0300dc;
		public static final int activity_year_report = 0x7f0300dd;//年报
		// adapter

		public static final int adapter_addnote_in_column_item = 0x7f0300de;
		public static final int adapter_addnote_item = 0x7f0300df;
		public static final int adapter_addpost_item = 0x7f0300e0;
		public static final int adapter_age_ranking_item = 0x7f0300e1;
		public static final int adapter_all_special_topics_item = 0x7f0300e2;
		public static final int adapter_allwantread_item = 0x7f0300e3;
		public static final int adapter_anerror_item = 0x7f0300e4;
		public static final int adapter_award_event_item = 0x7f0300e5;
		public static final int adapter_batch_delete_classify = 0x7f0300e6;
		public static final int adapter_bertelsmann_group_item = 0x7f0300e7;
		public static final int adapter_book_cover_button = 0x7f0300e8;
		public static final int adapter_book_friend_item = 0x7f0300e9;// 书友简单介绍
		public static final int adapter_book_friend_relation_item = 0x7f0300ea;
		public static final int adapter_book_imgname_new = 0x7f0300eb;
		public static final int adapter_book_mult_item = 0x7f0300ec;
		public static final int adapter_book_readingitem = 0x7f0300ed;
		public static final int adapter_book_room_comments_item = 0x7f0300ee;
		public static final int adapter_book_rooms_item = 0x7f0300ef;
		public static final int adapter_book_store = 0x7f0300f0;//书城
		public static final int adapter_book_store_new = 0x7f0300f1;//书城
		public static final int adapter_book_store_no_bg = 0x7f0300f2;//无背景书城
		public static final int adapter_book_summary_item = 0x7f0300f3;
		public static final int adapter_book_toreaditem = 0x7f0300f4;
		public static final int adapter_bookcase_directory_item = 0x7f0300f5;
		public static final int adapter_bookcomment_item = 0x7f0300f6;
	}
}
