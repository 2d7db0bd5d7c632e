/*
 * Renders the home search results as sections, one per map item, where "type" picks how the
 * section's "groupedItemArray" is shown. setValue binds types 1 to 7 to a nested adapter on
 * lvSearchResult, and binds type 8 (search history) as rows of tag views in llTags. The header,
 * the "more" row and the clear button are shown or hidden from the same type value. Clicks on the
 * "more" row and the clear button come back to this adapter's onClick. Clicks on history tags go
 * to an anonymous listener. Both click paths act through the static
 * HomeSearchActivity.homeSearchActivity reference, which is the state they share.
 */
package com.zensavia.readingclub.adapter;

import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabhome.HomeSearchActivity;
import com.zensavia.readingclub.activity.tabhome.SearchBookFriendsActivity;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.ListViewEx;

import java.util.List;
import java.util.Map;

public class HomeSearchAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    public void setData(List<Map<String, Object>> data, int searchState) {
        super.setData(data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_search_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View v) {
        return new HomeSearchAdapter.ViewHolder(v);
    }

    @Override
    public void onClick(View v) {
        // The view's context is cast to BaseActivity. Clicks return early when ExitUtil says that
        // activity is not the current page, so nothing runs for a page that is no longer on top.
        BaseActivity currentPage = (BaseActivity) v.getContext();
        if (!ExitUtil.getInstance()
                .isCurrentPage(currentPage)) {
            return;
        }
        switch (v.getId()) {
            case R.id.tvClearSearch:
                //清除搜索历史
                if (HomeSearchActivity.homeSearchActivity != null) {
                    HomeSearchActivity.homeSearchActivity.clearSearchHistory();
                }
                break;
            case R.id.llSearchMore:
                // The tag is the whole section map stored in setValue, so its "type" decides which
                // category SearchBookFriendsActivity opens, together with the activity's current
                // search text.
                if (v.getTag() != null) {
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    int type = JsonUtil.getItemInt(map, "type");
                    if (HomeSearchActivity.homeSearchActivity != null) {
                        SearchBookFriendsActivity.launch(v.getContext(), type, HomeSearchActivity.homeSearchActivity.getSearchText());
                    }
                }
                break;
        }
    }

    /**
     * Holds one section row's views; both click listeners are attached once here and reach the
     * outer adapter's onClick, which tells them apart by view id.
     */
    private class ViewHolder extends AbsViewHolder {

        TextView tvSearchTitle;
        TextView tvClearSearch;
        LinearLayout llTags;
        RelativeLayout rlSearchTitle;
        TextView tvTitle;
        ListViewEx lvSearchResult;
        RelativeLayout llSearchMore;

        public ViewHolder(View v) {
            tvSearchTitle = (TextView) v.findViewById(R.id.tvSearchTitle);
            tvClearSearch = (TextView) v.findViewById(R.id.tvClearSearch);
            llTags = (LinearLayout) v.findViewById(R.id.llTags);

            rlSearchTitle = (RelativeLayout) v.findViewById(R.id.rlSearchTitle);
            tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            lvSearchResult = (ListViewEx) v.findViewById(R.id.lvSearchResult);
            llSearchMore = (RelativeLayout) v.findViewById(R.id.llSearchMore);
            llSearchMore.setOnClickListener(HomeSearchAdapter.this);
            tvClearSearch.setOnClickListener(HomeSearchAdapter.this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setValue(Map<String, Object> item) {
            // Stores the bound section on the "more" row so onClick can read its type; rebinding a
            // recycled row replaces it.
            llSearchMore.setTag(item);

            int type = JsonUtil.getItemInt(item, "type");
            List<Map<String, Object>> listGroupedItemArray = (List<Map<String, Object>>) item.get("groupedItemArray");
            tvSearchTitle.setText(SystemUtils.getTypeTitle(type));

            // Each bind creates a new nested adapter for types 1 to 7 with zero divider height.
            // Type 8 builds tags instead. Any other type leaves the list's previous adapter in
            // place.
            if (type == 1) {
                SearchBooksAdapter1 mPAdapter = new SearchBooksAdapter1();
                lvSearchResult.setAdapter(mPAdapter);
                lvSearchResult.setDividerHeight(0);
                mPAdapter.setData(listGroupedItemArray);
            } else if (type == 2) {
                BookListAdapter mPAdapter = new BookListAdapter();
                lvSearchResult.setAdapter(mPAdapter);
                lvSearchResult.setDividerHeight(0);
                mPAdapter.setData(listGroupedItemArray);
            } else if (type == 3) {
                HomeSearchUserAdapter mPAdapter = new HomeSearchUserAdapter();
                lvSearchResult.setAdapter(mPAdapter);
                lvSearchResult.setDividerHeight(0);
                mPAdapter.setData(listGroupedItemArray);
            } else if (type == 4) {
                NoteDetailsAdapter5 mPAdapter = new NoteDetailsAdapter5();
                lvSearchResult.setAdapter(mPAdapter);
                lvSearchResult.setDividerHeight(0);
                mPAdapter.setData(listGroupedItemArray);
            } else if (type == 5) {
                PostDetailsAdapter mPAdapter = new PostDetailsAdapter();
                lvSearchResult.setAdapter(mPAdapter);
                lvSearchResult.setDividerHeight(0);
                mPAdapter.setData(listGroupedItemArray);
            } else if (type == 6) {
                HomeSearchSubjectItemAdapter mPAdapter = new HomeSearchSubjectItemAdapter();
                lvSearchResult.setAdapter(mPAdapter);
                lvSearchResult.setDividerHeight(0);
                mPAdapter.setData(listGroupedItemArray);
            } else if (type == 7) {
                HomeSearchEmptyAdapter mPAdapter = new HomeSearchEmptyAdapter();
                lvSearchResult.setAdapter(mPAdapter);
                lvSearchResult.setDividerHeight(0);
                mPAdapter.setData(listGroupedItemArray);
            } else if (type == 8) {
                //搜索历史标签
                showTags(listGroupedItemArray);
            }

            // "More" shows only for types below 7. For example, type 3 shows "more" and the list,
            // and hides the clear button and tags. Type 8 hides "more" and the list, and shows the
            // clear button and tags.
            llSearchMore.setVisibility(type < 7 ? View.VISIBLE : View.GONE);
            tvTitle.setText("查看更多" + SystemUtils.getTypeTitle(type));

            tvClearSearch.setVisibility(type == 8 ? View.VISIBLE : View.GONE);
            // The tag area copies the clear button's visibility, so tags appear only for type 8.
            // The list is shown exactly when the tags are hidden.
            llTags.setVisibility(tvClearSearch.getVisibility());
            lvSearchResult.setVisibility(llTags.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            // The header is hidden only when the adapter holds a single section and that section
            // is type 7.
            rlSearchTitle.setVisibility(HomeSearchAdapter.this.getCount() == 1 && type == 7 ? View.GONE : View.VISIBLE);

        }

        /**
         * 标签
         */
        private void showTags(final List<Map<String, Object>> listTags) {

            // A recycled holder still has the previous tag rows, so they are removed before any
            // new rows are built.
            llTags.removeAllViews();
            // An empty history leaves llTags empty rather than adding a row with no tags.
            if (listTags.size() == 0) {
                return;
            }

            LinearLayout rowLL = null;
            int size = listTags.size();
            // w is the running width of the current row; the usable width is the screen width
            // minus 20dp.
            int w = 0, screenW = DipUtil.getScreenWidth() - SystemUtils.dipToPixel(llTags.getContext(), 20);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = SystemUtils.dipToPixel(llTags.getContext(), 5);
            params.bottomMargin = SystemUtils.dipToPixel(llTags.getContext(), 1);

            for (int i = 0; i < size; i++) {

                // A row is inflated lazily, only on the first tag, so the later wrap logic always
                // has a row to fill.
                if (rowLL == null) {
                    rowLL = (LinearLayout) LayoutInflater.from(llTags.getContext()).inflate(R.layout.tag_ll, null);
                }

                Map<String, Object> tagMap = listTags.get(i);
                int tagId = JsonUtil.getItemInt(tagMap, "pk");
                String tagName = JsonUtil.getItemString(tagMap, "name");

                TextView tagItem = (TextView) LayoutInflater.from(llTags.getContext()).inflate(R.layout.tag_item1, null);
                // The pk is stored on the view as a string, but the click listener reads the tag's
                // text, not this value.
                tagItem.setTag(tagId + "");
                tagItem.setText(tagName);

                tagItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView viwTag = (TextView) v;
                        String tagName = viwTag.getText().toString();
                        // The displayed name is passed to the activity, with no null check on the
                        // static reference here.
                        HomeSearchActivity.homeSearchActivity.singleTagClicked(tagName);
                    }
                });

                TextPaint paint = tagItem.getPaint();
                // Each tag is counted as its measured text width plus 35dp. For example, if the
                // usable width is 1000px and each tag counts as 400px, w goes 400, 800, then 1200.
                // At 1200 the full row is added, w restarts at 400, and the third tag opens a new
                // row.
                int width = (int) Layout.getDesiredWidth(tagName, 0, tagName.length(), paint);
                w += width + SystemUtils.dipToPixel(llTags.getContext(), 35);
                // The child-count check places a single tag that is wider than the row on its own
                // row, instead of flushing an empty row.
                if (w > screenW && rowLL.getChildCount() > 0) {
                    w = width + SystemUtils.dipToPixel(llTags.getContext(), 35);
                    llTags.addView(rowLL, params);
                    rowLL = (LinearLayout) LayoutInflater.from(llTags.getContext()).inflate(R.layout.tag_ll, null);
                }

                rowLL.addView(tagItem, params);
            }

            // The last row, which is never flushed inside the loop, is added here; every row and
            // tag shares the same margin params object.
            llTags.addView(rowLL, params);
        }
    }

}
