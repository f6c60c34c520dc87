/*
 * Opens the registration flow: onCreate removes the title bar, inflates the layout, finds the
 * button and attaches bntClick, which starts RegisterActivity. Get_ID must run before setEvent,
 * because setEvent uses the button field that Get_ID fills.
 */
package com.dralato.talkcat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dralato.talkcat.R;

/**
 * Registration start screen; its only button opens RegisterActivity.
 */
public class RegisteNumActivity extends Activity {
	// 注册按钮
	private Button Registe_Num_Bnt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window features that are
		// requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dralato_registe_num);
		Get_ID();
		setEvent();
	}

	// 获得控件
	private void Get_ID() {
		Registe_Num_Bnt = (Button) findViewById(R.id.registe_num_bnt);
	}

	// 一些事件的设定
	private void setEvent() {
		Registe_Num_Bnt.setOnClickListener(bntClick);
	}

	// 按钮的点击监听
	public View.OnClickListener bntClick = new View.OnClickListener() {
		// A new RegisterActivity is started on each click, and this screen stays on the back stack
		// beneath it.
		public void onClick(View v) {
			// 按钮点击后启动验证码界面
			Intent intent = new Intent(RegisteNumActivity.this,RegisterActivity.class);
			startActivity(intent);
		}
	};

}
