/*
 * Shows a debug screen that lists device identifiers and the app configuration, and lets the user
 * point the L logger at a log server. The address fields and toggle start from the saved
 * log_server_ip, log_server_port and log_server_enable settings. Tapping the toggle applies the
 * entered address to L, turns L on or off, and writes all three settings back.
 */
package com.dralato.talkcat.utils.dralato;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.dralato.android.log.L;
import com.dralato.android.util.AppConfig;
import com.dralato.android.util.DeviceInfo;
import com.dralato.talkcat.R;

public class DebugActivity extends Activity {
	private EditText udpLogServerIpEdit = null;
	private EditText udpLogServerPortEdit = null;
	private EditText systemInfoEdit = null;
	private ToggleButton udpLogServerSwitchBtn = null;
	@Override 
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug);
		udpLogServerIpEdit = (EditText)findViewById(R.id.udpLogServerIp);
		udpLogServerPortEdit = (EditText)findViewById(R.id.udpLogServerPort);
		systemInfoEdit = (EditText)findViewById(R.id.systemInfoText);
		udpLogServerSwitchBtn = (ToggleButton)findViewById(R.id.udpLogSwitchBtn);
		// Must follow the findViewById calls, since myInit uses all four view fields.
		myInit();
	}
	private void myInit(){
		// Runs before getSystemInfo, which reads the IMEI and MAC from DeviceInfo.
		DeviceInfo.init(this);
		systemInfoEdit.setGravity(Gravity.TOP);
		systemInfoEdit.setScrollContainer(true);
		systemInfoEdit.setText(getSystemInfo());
		// Disabled so the info text is display-only.
		systemInfoEdit.setEnabled(false);
		String ip = AppConfig.cfg.get("log_server_ip");
		String port = AppConfig.cfg.get("log_server_port");
		boolean enable = AppConfig.cfg.is("log_server_enable");
		udpLogServerIpEdit.setText(ip);
		udpLogServerPortEdit.setText(port);
		udpLogServerSwitchBtn.setChecked(enable);
		udpLogServerSwitchBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Read when the click fires, so this is already the state after the tap.
				boolean checked = udpLogServerSwitchBtn.isChecked();
				String ip = udpLogServerIpEdit.getText().toString();
				String portVal = udpLogServerPortEdit.getText().toString();
				// A port that is empty or not a number changes neither L nor any setting, and the
				// switch goes back to its state before the tap.
				int port;
				try {
					port = Integer.parseInt(portVal);
				} catch (NumberFormatException e) {
					udpLogServerSwitchBtn.setChecked(!checked);
					return;
				}
				if(checked){
					L.set(ip, port);
					L.enable(true);
					AppConfig.cfg.set("log_server_enable", "true");
				} else {
					L.enable(false);
					AppConfig.cfg.set("log_server_enable", "false");
				}
				AppConfig.cfg.set("log_server_ip", ip);
				// Saves the parsed number rather than the typed text, so an entry of 0080 is
				// stored as 80.
				AppConfig.cfg.set("log_server_port", String.valueOf(port));
			}
		});
	}
	private String getSystemInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append("IMEI=" + DeviceInfo.getIMEI());
		sb.append("\n");
		sb.append("MAC=" + DeviceInfo.getMAC());
		sb.append("\n");
		// With no config loaded, the text ends with a notice instead of the settings dump.
		if(AppConfig.cfg == null){
			sb.append("AppConfig is not inited!");
		} else {
			sb.append(AppConfig.cfg.toString());
		}
		return sb.toString();
	}
}
