/*
 * Shows one discussion board: a header with its details and follow state, a paged list of its
 * topics filtered by type, and a bottom bar for posting. onCreate sends two independent requests:
 * getTopicDetails fills the header and decides whether posting is allowed, while onRefresh clears
 * the adapter and lets getDiscussTopics fetch from offset zero. Bottom loads reuse the adapter
 * count as the next offset, in pages of 10. Each response counts only when its M field equals
 * "1001", after which J is Base64-decoded, gunzipped and parsed. Follow toggles and login results
 * refresh this screen and other open screens through their static instance fields.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.TopicDetailsAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.fragment.DiscussFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class TopicDetailsActivity extends PullToRefreshBottomLoadActivity
{
  /**
   * The selected filter is sent as a path segment of the topic-list request; the two checkboxes
   * switch between these values.
   */
  private static final int TYPE_ALL = 0;
  private static final int TYPE_ESSENCE = 1;

  /**
   * Set in onCreate before the intent check and cleared in onDestroy; other code must null-check
   * it.
   */
  public static TopicDetailsActivity topicDetailsActivity;

  /**
   * Together with mLastPosition, this holds the first visible position and its child's top offset
   * from the last idle scroll, which the scroll listener compares against to show or hide the
   * bottom bar.
   */
  private int mLastIndex;
  private int mLastPosition;
  private TopicDetailsAdapter topicDetailsAdapter;
  private CheckBox tvItem2;
  private CheckBox tvItem1;
  private int pk;
  private int type;
  /**
   * Its tag holds a Boolean posting permission written by getTopicDetails; the scroll listener
   * acts only when that tag is true.
   */
  private View vBottoms;
  /**
   * When 1, a back press returns "isaddtopic" true as an OK result.
   */
  public int isNewAdd = 0;

  public static void launch(Context cxt, Class<?> cls, int pk)
  {
    Intent intent = new Intent(cxt, cls);
    intent.putExtra("pk", pk);
    cxt.startActivity(intent);
  }

  /**
   * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task, closing activities above it.
   */
  public static void launch2(Context cxt, Class<?> cls, int pk)
  {
    Intent intent = new Intent(cxt, cls);
    intent.putExtra("pk", pk);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    cxt.startActivity(intent);
  }

  /**
   * Started for a result so that the result set in onBackPressed reaches the calling activity.
   */
  public static void launch3(Activity act, Class<?> cls, int pk,int isNewAdd)
  {
    Intent intent = new Intent(act, cls);
    intent.putExtra("pk", pk);
    intent.putExtra("isNewAdd", isNewAdd);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    act.startActivityForResult(intent, MyConfig.REQUESTCODE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_topic_details);
    topicDetailsActivity = this;
    Intent intent = getIntent();
    if (intent == null)
    {
      finish();
    }
    else
    {
      this.type = TYPE_ALL;
      // A missing pk becomes -1 and is still sent in both requests.
      this.pk = intent.getIntExtra("pk", -1);
      this.isNewAdd = intent.getIntExtra("isNewAdd", 0);

      this.tvItem1 = ((CheckBox)findViewById(R.id.tvItem1));
      this.tvItem2 = ((CheckBox)findViewById(R.id.tvItem2));
      this.tvItem1.setOnClickListener(this);
      this.tvItem2.setOnClickListener(this);
      // Matches the initial TYPE_ALL filter.
      this.tvItem1.setChecked(true);
      View header = LayoutInflater.from(this).inflate(R.layout.header_topic_detail, null);
      // The header is added before setAdapter, which older ListView versions require.
      mLoadListView.addHeaderView(header);
      // Both header layouts start hidden until initHeader picks one from the board's type.
      findViewById(R.id.rlTopicClass).setVisibility(View.GONE);
      findViewById(R.id.rlBookFriendClub).setVisibility(View.GONE);

      this.vBottoms = findViewById(R.id.bottom_ll);
      findViewById(R.id.bottom_ll).setOnClickListener(this);

      this.topicDetailsAdapter = new TopicDetailsAdapter();
      mLoadListView.setAdapter(this.topicDetailsAdapter);
      mLoadListView.setDividerHeight(0);
      findViewById(R.id.title_left).setOnClickListener(this);

      mLoadListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
          public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
              int totalItemCount)
          {
          }

          public void onScrollStateChanged(AbsListView view, int scrollState)
          {
            try
            {
              // On idle, with posting allowed, the bar's visibility follows scroll direction. For
              // example, a last index of 5 that is now 3 means the list scrolled back up, so the
              // bar shows. An unchanged index compares the first child's top: a value at or above
              // the stored one hides the bar, and a lower one shows it. A larger index hides it.
              if ((scrollState == SCROLL_STATE_IDLE) && (TopicDetailsActivity.this.vBottoms.getTag() != null) && ((Boolean)TopicDetailsActivity.this.vBottoms.getTag()).booleanValue())
              {
                if (TopicDetailsActivity.this.mLastIndex > TopicDetailsActivity.this.mLoadListView.getFirstVisiblePosition())
                {
                  TopicDetailsActivity.this.vBottoms.setVisibility(View.VISIBLE);
                }
                else if (TopicDetailsActivity.this.mLastIndex == TopicDetailsActivity.this.mLoadListView.getFirstVisiblePosition())
                {
                  // On an empty list getChildAt(0) is null; the exception is caught below and the
                  // stored values are not updated.
                  if (view.getChildAt(0).getTop() <= TopicDetailsActivity.this.mLastPosition)
                    TopicDetailsActivity.this.vBottoms.setVisibility(View.GONE);
                  else
                    TopicDetailsActivity.this.vBottoms.setVisibility(View.VISIBLE);
                }
                else
                {
                  TopicDetailsActivity.this.vBottoms.setVisibility(View.GONE);
                }
                TopicDetailsActivity.this.mLastIndex = TopicDetailsActivity.this.mLoadListView.getFirstVisiblePosition();
                TopicDetailsActivity.this.mLastPosition = view.getChildAt(0).getTop();
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
        });
      // The two requests are not chained, so the header and the list may arrive in either order.
      getTopicDetails(this.pk);
      onRefresh();
    }
  }

  @Override
  protected void onDestroy()
  {
    topicDetailsActivity = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    if(this.isNewAdd==1)
    {
      Intent intent = new Intent();
      intent.putExtra("isaddtopic", true);
      setResult(RESULT_OK, intent);
    }
    super.onBackPressed();
  }
  /**
   * Only the header is reloaded, because the follow flag and posting rights depend on the user id;
   * other open discussion screens are told to refresh too.
   */
  public void successLoginRefresh()
  {
    getTopicDetails(this.pk);
    if(MoreTopicActivity.moreTopicActivity != null)
    {
      MoreTopicActivity.moreTopicActivity.successLoginRefresh();
    }

    if(DiscussionActivity.discussionActivity!=null)
    {
      DiscussionActivity.discussionActivity.successLoginRefresh();
    }
  }

  /**
   * Clearing first makes getCount() zero, so getDiscussTopics requests from offset 0.
   */
  public void onRefresh()
  {
    if (this.mSwipeRefreshLayout != null)
      this.mSwipeRefreshLayout.setRefreshing(true);
    this.topicDetailsAdapter.clear();
    getDiscussTopics();
  }

  /**
   * The adapter's current count serves as the offset for the next page.
   */
  public void onBottomLoad(ListView listView)
  {
    getDiscussTopics();
  }

  public void onClick(View v)
  {
    switch (v.getId()) {
    default:
       break;
    case R.id.title_left:
      onBackPressed();
      break;
    // Both boxes are set explicitly so exactly one stays checked, even when the already-checked
    // one is tapped; each tap also reloads the list.
    case R.id.tvItem1:
      this.tvItem1.setChecked(true);
      this.tvItem2.setChecked(false);
      this.type = TYPE_ALL;
      onRefresh();
      break;
    case R.id.tvItem2:
      this.tvItem2.setChecked(true);
      this.tvItem1.setChecked(false);
      this.type = TYPE_ESSENCE;
      onRefresh();
      break;
    case R.id.bottom_ll:
      // Posting and following both require a non-empty, non-zero user id; otherwise the login flow
      // is started instead.
      if(StringUtil.isEmptyOrZero(MainActivity.userId))
      {
        MainActivity.mainActivity.toLogin(this);
      }
      else
      {
        PublishTopicActivity.launch(this, this.pk, 1);
      }
      break;
    case R.id.added:
      // initHeader stores the board's map as this button's tag, so a click without that tag is
      // ignored.
      if ((v.getTag() == null) || (!(v.getTag() instanceof Map)))
        return;
      if(StringUtil.isEmptyOrZero(MainActivity.userId))
      {
        MainActivity.mainActivity.toLogin(this);
        return;
      }
      Map<String, Object> item = (Map)v.getTag();
      followAction(item);
    }
  }

  /**
   * Board types 1 and 2 use the club header, which shows only the title and counts. Other types
   * use the class header, which adds a description, a 120-pixel square icon and, except for type
   * 3, a follow button. For example, a topicCount of 12 and a replyCount of 40 become "12" and
   * "40" joined with the fixed labels.
   */
  private void initHeader(Map<String, Object> item)
  {
    // Any followFlag other than 1, including a missing one, counts as not followed.
    boolean isFollow = true;
    String vTitle = JsonUtil.getItemString(item, "name");
    String vDiscussCount = JsonUtil.getItemInt(item, "topicCount") + "贴子，" + JsonUtil.getItemInt(item, "replyCount") + "讨论";
    int vType = JsonUtil.getItemInt(item, "type");
    if ((vType == 1) || (vType == 2))
    {
      findViewById(R.id.rlTopicClass).setVisibility(View.GONE);
      findViewById(R.id.rlBookFriendClub).setVisibility(View.VISIBLE);
      ((TextView)findViewById(R.id.tvBookFriendClubTitle)).setText(vTitle);
      ((TextView)findViewById(R.id.tvBookFriendClubCount)).setText(vDiscussCount);
    }
    else
    {
      findViewById(R.id.rlTopicClass).setVisibility(View.VISIBLE);
      findViewById(R.id.rlBookFriendClub).setVisibility(View.GONE);
      ((TextView)findViewById(R.id.content)).setText(JsonUtil.getItemString(item, "description"));
      HImageLoader.displayImage(HImageLoader.getSquareImgUrl(JsonUtil.getItemString(item, "icon"), 120), (ImageView)findViewById(R.id.image), HImageLoader.createOptions(0, 0));
      // Hidden first so a type 3 board never shows the button, even after an earlier render made
      // it visible.
      findViewById(R.id.added).setVisibility(View.GONE);
      if(vType==3)
      {
        //type 3 has no follow button
      }
      else
      {
        findViewById(R.id.added).setVisibility(View.VISIBLE);
        findViewById(R.id.added).setOnClickListener(this);
        if (JsonUtil.getItemInt(item, "followFlag") != 1)
          isFollow = false;
        Button btnAdded = (Button)findViewById(R.id.added);
        btnAdded.setBackgroundResource(isFollow ? R.drawable.xml_border_bg9 : R.drawable.xml_border_bg8);
        btnAdded.setText(isFollow ? "已关注" : "＋关注");
        btnAdded.setTextColor(getResources().getColor(isFollow ? R.color.text_light_gray : R.color.red));
        // The same map object is stored, so followAction can change its followFlag and redraw from
        // it.
        btnAdded.setTag(item);
      }
      ((TextView)findViewById(R.id.title)).setText(vTitle);
      ((TextView)findViewById(R.id.discuss_count)).setText(vDiscussCount);
    }
  }

  private void getDiscussTopics()
  {
    // Path segments are user id, board pk, filter type, offset and page size. For example, with 20
    // rows loaded under TYPE_ESSENCE, the tail reads pk/1/20/10.
    String url = "http://www.bookclub.example:83/Reading.svc/" + "queryReadingBbsTopicByCategory/" + MainActivity.userId + "/" + this.pk +"/" +this.type+ "/" +this.topicDetailsAdapter.getCount()+"/"+ 10;
    XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>()
    {
      public void onStart()
      {
        if (TopicDetailsActivity.this.activity == null)
          return;
      }

      public void onSuccess(ResponseInfo<String> responseInfo)
      {
        if (TopicDetailsActivity.this.activity != null)
        {
          TopicDetailsActivity.this.endLoad(true);

          Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
          if(map!=null)
          {

            if (!(map.get    ("M")+"").equals("1001"))
            {
              CustomToast.showWorningToast(TopicDetailsActivity.this.activity, "请求失败！");
            }
            else
            {
              String strresult = (map.get("J")+"");
              strresult = MessageGZIP.uncompressToString(Base64.decode(strresult), "UTF-8");
              List<Map<String, Object>> datas = JsonUtil.jsonToList(strresult);
              if (datas != null)
              {
                TopicDetailsActivity.this.topicDetailsAdapter.setData(datas);
                // More loading is enabled only for a full page; for example, 7 rows turn it off.
                TopicDetailsActivity.this.mLoadListView.hasMoreLoad(datas!=null && datas.size() >= 10);
              }
            }
          }
        }
      }

      public void onFailure(HttpException error, String msg)
      {
        if (TopicDetailsActivity.this.activity != null)
          TopicDetailsActivity.this.endLoad(false);
      }
    });
  }

  public void getTopicDetails(int pk)
  {
    // This request never calls endLoad, so the refresh indicator depends only on the topic-list
    // request.
    String url = "http://www.bookclub.example:83/Reading.svc/getReadingBbsCategory/"+MainActivity.userId +"/"+pk;
    XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>()
    {
      public void onStart()
      {
        if (TopicDetailsActivity.this.activity == null)
          return;
      }

      public void onSuccess(ResponseInfo<String> responseInfo)
      {
        if (TopicDetailsActivity.this.activity != null)
        {
          Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
          if(map!=null)
          {

            if (!(map.get    ("M")+"").equals("1001"))
            {
              CustomToast.showWorningToast(TopicDetailsActivity.this.activity, "请求失败！");
            }
            else
            {
              String strresult = (map.get("J")+"");
              strresult = MessageGZIP.uncompressToString(Base64.decode(strresult), "UTF-8");
              List<Map<String, Object>> datas = JsonUtil.jsonToList(strresult);
              if (datas != null  && datas != null && datas.size() > 0)
              {
                //当前用户是否具备发贴资格
                boolean isAddTopic=true;

                // Only the first row describes the board; any others are ignored.
                Map<String, Object> mapTopic = datas.get(0);
                int topicType= JsonUtil.getItemInt(mapTopic,"type");
                int isBookFriendGroupMember = JsonUtil.getItemInt(mapTopic, "isBookFriendGroupMember");
                int isBookRoomAdministrator = JsonUtil.getItemInt(mapTopic, "isBookRoomAdministrator");
                int isBookRoomMember = JsonUtil.getItemInt(mapTopic, "isBookRoomMember");
                // Types 0 and 3 allow anyone to post; type 1 needs the group-member flag to be 1;
                // type 2 needs the administrator or member flag to be 1; any other type denies.
                // For example, type 2 with both flags 0 hides the bar.
                if(topicType==0 ||
                    (topicType==1&&isBookFriendGroupMember==1) ||
                    (topicType==2&&(isBookRoomAdministrator==1||isBookRoomMember==1))||
                    (topicType==3))
                {
                  isAddTopic = true;
                }
                else
                {
                 isAddTopic = false;
                }

                // The tag must be set before the scroll listener can toggle the bar.
                TopicDetailsActivity.this.vBottoms.setTag(Boolean.valueOf(isAddTopic));
                TopicDetailsActivity.this.vBottoms.setVisibility(isAddTopic ?
                    View.VISIBLE : View.GONE);
                TopicDetailsActivity.this.initHeader(datas.get(0));
              }
            }
          }
        }
      }

      public void onFailure(HttpException error, String msg)
      {
        // On failure the tag stays unset, so the scroll listener never changes the bar's
        // visibility.
        if (TopicDetailsActivity.this.activity != null);
      }
    });
  }

  private void followAction(final Map<String, Object> item)
  {
    // Values come from the header's item map; a followFlag of 0 requests following (1), and any
    // other value requests unfollowing (0).
    int pk = JsonUtil.getItemInt(item, "pk");
    final int followed = JsonUtil.getItemInt(item, "followFlag");
    String url = "http://www.bookclub.example:83/Reading.svc/" + "followReadingBbsCategory/" + MainActivity.userId + "/" + pk + "/" + (followed == 0 ? 1 : 0);
    final Dialog dialog = Const.createAnimationDailog(this);
    XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>()
    {
      public void onStart()
      {
        if (TopicDetailsActivity.this.activity == null)
          return;
        // The dialog is shown on start and dismissed on both success and failure.
        dialog.show();
      }

      public void onSuccess(ResponseInfo<String> responseInfo)
      {
        if (TopicDetailsActivity.this.activity != null)
        {
          dialog.dismiss();
          Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
          if (map != null)
            if (!(map.get    ("M")+"").equals("1001"))
            {
              CustomToast.showWorningToast(TopicDetailsActivity.this.activity, "请求失败！");
            }
            else if (!(map.get    ("J")+"").equals("1"))
            {
              CustomToast.showWorningToast(TopicDetailsActivity.this.activity, "操作失败！");
            }
            else
            {
              // The flag is flipped locally instead of reloading the board, and initHeader redraws
              // the button from the changed map. Other open lists are then refreshed so their
              // follow state matches.
              item.put("followFlag", Integer.valueOf(followed == 0 ? 1 : 0));
              TopicDetailsActivity.this.initHeader(item);

              if(DiscussFragment.discussFragment!=null)
              {
                DiscussFragment.discussFragment.onRefresh();
              }
              if(MoreTopicActivity.moreTopicActivity!=null)
              {
                MoreTopicActivity.moreTopicActivity.onRefresh();
              }
              if(DiscussionActivity.discussionActivity!=null)
              {
                DiscussionActivity.discussionActivity.refreshTopics();
              }
            }
        }
      }

      public void onFailure(HttpException error, String msg)
      {
        if (TopicDetailsActivity.this.activity != null)
          dialog.dismiss();
      }
    });
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK)
    {
      // A result for MyConfig.REQUESTCODE, such as one returning from publishing, reloads the
      // topic list from offset zero.
      if(requestCode==MyConfig.REQUESTCODE)
      {
        onRefresh();
      }
      if(requestCode==MyConfig.REQUEST_LOGIN && data != null)
      {
        // Only an explicit successLogin flag of true triggers the header and cross-screen refresh;
        // the topic list is not reloaded.
        boolean hadLogin = data.getBooleanExtra("successLogin",false);
        if(hadLogin)
          TopicDetailsActivity.this.successLoginRefresh();
      }
    }
  }

}
