/*
 * Static helpers for a reading-club Android app. They turn numeric ids, comma-separated id lists
 * and counts into Chinese display labels, and they format distances and dates. They also bind
 * text, icons, cover images and a scale animation onto TextView and ImageView widgets. The public
 * label arrays are lookup tables that getVFeatures, getReadingWay and getIndex index from 1. The
 * summary builders pass each count through addJoinInt and addUnitWithInt, which tag it with a unit
 * before it is joined with " · ". The remaining helpers read assets, the clipboard, the package
 * version and a stored reminder time.
 */
package com.zensavia.readingclub.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.widget.CustomToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BookUtils {
	/**
	 * 书的特色选项.
	 */
	public static String[] vfurs = new String[] { "画图为主",
	        "文字为主", "朗朗上口", "文字流畅", "插图精美", "翻译到位", "注音书", "双语书", "有声书",
	        "电子书" };
	/**
	 * Reading-way labels for ids 1 to 4, looked up by getReadingWay as rways[id-1].
	 */
	public static String[] rways = new String[] { "听读", "亲子读",
	        "自己读", "朗读" };
	
	public static String[] rBookRoomFetures = new String[] { "藏书丰富",
	        "容易借到书", "能提供阅读指导", "书况良好", "服务周到" };

	public static String rTagCountKey = "tagCountKey";

	/**
	 * 计算图片缩放后的高度.
	 * 
	 * @param currentWidth
	 *            当前宽度
	 * @param orgWidth
	 *            原始宽度.
	 * @param orgHeight
	 *            原始高度.
	 * @return 当前宽度对应的高度.
	 */
	public static int computeImageHeight(int currentWidth, int orgWidth,
	        int orgHeight) {
		// With a zero width or height there is no usable ratio, so the height equals the width (a
		// square), and this also avoids dividing by zero.
		if (orgWidth == 0 || orgHeight == 0) {
			return currentWidth;
		}
		// Multiplying before dividing keeps integer precision: width 300 with a 600x800 original
		// gives 300*800/600 = 400, and the product is computed in int.
		return currentWidth * orgHeight / orgWidth;
	}

	/**
	 * 获取读书会的编号.
	 * 
	 * @param gId
	 *            读书会id.
	 * @param kId
	 *            房间id.
	 * @return learninggroup_gId_kId.
	 */
	public static String geneLearningGroupTargetId(int gId, int kId) {
		// For example gId 12 and kId 3 give "learninggroup_12_3".
		return String.format("%s_%d_%d", "learninggroup", gId, kId);
	}

	/**
	 * 绑定书特色控件.
	 * 
	 * @param tv
	 * @param featureJson
	 */
	public static void bindBookFeature(TextView tv, String featureJson) {
		List<Map<String, Object>> listFeatures = JsonUtil
		        .jsonToList(featureJson);
		// The view is hidden when the JSON yields no list or an empty list, but its text is still
		// set below.
		tv.setVisibility((listFeatures != null && listFeatures.size() > 0) ? View.VISIBLE
		        : View.GONE);

		String strShowFeature = "";
		// Each item's "name" is joined with "/", so names A, B, C give "A/B/C"; the first name is
		// used as-is while the running string is still null or empty.
		for (int i = 0; listFeatures != null && i < listFeatures.size(); i++) {
			String strName = JsonUtil.getItemString(listFeatures.get(i), "name");
			if (StringUtil.isNullOrEmpty(strShowFeature)) {
				strShowFeature = strName;
			} else {
				strShowFeature = String.format("%s/%s", strShowFeature, strName);
			}
		}
		tv.setText(strShowFeature);
	}

	public static void bindVoteNum(TextView tv, boolean voted, int count) {
		// A voted item shows ic_liked on the left and any other item shows ic_like; only the icon
		// changes, and the count is set separately.
		if (voted) {
			Drawable drawable = tv.getResources().getDrawable(
			        R.drawable.ic_liked);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
			        drawable.getIntrinsicHeight());

			tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,
			        null);
		} else {
			tv.setCompoundDrawablesWithIntrinsicBounds(tv.getResources()
			        .getDrawable(R.drawable.ic_like), null, null, null);
		}
		// A count of zero or less clears the text, so only the icon remains.
		tv.setText(count > 0 ? String.valueOf(count) : "");
	}

	/**
	 * 绑定评论数.
	 * @param tv
	 * @param count 总评论数.
	 */
	public static void bindCommentNum(TextView tv, int count) {
		tv.setText(count > 0 ? String.valueOf(count) : "");
	}

	/**
	 * 绑定书单的书封面图片路径.
	 * 
	 * @param frontCover
	 *            封面图片路径，多张图片以"|"分隔.
	 * @param iv1
	 * @param iv2
	 * @param iv3
	 * @param iv4
	 */
	public static void bindBooklistImage(String frontCover, ImageView iv1,
	        ImageView iv2, ImageView iv3, ImageView iv4, int imgSize) {
		// A null frontCover becomes the text "null" here instead of throwing, so split always gets
		// a string.
		String strFronts = String.valueOf(frontCover);
		// The pipe is escaped because split takes a regex; "a|b" gives two entries, and a string
		// with no pipe gives one.
		String[] pics = strFronts.split("\\|");

		int sizePics = 0;
		if (pics != null) {
			sizePics = pics.length;
		}

		// All four views are bound on every call, and slots past the picture count receive "":
		// "a|b" fills iv1 and iv2, and iv3 and iv4 get "".
		bindBooklistImageWithUrl((sizePics > 0) ? pics[0] : "", iv1, imgSize);
		bindBooklistImageWithUrl((sizePics > 1) ? pics[1] : "", iv2, imgSize);
		bindBooklistImageWithUrl((sizePics > 2) ? pics[2] : "", iv3, imgSize);
		bindBooklistImageWithUrl((sizePics > 3) ? pics[3] : "", iv4, imgSize);

	}

	public static void bindBooklistImageWithUrl(String imgUrl, ImageView iv,
	        int imgSize) {
		HImageLoader.displayImage(
		        HImageLoader.getSquareImgUrl(imgUrl, imgSize), iv,
		        HImageLoader.createOptions(R.color.light_gray, 0), 0, 0);
	}

	/**
	 * 修改控件动画.
	 * 
	 * @param v
	 */
	public static void changeAnimation(View v) {
		// Grows the view from half size to full on both axes around its own centre (pivot 0.5
		// relative to self) over 300 ms.
		ScaleAnimation scaleAnim = new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
		        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
		        0.5f);
		scaleAnim.setDuration(300);
		// Fill-after keeps the final full-size state once the animation ends.
		scaleAnim.setFillAfter(true);
		v.startAnimation(scaleAnim);
	}

	/**
	 * 制定textview的显示值.
	 * 
	 * @param tv
	 *            目标textview
	 * @param text
	 *            文本值.
	 */
	public static void setTextView(TextView tv, String text) {
		if (tv != null) {
			// Null or empty text hides the view; a null TextView is ignored entirely.
			tv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
			tv.setText(text);
		}
	}

	/**
	 * 将字符串转换成int型.
	 * 
	 * @param strInt
	 *            字符串.
	 * @return
	 */
	public static Integer str2Int(String strInt) {
		// Any string that won't parse, including null, returns 0, so the result can't tell "0"
		// apart from bad input.
		int rs = 0;
		try {
			rs = Integer.parseInt(strInt);
		} catch (NumberFormatException e) {
		}
		return rs;
	}
	
	public static int getBookId(Map<String, Object> bookMap){
		// The "bookId" key wins whenever the map contains it, even if its value is null; otherwise
		// "pk" is read.
		return JsonUtil.getItemInt(bookMap, bookMap.containsKey("bookId") ? "bookId"
		        : "pk");
	}
	/**
	 * Groups thousands and keeps at most one decimal place, dropping a trailing zero; it is shared
	 * by both distance methods.
	 */
	private static DecimalFormat format = new DecimalFormat("###,###,##0.#");
	/**
	 * 得到距离数值（不带单位，1000米以上换算为km）
	 * @param distance 单位（米）
	 * @return 已经换算好的距离
	 */
	public static String getDistanceNum(int distance){
		String num = "";
		try {
			// Zero or negative gives "", below 1000 gives whole metres, 1000 to 9999 gives
			// kilometres with one decimal (1500 gives "1.5", 1000 gives "1"), and 10000 or more
			// truncates to whole kilometres (12800 gives "12").
			if(distance<=0){
				num = "";
			}else if(distance<1000){
				num = distance+"";
			}else if(distance<10000){
				num = format.format(distance/1000.0) + "";
			}else{
				num = distance/1000 + "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}
	/**
	 * 得到距离 包装单位km
	 * @param distance 单位（米）
	 * @return 已经换算好的距离
	 */
	public static String getDistance(int distance){
		String num = "";
		try {
			// Same thresholds as getDistanceNum, with a unit suffix: 800 gives "800m", 1500 gives
			// "1.5km" and 25600 gives "25km".
			if(distance<=0){
				num = "";
			}else if(distance<1000){
				num = distance+"m";
			}else if(distance<10000){
				num = format.format(distance/1000.0) + "km";
			}else{
				num = distance/1000 + "km";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}

	/**
	 * 得到日期（今天、昨天、前天、日期）
	 * 
	 * @param datetime
	 * @return
	 */
	public static String getDate(String datetime) {
		String date = "";
		if (datetime != null) {
			// The current time is in seconds, to match the parsed day start, which is divided by
			// 1000 below.
			long ctime = System.currentTimeMillis() / 1000;
			SimpleDateFormat format = new SimpleDateFormat(
			        "yyyy-MM-dd HH:mm:ss");
			try {
				Date tdate = format.parse(datetime);
				long ttime = tdate.getTime();
				ttime = DateUtils.startOfDay(ttime) / 1000;
				// Older dates show month.day without padding, so March 5 reads "3.5".
				SimpleDateFormat format1 = new SimpleDateFormat("M.d");
				// Elapsed seconds are measured from the start (00:00) of the parsed day. Up to one
				// day gives 今天, up to two 昨天, up to three 前天, and anything older gives M.d.
				if (ctime - ttime <= 24 * 60 * 60) {
					date = "今天";
				} else if (ctime - ttime <= 2 * 24 * 60 * 60) {
					date = "昨天";
				} else if (ctime - ttime <= 3 * 24 * 60 * 60) {
					date = "前天";
				} else {
					date = format1.format(tdate);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// If parsing fails, the text before the first space is returned as-is.
				date = datetime.split(" ")[0];
			}
		}
		return date;
	}

	public static String getDate2(String datetime) {
		if (datetime != null) {
			try {
				// Only the leading yyyy-MM-dd part is parsed, so trailing time text is ignored.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				Date date = format.parse(datetime);
				Calendar cal1 = Calendar.getInstance();
				cal1.setTime(date);

				Calendar cal = Calendar.getInstance();

				int year = cal.get(Calendar.YEAR);
				int year1 = cal1.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int month1 = cal1.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int day1 = cal1.get(Calendar.DAY_OF_MONTH);

				// The first differing field among year, month and day decides, and only that field
				// is subtracted; a date from an earlier year reads N年前 from the year numbers
				// alone.
				if (year != year1) {
					return (year - year1) + "年前";
				} else if (month != month1) {
					return (month - month1) + "个月前";
				} else if (day != day1) {
					return (day - day1) + "天前";
				} else {
					return "今天";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Null or unparsable input returns "".
		return "";
	}

	/**
	 * 获取下标.
	 * 
	 * @param ar
	 *            数组.
	 * @param value
	 *            字符串.
	 * @return 序号.
	 */
	public static int getIndex(String[] ar, String value) {
		if (ar != null && value != null) {
			// Positions start at 1 to match the ids used by getVFeatures and getReadingWay, so
			// getIndex(rways, "亲子读") is 2; a null argument or a missing value gives -1.
			int i = 1;
			for (String str : ar) {
				if (value.equals(str)) {
					return i;
				}
				i++;
			}
		}
		return -1;
	}

	public static String getVFeatures(String ids) {
		if (TextUtils.isEmpty(ids))
			return "";
		String result = "";
		// For example "1,3" yields 画图为主/朗朗上口.
		String[] iis = ids.split(",");
		int len;
		if (iis != null)
			len = iis.length;
		else
			len = 0;
		for (int i = 0; i < len; i++) {
			String is = iis[i];
			// Empty pieces, such as the middle one in "1,,3", are skipped.
			if (!TextUtils.isEmpty(is)) {
				try {
					String rfur = vfurs[Integer.parseInt(is) - 1];
					if (!TextUtils.isEmpty(rfur)) {
						if (!TextUtils.isEmpty(result))
							result += "/";
						result += rfur;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static String getReadingWay(String ids) {
		if (TextUtils.isEmpty(ids))
			return "";
		String result = "";
		// For example "2,4" yields 亲子读/朗读; ids outside 1 to 4 are printed and skipped in the catch
		// below.
		String[] iis = ids.split(",");
		int len;
		if (iis != null)
			len = iis.length;
		else
			len = 0;
		for (int i = 0; i < len; i++) {
			String is = iis[i];
			if (!TextUtils.isEmpty(is)) {
				try {
					String rway = rways[Integer.parseInt(is) - 1];
					if (!TextUtils.isEmpty(rway)) {
						if (!TextUtils.isEmpty(result))
							result += "/";
						result += rway;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 根据年龄id获取对应的年龄显示.
	 * 
	 * @param id
	 * @return
	 */
	public static String getAgeTagById(int id) {
		String result = "";
		// Ids outside 0 to 4 return "".
		switch (id) {
		case 0:
			result = "全部";
			break;
		case 1:
			result = "0-2岁";
			break;
		case 2:
			result = "3-6岁";
			break;
		case 3:
			result = "7-10岁";
			break;
		case 4:
			result = "11-14+岁";
			break;
		}
		return result;
	}

	/**
	 * 根据难度id获取相应的难度.
	 * 
	 * @param pk
	 *            字典编号.
	 * @return
	 */
	public static String geneDifficultyForId(int pk) {
		String result = "";
		switch (pk) {
		case 1:
			result = "感觉容易";
			break;
		case 2:
			result = "感觉还好";
			break;
		case 3:
			result = "感觉较难";
			break;
		case 4:
			result = "感觉很难";
			break;
		}
		return result;
	}

	/**
	 * 获取难度对应的图标资源.
	 * 
	 * @param pk
	 *            字典编号.
	 * @return
	 */
	public static int geneDifficultyResource(int pk) {
		// Ids outside 1 to 4 return 0, which callers must check before using it as a drawable id.
		int result = 0;
		switch (pk) {
		case 1:
			result = R.drawable.learning_select1;
			break;
		case 2:
			result = R.drawable.learning_select2;
			break;
		case 3:
			result = R.drawable.learning_select3;
			break;
		case 4:
			result = R.drawable.learning_select4;
			break;
		}
		return result;
	}

	public static String getAgeTagByIds(String ids) {
		if (TextUtils.isEmpty(ids))
			return "";
		String result = "";
		String[] iis = ids.split(",");
		int len;
		if (iis != null)
			len = iis.length;
		else
			len = 0;
		for (int i = 0; i < len; i++) {
			String is = iis[i];
			if (!TextUtils.isEmpty(is)) {
				String age = "";
				try {
					// Id 0 (全部) is deliberately left as "", so it adds nothing; "0,1,2" gives
					// "0-2岁,3-6岁", joined with a comma rather than a slash.
					if (Integer.parseInt(is) != 0)
						age = getAgeTagById(Integer.parseInt(is));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!TextUtils.isEmpty(age)) {
					if (!TextUtils.isEmpty(result))
						result += ",";
					result += age;
				}
			}
		}
		return result;
	}

	/**
	 * 根据语种id获取语种名.
	 * 
	 * @param id
	 *            语种id.
	 * @return
	 */
	public static String getLanguageById(int id) {
		String strLang = "";
		// Id -1 means 不限; ids other than -1, 0, 1 and 2 return "".
		switch (id) {
		case 0:
			strLang = "中文";
			break;
		case 1:
			strLang = "英语";
			break;
		case 2:
			strLang = "其它";
			break;
		case -1:
			strLang = "不限";
			break;
		}
		return strLang;
	}

	public static String getSexById(int id) {
		String strSex = "";
		// Ids other than -1, 0 and 1 return "".
		switch (id) {
		case 0:
			strSex = "男孩";
			break;
		case 1:
			strSex = "女孩";
			break;
		case -1:
			strSex = "不限";
			break;
		}
		return strSex;
	}

	/**
	 * 从assets中读取文件.
	 * 
	 * @param asset
	 *            文件名.
	 * @param context
	 * @return
	 */
	public static String getAssetString(String asset, Context context) {
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();
		try {
			// Reads the asset as UTF-8 line by line and appends "\n" after each line, so a
			// non-empty result always ends with a newline and \r\n endings become \n.
			reader = new BufferedReader(new InputStreamReader(context
			        .getAssets().open(asset), "utf-8"));

			String line = null;

			while((line = reader.readLine())!=null){
				sb.append(line).append("\n");
			}
			// The reader is still closed in the finally block after this return.
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached only after an IOException, for example when the asset is missing.
		return "";
	}

	/**
	 * 获取读书提醒时间
	 * 
	 * @return
	 */
	public static String getReadTipsTime() {
		// The reminder time comes from the application's sp under "sp_dayread_tipstime", with a
		// random default.
		String timestr = MyApplication.getApplication().sp.getString(
		        "sp_dayread_tipstime", getDayReadTipsDef());
		// A value that isn't exactly two parts around ":", such as "20" or "20:00:00", is
		// replaced, so with nothing valid stored two calls may return different times.
		if (TextUtils.isEmpty(timestr) || timestr.split(":").length != 2) {
			timestr = getDayReadTipsDef();
		}
		return timestr;
	}

	/**
	 * 读书提醒的默认时间
	 * 
	 * @return
	 */
	public static String getDayReadTipsDef() {
		String[] arrTimes = new String[] { "19:00", "19:30", "20:00", "20:30",
		        "21:00", "21:30" };
		Random random = new Random();
		// nextInt(6) yields 0 to 5, matching the six entries; a new Random is built on every call.
		return arrTimes[random.nextInt(6)];
	}

	/**
	 * 复制到剪切板.
	 * 
	 * @param cxt
	 *            上下文.
	 * @param str
	 *            需要复制到剪切板的文字.
	 * @param showtoast
	 *            是否需要弹出复制提示.
	 */
	public static void copyToClipboard(Context cxt, String str,
	        boolean showtoast) {
		try {
			// The system clipboard service is cast to the older android.text.ClipboardManager,
			// which its newer android.content counterpart extends.
			final ClipboardManager cbm = (ClipboardManager) cxt
			        .getSystemService(Context.CLIPBOARD_SERVICE);
			cbm.setText(str);
			if (showtoast) {
				CustomToast.showRightToast(cxt, "复制成功");
			}
		} catch (Exception e) {
			if (showtoast) {
				CustomToast.showWorningToast(cxt, "复制失败");
			}
		}
	}
	
	/**
	 * 获取版本号.
	 * @return 现在的版本号.
	 */
	public static String getVersion(Context cxt){
		try {
			PackageInfo packageInfo = cxt.getPackageManager()
			        .getPackageInfo(cxt.getPackageName(), 0);
			// If the lookup throws or the versionName is empty, the R.string.version resource is
			// returned instead.
			if (packageInfo != null && !TextUtils.isEmpty(packageInfo.versionName)) {
				return packageInfo.versionName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cxt.getResources().getString(R.string.version);
	}
	
	/**
	 * 获取适合年龄标签.
	 */
	public static List<Map<String, Object>> getAges(){
		// The pk values are the strings "1" to "4" and carry the same labels as getAgeTagById; 0
		// (全部) is not included.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pk", "1");
		map.put("name", "0-2岁");
		list.add(map);
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("pk", "2");
		map1.put("name", "3-6岁");
		list.add(map1);
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("pk", "3");
		map2.put("name", "7-10岁");
		list.add(map2);
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("pk", "4");
		map3.put("name", "11-14+岁");
		list.add(map3);
		return list;
	}
	
	/**
	 * 根据星星数获取对应的文字.
	 * @param star 星星数.
	 * @param defaultRemark 默认描述..
	 * @return 星星数显示文字.
	 */
	public static String getStarRemark(int star, String defaultRemark){
		// Stars 1 to 5 get fixed labels; any other value returns defaultRemark unchanged.
		switch (star) {
		case 1:
			defaultRemark = "很差";
			break;
		case 2:
			defaultRemark = "较差";
			break;
		case 3:
			defaultRemark = "还行";
			break;
		case 4:
			defaultRemark = "推荐";
			break;
		case 5:
			defaultRemark = "力荐";
			break;
		default:
			break;
		}
		return defaultRemark;
	}

	/**
	 * 获取书单的综述描述.
	 * @param bookCount 书籍数.
	 * @param favoriteCount 收藏数.
	 * @param bookCommentCount 书评数.
	 * @return 综述描述.
	 */
	public static String getBooklistSummary(int type, int userCount, int bookCount, int favoriteCount, int bookCommentCount){
		String strSummary;
		// Type 1 reads "N人推荐了M本书" only when there are books, so 3 users and 5 books give
		// "3人推荐了5本书"; other types put the unit after each count.
		if (type == 1) {
			if (bookCount > 0) {
				strSummary = String.format("%d人推荐了%d本书", userCount, bookCount);
			} else {
				strSummary = "";
			}
		} else {
			strSummary = "";
			// 5 books, 2 reviews and 7 favourites give the pieces "5本", "2条书评" and "7人收藏", joined
			// with " · ", and a zero count gives an empty piece.
			strSummary = addJoinInt(strSummary, bookCount, "本");
			strSummary = addJoinInt(strSummary, bookCommentCount, "条书评");
			strSummary = addJoinInt(strSummary, favoriteCount, "人收藏");
		}
		return strSummary;
	}
	
	public static String getSpecialTopicSummary(int bookCount, int topicCount, int noteCount, int pictureCount) {
		String strSummary = "";
		// Here the unit comes before the number, for example "图书3", and the pieces are added in
		// the order books, notes, topics, pictures, not in parameter order.
		strSummary = addJoinInt(strSummary, bookCount, "图书", false);
		strSummary = addJoinInt(strSummary, noteCount, "日志", false);
		strSummary = addJoinInt(strSummary, topicCount, "讨论", false);
		strSummary = addJoinInt(strSummary, pictureCount, "图片", false);
		return strSummary;
	}

	/**
	 * 增加Int.
	 * @param orgString 源字符串.
	 * @param org int.
	 * @param aUnit 单位.
	 * @return 加过之后的字符串.
	 */
	private static String addJoinInt(String orgString, int org, String aUnit) {
		return StringUtil.joinString(orgString, addUnitWithInt(org, aUnit), " · ");
	}
	
	/**
	 * 增加int.
	 * @param orgString 源字符串.
	 * @param org int
	 * @param aUnit 单位.
	 * @param backUnit 单位是否在之后.
	 * @return 加过之后的字符串.
	 */
	private static String addJoinInt(String orgString, int org, String aUnit, Boolean backUnit) {
		return StringUtil.joinString(orgString, addUnitWithInt(org, aUnit, backUnit), " · ");
	}

	/**
	 * int转换成String.
	 * @param org int.
	 * @param aUnit 单位.
	 * @return 转换之后的字符串.
	 */
	private static String addUnitWithInt(int org, String aUnit, Boolean backUnit) {
		// A zero count gives ""; otherwise backUnit picks the order, so 3 with "本" gives "3本" when
		// true and "本3" when false; backUnit is unboxed, and callers pass only literals.
		return org == 0 ? "" : (backUnit ? (org + aUnit) : (aUnit + org));
	}
	
	/**
	 * int转换成String.
	 * @param org int.
	 * @param aUnit 单位.
	 * @return 转换之后的字符串.
	 */
	private static String addUnitWithInt(int org, String aUnit) {
		// The unit goes after the number by default.
		return addUnitWithInt(org, aUnit, true);
	}
	
	/**
	 * 获取书的综述描述.
	 * @param haveCount 多少人拥有.
	 * @param voteCount 多少人评价.
	 * @param commentCount 多少人发表书评.
	 * @return 综述描述.
	 */
	public static String getBookSummary(int haveCount, int voteCount, int commentCount, int favoriteCount){
		String strSummary = "";
		// Counts 4, 2 and 1 give the pieces "4人有", "评价2" and "书评1", in that order.
		strSummary = addJoinInt(strSummary, haveCount, "人有");
		strSummary = addJoinInt(strSummary, voteCount, "评价", false);
		strSummary = addJoinInt(strSummary, commentCount, "书评", false);
		return strSummary;
	}

}
