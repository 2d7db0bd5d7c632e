/*
 * A form for adding a child, or for editing one passed in as JSON, started for a result with
 * MyConfig.REQUEST_ADDEDITCHILD. Edit mode holds when the child JSON parses into a map; it sets
 * the title, allows delete when the caller permits it, prefills the fields and picks the modify
 * endpoint over add. Save checks the nickname and birthday and POSTs an envelope, while delete
 * sends a GET with the user id and guid. Both go through send, which shows a progress dialog and
 * counts success only when M is "1001" and J is "1". On success it updates MainActivity's no-child
 * flag, refreshes an open child list, sets RESULT_OK and calls onChildSaved.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Calendar;
import java.util.Map;

/**
 * 添加、修改孩子
 */
public class AddEditChildActivity extends BaseBackActivity {

	/**
	 * Protected, so subclasses can reach the nickname field.
	 */
	protected EditText etNickname;
	private RadioGroup rgSex;
	private TextView tvBirthday;
	/**
	 * Null in add mode; every later add-or-edit decision tests this field rather than the isEdit
	 * extra.
	 */
	private Map<String, Object> mChild;

	/**
	 * @param isEdit    修改已有孩子
	 * @param child     修改的孩子
	 * @param canDelete 还有别的孩子时才能删除
	 */
	public static void launch(Activity act, boolean isEdit, Map<String, Object> child, boolean canDelete) {
		Intent intent = new Intent(act, AddEditChildActivity.class);
		intent.putExtra("isEdit", isEdit);
		// In add mode an empty string is sent, which onCreate never parses because isEdit is
		// false.
		intent.putExtra("child", isEdit ? JsonUtil.objectToJson(child) : "");
		intent.putExtra("canDelete", canDelete);
		act.startActivityForResult(intent, MyConfig.REQUEST_ADDEDITCHILD);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addeditchild);
		boolean isEdit = getIntent().getBooleanExtra("isEdit", false);
		if (isEdit) {
			// If parsing yields null, the screen behaves as add mode from here on.
			mChild = JsonUtil.jsonToMap(getIntent().getStringExtra("child"));
		}
		setTitle(mChild != null ? "修改孩子信息" : "添加孩子");

		TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setText(R.string.save);
		tvRight.setOnClickListener(this);
		etNickname = (EditText) findViewById(R.id.etNickname);
		rgSex = (RadioGroup) findViewById(R.id.rgSex);
		tvBirthday = (TextView) findViewById(R.id.tvBirthday);
		tvBirthday.setOnClickListener(this);
		View tvDelete = findViewById(R.id.tvDelete);
		// Delete is offered only when editing and when the caller passed canDelete as true.
		tvDelete.setVisibility(mChild != null && getIntent().getBooleanExtra("canDelete", false) ? View.VISIBLE
				: View.GONE);
		tvDelete.setOnClickListener(this);

		if (mChild != null) {
			etNickname.setText(JsonUtil.getItemString(mChild, "nickname"));
			// A value of 1 checks the girl button and any other value checks boy, matching the 1/2
			// coding used on save.
			rgSex.check(JsonUtil.getItemInt(mChild, "daughterOrSon") == 1 ? R.id.rbGirl : R.id.rbBoy);
			tvBirthday.setText(JsonUtil.getItemString(mChild, "birthday"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			// The keyboard is hidden before the validation toasts or the progress dialog appear.
			hideSoftInput(etNickname);
			saveChild();
			break;
		case R.id.tvBirthday:
			chooseBirthday();
			break;
		case R.id.tvDelete:
			createYesNoDialog(this, "删除", "取消", "确定删除这个孩子吗？", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button deletes; cancelling does nothing.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						deleteChild();
					}
				}
			}).show();
			break;
		}
	}

	private void chooseBirthday() {
		Calendar cal = Calendar.getInstance();
		// Expects text of the form year-month-day; anything that does not split into three parts
		// leaves the picker on today.
		String[] bis = tvBirthday.getText().toString().split("-");
		if (bis.length == 3) {
			// Calendar months are zero-based, so a middle part of 3 becomes month index 2.
			cal.set(Integer.parseInt(bis[0]), Integer.parseInt(bis[1]) - 1, Integer.parseInt(bis[2]));
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The picker's zero-based month is shifted back, and month and day are zero-padded
				// to two digits.
				tvBirthday.setText(String.format("%d-%02d-%02d", year, month + 1, day));
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void saveChild() {
		String nickname = etNickname.getText().toString().trim();
		String birthday = tvBirthday.getText().toString();
		if (TextUtils.isEmpty(nickname)) {
			CustomToast.showErrorToast(this, "请输入孩子的昵称");
			return;
		}
		// The length is measured by StringUtil, and anything above 24 is rejected.
		if (StringUtil.calculateContentLength(nickname) > 24) {
			CustomToast.showErrorToast(this, "昵称过长，请不要超过12个字或24个英文字符");
			return;
		}
		if (TextUtils.isEmpty(birthday)) {
			CustomToast.showErrorToast(this, "请选择孩子的生日");
			return;
		}
		JsonObject dataj = new JsonObject();
		dataj.addProperty("userId", MainActivity.userId);
		// Editing reuses the child's existing guid; adding takes a fresh one from Const.getGUId.
		dataj.addProperty("guid", mChild != null ? JsonUtil.getItemString(mChild, "guid") : Const.getGUId(this));
		dataj.addProperty("nickname", nickname);
		// Girl is sent as 1, and any other choice, including none, as 2.
		dataj.addProperty("daughterOrSon", rgSex.getCheckedRadioButtonId() == R.id.rbGirl ? 1 : 2);
		dataj.addProperty("birthday", birthday);
		JsonObject sendObj = new JsonObject();
		// The data object goes as a string in J, with C set to 0, the same envelope other POST
		// requests use.
		sendObj.addProperty("J", dataj.toString());
		sendObj.addProperty("C", 0);
		String url = "http://www.readingclub.example:83/ChildInfo.svc/" + (mChild != null ? "modify" : "add");
		send(HttpRequest.HttpMethod.POST, url, sendObj.toString());
	}

	private void deleteChild() {
		// Uses mChild's guid; this is reached only from the delete button, which is shown only in
		// edit mode.
		String url = "http://www.readingclub.example:83/ChildInfo.svc/delete/" + MainActivity.userId + "/"
				+ JsonUtil.getItemString(mChild, "guid");
		send(HttpRequest.HttpMethod.GET, url, new JsonObject().toString());
	}

	private void send(HttpRequest.HttpMethod method, String url, String body) {
		// A new progress dialog is made for each request and closed by this request's callbacks.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, method, url, body, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				// The dialog is shown only if the screen still exists when the request starts.
				if (activity != null)
					dialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				dialog.dismiss();
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				// All three conditions must hold; a null map, another M or a J other than "1"
				// shows the failure toast.
				if (resultMap != null && "1001".equals("" + resultMap.get("M")) && "1".equals("" + resultMap.get("J"))) {
					CustomToast.showRightToast(activity, "已保存！");
					MainActivity.updateNoChildFlag();
					if (MyChildListActivity.childListActivity != null) {
						// An open child list reloads right away, without waiting for this screen's
						// result.
						MyChildListActivity.childListActivity.onRefresh();
					}
					// The result is set before onChildSaved, whose default finish() delivers it to
					// the caller.
					setResult(RESULT_OK);
					onChildSaved();
				} else {
					CustomToast.showWorningToast(activity, "操作失败");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure only closes the dialog and shows no message.
				if (activity != null)
					dialog.dismiss();
			}
		});
	}

	/**
	 * 保存或删除成功后
	 */
	protected void onChildSaved() {
		// Subclasses may override this; by default the screen closes.
		finish();
	}
}
