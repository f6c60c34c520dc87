/*
 * Debug screen that shows the device identifiers and the loaded configuration in a read-only text
 * box, and passes an address and port to L from a toggle. onCreate binds the views, then myInit
 * fills the info box and hooks the toggle. The toggle's checked state decides whether L is given
 * the address and enabled, or only disabled.
 */
package com.dralato.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.dralato.android.R;
import com.dralato.android.log.L;
import com.dralato.android.util.AppConfig;
import com.dralato.android.util.DeviceInfo;

public class DebugActivity extends Activity {
	private EditText		udpLogServerIpEdit			= null;
	private EditText		udpLogServerPortEdit		= null;
	private EditText		systemInfoEdit				= null;
	private ToggleButton	udpLogServerSwitchBtn		= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug);
		udpLogServerIpEdit = (EditText) findViewById(R.id.udpLogServerIp);
		udpLogServerPortEdit = (EditText) findViewById(R.id.udpLogServerPort);
		systemInfoEdit = (EditText) findViewById(R.id.systemInfoText);
		udpLogServerSwitchBtn = (ToggleButton) findViewById(R.id.udpLogSwitchBtn);
		myInit();
	}

	private void myInit() {
		// 初始化设备信息并显示系统信息
		DeviceInfo.init(this);
		systemInfoEdit.setGravity(Gravity.TOP);
		systemInfoEdit.setScrollContainer(true);
		systemInfoEdit.setText(getSystemInfo());
		systemInfoEdit.setEnabled(false);
		// 绑定按钮事件
		udpLogServerSwitchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean checked = udpLogServerSwitchBtn.isChecked();
				if (checked) {
					// Only the port is parsed, and the address text goes to L.set unchanged. For
					// example, port text "514" becomes 514, while "" or "abc" throws and takes the
					// catch path.
					String ip = udpLogServerIpEdit.getText().toString();
					String portVal = udpLogServerPortEdit.getText().toString();
					int port;
					try {
						port = Integer.parseInt(portVal);
					} catch (NumberFormatException e) {
						// A port that is no number leaves logging as it was and the switch off.
						udpLogServerSwitchBtn.setChecked(false);
						return;
					}
					// 启动udp日志
					L.set(ip, port);
					L.enable(true);
				} else {
					// 关闭udp日志
					L.enable(false);
				}
			}
		});
	}

	private String getSystemInfo() {
		StringBuilder sb = new StringBuilder();
		// device info
		sb.append("IMEI=" + DeviceInfo.getIMEI());
		sb.append("\n");
		sb.append("MAC=" + DeviceInfo.getMAC());
		sb.append("\n");
		// server info
		if (AppConfig.cfg == null) {
			sb.append("AppConfig is not inited!");
		} else {
			sb.append(AppConfig.cfg.toString());
		}
		for (int i = 0; i < 20; i++) {
			sb.append("test\n");
		}
		return sb.toString();
	}
}
