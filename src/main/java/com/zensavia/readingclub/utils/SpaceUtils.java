/*
 * Fills a LinearLayout with small gray single-line TextViews, one per child entry parsed from a
 * JSON array string, up to maxSize entries. createChildData shows the birth year with a drawable
 * chosen by JsonUtil.getZodiac, while createChildMonth shows a colored sex symbol followed by age
 * text from DateUtils. Both clear the layout first and catch every exception, so bad input leaves
 * it empty or partly filled.
 */
package com.zensavia.readingclub.utils;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 阅读小格 
 */
public class SpaceUtils {

	/**
	 * 阅读空间小格处理 
	 *
	 * @param llYears
	 * @param childDataArrayJson
	 * @param maxSize
	 */
	public static void createChildData(LinearLayout llYears, String childDataArrayJson, int maxSize) {
		try{
			llYears.removeAllViews();
			JSONArray jsonArray = new JSONArray(childDataArrayJson);
			if(jsonArray!=null && jsonArray.length()>0){
				int size = jsonArray.length();
				// The loop stops at the smaller of size and maxSize, so 5 entries with maxSize 3
				// give three views, and a maxSize of 0 or less gives none.
				for(int i=0;i<size && i<maxSize;i++){
					int dp2 = SystemUtils.dipToPixel(llYears.getContext(), 2);
					TextView tvYears = new TextView(llYears.getContext());
					JSONObject obj = jsonArray.getJSONObject(i);
					// The first item has no left padding, and each later item gets 5dp to separate
					// it from the previous one.
					tvYears.setPadding(SystemUtils.dipToPixel(llYears.getContext(), i==0?0:5), dp2, 0, 0);
					tvYears.setTextSize(13);
					tvYears.setTextColor(llYears.getResources().getColor(R.color.text_light_gray));
					tvYears.setSingleLine(true);
					llYears.addView(tvYears);
					// Only the part before the first "-" is shown, so "2015-06-01" becomes "2015".
					tvYears.setText(obj.optString("birthday").split("-")[0]);
					// The drawable id comes from JsonUtil.getZodiac, and optInt yields 0 for a
					// missing key.
					Drawable different = llYears.getResources().getDrawable(JsonUtil.getZodiac(obj.optInt("daughterOrSon"), obj.optInt("zodiac")));
					different.setBounds(0, 0, different.getIntrinsicWidth(), different.getIntrinsicHeight());
					tvYears.setCompoundDrawablesWithIntrinsicBounds(different, null, null, null);
					tvYears.setCompoundDrawablePadding(dp2);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void createChildMonth(LinearLayout llYears, String childDataArrayJson, int maxSize) {
		try{
			llYears.removeAllViews();
			JSONArray jsonArray = new JSONArray(childDataArrayJson);
			if(jsonArray!=null && jsonArray.length()>0){
				int size = jsonArray.length();
				for(int i=0;i<size && i<maxSize;i++){
					TextView tvYears = new TextView(llYears.getContext());
					JSONObject obj = jsonArray.getJSONObject(i);
					tvYears.setPadding(SystemUtils.dipToPixel(llYears.getContext(), i==0?0:5), 0, 0, 0);
					tvYears.setTextSize(13);
					tvYears.setTextColor(llYears.getResources().getColor(R.color.text_light_gray));
					tvYears.setSingleLine(true);
					llYears.addView(tvYears);
					int sex = obj.optInt("daughterOrSon");
					int month = obj.optInt("ageInMonth");
					String proStr ;
					// A value of 1 gets a pink ♀, and any other value, including a missing key
					// read as 0, gets a blue ♂; Html.fromHtml applies the font color.
					if(sex==1){ //女
						proStr = "<font color='#FFC0CB'>♀</font>";
					}else{
						proStr = "<font color='#10AEFF'>♂</font>";
					}
					tvYears.setText(Html.fromHtml(proStr + DateUtils.calculateReadingChildAge(month)));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
