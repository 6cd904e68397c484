/*
 * A settings screen for logging. It loads the stored LogSettingModule and shows its upload URL,
 * the send-to-server and print-to-console checkboxes, and one row for each tag in
 * ReactLogHelper.FILTER_TAGS. Tapping a filter row flips its checkbox and the matching entry of
 * the in-memory filter map at once. The two other checkboxes and the URL are read only when Save
 * is pressed. Save writes them into the settings, broadcasts whether PERFORMANCE_LOG is on, stores
 * the settings as JSON under DevPrefs.KEY_RN_LOG, passes them to ReactLogHelper.applySetting and
 * closes the screen. If no settings are stored, no click listeners are set.
 */
package com.obdetro.react.devsupport.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.R;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obdetro.react.devsupport.DevPrefs;
import com.obdetro.react.modules.debugtool.DebugToolModule;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.JsonMapperHolder;

import java.util.Map;

public class DevLogActivity extends Activity
		implements View.OnClickListener {

	private ViewGroup sendLogContainer;
	private ViewGroup printAsContainer;
	private ViewGroup filterContainer;

	// 日志到服务器操作的checkbox
	private CheckBox sendLogCheckBox;
	// 输出到AS控制台的checkbox
	private CheckBox printAsCheckBox;

	private EditText urlEdit;

	private Button saveButton;
	private LinearLayout.LayoutParams itemParams;
	private LinearLayout.LayoutParams checkBoxParams;
	private LinearLayout.LayoutParams textParams;

	/**
	 * A fresh copy parsed from preferences, apart from the one ReactLogHelper holds. Edits reach
	 * logging only when Save passes this object to applySetting, and leaving by back drops them.
	 */
	private LogSettingModule logSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pub_react_layout_dev_log_setting);
		logSetting = DevPrefs.getLogSetting();
		// Null when nothing is stored under KEY_RN_LOG or its JSON could not be parsed.
		if (logSetting != null) {
			initViews();
		}
	}

	private void initViews() {
		findViewById(R.id.back_button).setOnClickListener(this);
		filterContainer = (ViewGroup) findViewById(R.id.dev_log_ll_filter);
		saveButton = (Button) findViewById(R.id.dev_log_save);
		urlEdit = (EditText) findViewById(R.id.dev_log_et_url);
		sendLogContainer = (ViewGroup) findViewById(R.id.dev_reactlog_ll_send_log);
		printAsContainer = (ViewGroup) findViewById(R.id.dev_reactlog_ll_print_as);
		sendLogCheckBox = (CheckBox) findViewById(R.id.dev_reactlog_cb_send_log);
		printAsCheckBox = (CheckBox) findViewById(R.id.dev_reactlog_cb_print_as);

		saveButton.setOnClickListener(this);
		sendLogContainer.setOnClickListener(this);
		printAsContainer.setOnClickListener(this);

		urlEdit.setText(logSetting.getUrl());
		sendLogCheckBox.setChecked(logSetting.isCanSendLogForServer());
		printAsCheckBox.setChecked(logSetting.isCanPrintLogForAS());

		// Clears rows so the list is built only from FILTER_TAGS.
		filterContainer.removeAllViews();
		for (String tag : ReactLogHelper.FILTER_TAGS) {
			boolean check = false;
			if (logSetting.getFilterMap().containsKey(tag)) {
				check = logSetting.getFilterMap().get(tag);
			} else {
				// Tags missing from the stored map are added as false, so each shown row has a map
				// entry to toggle and save. Stored tags not in FILTER_TAGS get no row but stay in
				// the map.
				logSetting.getFilterMap().put(tag, false);
			}
			addFilterItem(tag, check);
		}
	}

	/**
	 * 添加一个过滤框线条目,点击同样可以去切换状态
	 *
	 * @param text
	 * @param isChecked
	 */
	private void addFilterItem(String text, boolean isChecked) {
		// The whole row takes the click and onClick toggles its first child, so the checkbox must
		// stay child 0.
		LinearLayout ll = new LinearLayout(this);
		// 全局复用，减少临时布局实例化的次数
		if (itemParams == null) {
			itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		ll.setLayoutParams(itemParams);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setPadding(dpToPx(this, 15), dpToPx(this, 5), dpToPx(this, 15), 0);
		ll.setClickable(true);
		ll.setOnClickListener(this);

		CheckBox cb = new CheckBox(this);
		cb.setChecked(isChecked);
		// The tag holds the filter name, which onClick reads back as the map key.
		cb.setTag(text);

		// 全局复用，减少临时布局实例化的次数
		if (checkBoxParams == null) {
			checkBoxParams = new LinearLayout.LayoutParams(dpToPx(this, 30), dpToPx(this, 30));
		}
		// The shared params get the same 10dp right margin on every call, so reusing one instance
		// gives every row the same spacing.
		checkBoxParams.setMargins(0, 0, dpToPx(this, 10), 0);

		cb.setLayoutParams(checkBoxParams);
		// The checkbox is made inert so taps reach the row's listener instead of toggling the box
		// a second time.
		cb.setClickable(false);
		cb.setFocusable(false);
		cb.setEnabled(false);
		ll.addView(cb);

		TextView tvTag = new TextView(this);
		tvTag.setTextColor(Color.parseColor("#808080"));
		tvTag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// 全局复用，减少临时布局实例化的次数
		if (textParams == null) {
			textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		tvTag.setLayoutParams(textParams);
		tvTag.setText(text);
		ll.addView(tvTag);

		filterContainer.addView(ll);
	}

	@Override
	public void onClick(View view) {
		Map<String, Boolean> filterMap = logSetting.getFilterMap();
		if (view.getId() == R.id.dev_log_save) {
			logSetting.setCanSendLogForServer(sendLogCheckBox.isChecked());
			logSetting.setCanPrintLogForAS(printAsCheckBox.isChecked());
			logSetting.setUrl(urlEdit.getText().toString().trim());
			// The filter map, not the checkbox views, decides the broadcast, because row taps have
			// already written to the map.
			if (filterMap.containsKey(Lg.PERFORMANCE_TAG) && filterMap.get(Lg.PERFORMANCE_TAG)) {
				// The action name is DebugToolModule's full class name plus a suffix, with a
				// boolean "enable" extra.
				Intent intent = new Intent(DebugToolModule.class.getName() + "_TOGGLE_JS_LOG_ACTION");
				intent.putExtra("enable", true);
				AppContextHolder.getContext().sendBroadcast(intent);
			} else {
				Intent intent = new Intent(DebugToolModule.class.getName() + "_TOGGLE_JS_LOG_ACTION");
				intent.putExtra("enable", false);
				AppContextHolder.getContext().sendBroadcast(intent);
			}
			try {
				// If serialization fails the error is ignored, so the settings still apply for
				// this session but are not stored.
				String json = JsonMapperHolder.getMapper().writeValueAsString(logSetting);
				DevPrefs.putString(DevPrefs.KEY_RN_LOG, json);
			} catch (JsonProcessingException e) {

			}
			ReactLogHelper.getInstance().applySetting(logSetting);
			finish();
		} else {
			if (view instanceof LinearLayout) {
				// 点击单选框checkbox
				CheckBox checkBox = (CheckBox) ((LinearLayout) view).getChildAt(0);
				checkBox.setChecked(!checkBox.isChecked());
				// Only checkboxes with a tag, which are the filter rows, update the map.
				if (checkBox.getTag() != null) {
					filterMap.put((String) checkBox.getTag(), checkBox.isChecked());
				}
			} else if (view.getId() == R.id.back_button) {
				onBackPressed();
			}
		}
	}

	/**
	 * Rounds to the nearest pixel: 15dp at density 2.0 gives 30.0 + 0.5 = 30.5, and the cast cuts
	 * it to 30.
	 */
	private static int dpToPx(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
