/*
 * Lets the user pick books from a friend's shelf, one pager tab per shelf category, and pass the
 * chosen ones to ChooseBorrowInBooksActivity. onCreate reads the friend's id, links the pager to
 * the tab bar and requests the friend's categories. The response, or an empty list on failure,
 * goes to initPages, which builds one BorrowBooksInFragment per category behind a leading "all"
 * tab with id 0. Fragments report selection changes through the static instance by calling
 * selected, which recounts the selections on every page to update the confirm label. Tapping
 * confirm hands each selected book to ChooseBorrowInBooksActivity.addData and closes the screen.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.adapter.BorrowBooksInWithOtherBookCaseAdapter;
import com.zensavia.readingclub.adapter.TabButtonAdapter;
import com.zensavia.readingclub.fragment.BorrowBooksInFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.TabActionBar1;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从书友的书架按分类选借进的书，选好后交给 ChooseBorrowInBooksActivity。
 */
public class ChooseBorrowInWithOtherCaseActivity extends BaseBackActivity {

	/**
	 * Set in onCreate and cleared in onDestroy; callers reach this screen through it, for example
	 * to call selected, and must allow for null.
	 */
	public static ChooseBorrowInWithOtherCaseActivity chooseBorrowInWithOtherCaseActivity;

	/**
	 * Friend whose shelf is shown; 0 if the extra is missing.
	 */
	private int userId;
	private TabActionBar1 mActionBar;
	private ViewPager mViewPager;
	private TextView tvRight;
	/**
	 * One fragment per tab, in tab order, filled once by initPages; getSelectedBooks walks this
	 * list.
	 */
	private final List<BorrowBooksInFragment> mFragments = new ArrayList<BorrowBooksInFragment>();

	public static void launch(Activity act, int userId, String userName) {
		Intent intent = new Intent(act, ChooseBorrowInWithOtherCaseActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_borrowin_withcase_title);
		chooseBorrowInWithOtherCaseActivity = this;
		userId = getIntent().getIntExtra("userId", 0);
		setTitle(getIntent().getStringExtra("userName") + "的书架");
		tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setOnClickListener(this);
		// The confirm label starts hidden and is shown only while at least one book is selected.
		tvRight.setVisibility(View.GONE);
		mActionBar = (TabActionBar1) findViewById(R.id.tabbar);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// Keeps the tab bar highlight in step when the user swipes between pages.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mActionBar.selTab(position);
			}
		});
		// Pages are built only when the category request returns, so the pager has no adapter
		// until then.
		getUserBookTags();
	}

	@Override
	protected void onDestroy() {
		chooseBorrowInWithOtherCaseActivity = null;
		super.onDestroy();
	}

	/** 每个分类一页，第一页是全部（分类 0） */
	private void initPages(List<Map<String, Object>> tags) {
		Map<String, Object> all = new HashMap<String, Object>();
		all.put("name", "全部");
		all.put("pk", 0);
		// The all tab is inserted at index 0 of the caller's list, and the same list feeds both
		// the fragments and TabButtonAdapter, so tab i matches page i. For example, a response
		// with two categories gives three pages: all (pk 0), then the two category pks.
		tags.add(0, all);
		for (Map<String, Object> tag : tags) {
			BorrowBooksInFragment fragment = new BorrowBooksInFragment();
			Bundle args = new Bundle();
			// Each page gets the friend id, its category pk and canSelected set to true.
			args.putInt("userId", userId);
			args.putInt("tagId", JsonUtil.getItemInt(tag, "pk"));
			args.putBoolean("canSelected", true);
			fragment.setArguments(args);
			mFragments.add(fragment);
		}
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Hands back the prebuilt fragment, so the instance shown is the one kept in
				// mFragments.
				return mFragments.get(position);
			}

			@Override
			public int getCount() {
				return mFragments.size();
			}
		});
		TabButtonAdapter tabAdapter = new TabButtonAdapter(this);
		tabAdapter.setData(tags);
		mActionBar.setAdapter(tabAdapter, mViewPager, 40);
	}

	/** 所有分类页中选中的书 */
	private List<Map<String, Object>> getSelectedBooks() {
		List<Map<String, Object>> books = new ArrayList<Map<String, Object>>();
		for (BorrowBooksInFragment fragment : mFragments) {
			BorrowBooksInWithOtherBookCaseAdapter adapter = fragment.getAdapter();
			// A fragment whose adapter is still null adds nothing. Selection flags and data are
			// read by the same index, so books come out page by page in list order.
			for (int i = 0; adapter != null && i < adapter.getCounts(); i++) {
				if (adapter.getSelectedList().get(i)) {
					books.add(adapter.getData().get(i));
				}
			}
		}
		return books;
	}

	/** 选中状态变化后刷新"确认"上的数量 */
	public void selected(boolean isSelected) {
		// The count is recomputed across all pages each time. For example, two books on the all
		// page and one on another page give 确认(3).
		int count = getSelectedBooks().size();
		tvRight.setText(String.format("确认(%d)", count));
		tvRight.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_right_tv) {
			// Each selected book is handed over before finish closes the screen.
			for (Map<String, Object> book : getSelectedBooks()) {
				ChooseBorrowInBooksActivity.addData(book);
			}
			finish();
		}
	}

	/** getUserBookTagForClassify3/我/书友：书友书架的分类（pk、name、count） */
	private void getUserBookTags() {
		// The path carries the current user's id, then the friend's id.
		String url = "http://www.bookswap.example:83/Reading.svc/getUserBookTagForClassify3/" + MainActivity.userId + "/" + userId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						List<Map<String, Object>> tags = null;
						// Only an M of 1001 is decoded: J is Base64-decoded, gzip-decompressed to
						// UTF-8 JSON and parsed into the category list. Any other M shows a
						// failure toast.
						if (("" + resultMap.get("M")).equals("1001")) {
							tags = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
									Base64.decode("" + resultMap.get("J")), "UTF-8"));
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
						// A missing list or a rejected response still builds the pager, with only
						// the all tab.
						initPages(tags == null ? new ArrayList<Map<String, Object>>() : tags);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure likewise falls back to the all page alone.
						if (activity != null)
							initPages(new ArrayList<Map<String, Object>>());
					}
				});
	}
}
