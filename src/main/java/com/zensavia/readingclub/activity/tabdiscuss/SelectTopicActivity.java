/*
 * Shows a two-pane picker: a left menu of categories, and the boards that belong to the menu's
 * current entry. getTopicMenu runs first; on success it fills the menu adapter and then calls
 * getTopices with that adapter's current pk, and onRefresh repeats only that second request after
 * clearing the list. Each response is read as a map, and only when its M field equals "1001" is
 * its J field Base64-decoded, gunzipped as UTF-8 and parsed into row maps. The static field
 * exposes the live instance between onCreate and onDestroy, and an "isaddtopic" result is passed
 * back to the caller before finishing.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.SelectTopicMenuAdapter;
import com.zensavia.readingclub.adapter.SelectTopicMoreAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class SelectTopicActivity extends BottomLoadActivity
{
  private ListView mLeftMenu;
  private SelectTopicMenuAdapter topicMenuAdapter;
  private SelectTopicMoreAdapter selectTopicMoreAdapter;

  public String bookInfo;
  /**
   * Read with a default of 0, so the two-argument launch yields 0; it is handed to the board
   * adapter when that adapter is created.
   */
  private int specialTopicId;
  /**
   * Set in onCreate only when an intent exists, cleared in onDestroy; other code must null-check
   * it.
   */
  public static SelectTopicActivity selectTopicActivity;

  public static void launch(Activity act, String bookInfo)
  {
    Intent intent = new Intent(act, SelectTopicActivity.class);
    intent.putExtra("bookInfo", bookInfo);
    // Started for a result with MyConfig.REQUESTCODE so the caller can receive the "isaddtopic"
    // result forwarded by onActivityResult.
    act.startActivityForResult(intent, MyConfig.REQUESTCODE);
  }

  public static void launch(Activity act, String bookInfo, int specialTopicId)
  {
    Intent intent = new Intent(act, SelectTopicActivity.class);
    intent.putExtra("bookInfo", bookInfo);
    intent.putExtra("specialTopicId", specialTopicId);
    act.startActivityForResult(intent, MyConfig.REQUESTCODE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_more_topic);

    setTitle("选择板块");
    Intent intent = getIntent();
    // With no intent the activity finishes before the static field is set and before any request
    // is sent.
    if (intent == null)
    {
      finish();
    }
    else
    {
      this.bookInfo = intent.getStringExtra("bookInfo");
      this.specialTopicId = intent.getIntExtra("specialTopicId", 0);
      selectTopicActivity = this;
      this.selectTopicMoreAdapter = new SelectTopicMoreAdapter(specialTopicId);
      mLoadListView.setAdapter(this.selectTopicMoreAdapter);
      mLoadListView.setDividerHeight(0);
      // onBottomLoad is empty, so the list's bottom view is hidden and the board list is never
      // paged.
      mLoadListView.hideBottomView();
      this.topicMenuAdapter = new SelectTopicMenuAdapter();
      this.mLeftMenu = ((ListView)findViewById(R.id.lv_leftmenu));
      this.mLeftMenu.setAdapter(this.topicMenuAdapter);
      // Only the menu is requested here; the board list is loaded from the menu's success
      // callback, because it needs the menu adapter's current pk.
      getTopicMenu();
    }
  }

  @Override
  protected void onDestroy()
  {
    selectTopicActivity = null;
    super.onDestroy();
  }

  public void onRefresh()
  {
    this.selectTopicMoreAdapter.clear();
    getTopices(this.topicMenuAdapter.getCurPk());
  }

  public void onBottomLoad(ListView listView)
  {
  }

  public void onClick(View v)
  {
    switch (v.getId())
    {
    default:
      break;
    }
  }

  public void getTopices(int pk)
  {
    // The user id and the menu entry's pk become path segments of a GET request; the JSON body is
    // an empty object.
    String url = "http://www.bookclub.example:83/Reading.svc/" + "queryReadingBbsCategory/" + MainActivity.userId + "/" + pk;
    XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>()
    {
      public void onStart()
      {
        if (SelectTopicActivity.this.activity == null)
          return;
      }

      public void onSuccess(ResponseInfo<String> responseInfo)
      {
        if (SelectTopicActivity.this.activity != null)
        {
          // The loading state ends before parsing, so it also ends when M is not "1001" or the
          // payload yields no list.
          SelectTopicActivity.this.endLoad(true);
          Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
          if (map != null)
            if (!(map.get    ("M")+"").equals("1001"))
            {
              CustomToast.showWorningToast(SelectTopicActivity.this.activity, "请求失败！");
            }
            else
            {
              // String concatenation turns a missing J into the text "null" rather than a null
              // reference.
              String strresult = (map.get("J")+"");
              strresult = MessageGZIP.uncompressToString(Base64.decode(strresult), "UTF-8");
              List<Map<String, Object>> datas =JsonUtil.jsonToList(strresult);
              // A null list leaves the adapter's current rows untouched.
              if (datas != null)
                SelectTopicActivity.this.selectTopicMoreAdapter.setData(datas);
            }
        }
      }

      public void onFailure(HttpException error, String msg)
      {
        if (SelectTopicActivity.this.activity != null)
          SelectTopicActivity.this.endLoad(false);
      }
    });
  }

  private void getTopicMenu()
  {
    String url = "http://www.bookclub.example:83/Reading.svc/" + "queryReadingBbsBigCategory3/" + MainActivity.userId + "/"+ "1";
    XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>()
    {
      public void onStart()
      {
        if (SelectTopicActivity.this.activity == null)
          return;
      }

      public void onSuccess(ResponseInfo<String> responseInfo)
      {
        if (SelectTopicActivity.this.activity != null)
        {
          SelectTopicActivity.this.endLoad(true);
          Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
          if (map != null)
            if (!(map.get    ("M")+"").equals("1001"))
            {
              CustomToast.showWorningToast(SelectTopicActivity.this.activity, "请求失败！");
            }
            else
            {
              String strresult = (map.get("J")+"");
              strresult = MessageGZIP.uncompressToString(Base64.decode(strresult), "UTF-8");
              List<Map<String, Object>> datas = JsonUtil.jsonToList(strresult);
              if (datas != null)
              {
                SelectTopicActivity.this.topicMenuAdapter.setData(datas);
                // Chained here so the board request always follows a successful menu load, using
                // whatever entry the menu adapter reports as current.
                SelectTopicActivity.this.getTopices(SelectTopicActivity.this.topicMenuAdapter.getCurPk());
              }
            }
        }
      }

      public void onFailure(HttpException error, String msg)
      {
        if (SelectTopicActivity.this.activity != null)
          SelectTopicActivity.this.endLoad(false);
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only an OK result that carries data is examined; any other result leaves this screen open.
    if (resultCode == RESULT_OK && data != null)
    {
      boolean isaddtopic = data.getBooleanExtra("isaddtopic",false);
      if(isaddtopic)
      {
        Intent intent = new Intent();
        intent.putExtra("isaddtopic", true);
        setResult(RESULT_OK, intent);
        // The flag is copied into a fresh intent and this picker finishes, so the result reaches
        // the screen that launched it.
        this.finish();
      }
    }
  }

}
