/*
 * Activity that wires two buttons to background network probes and prints their results into an
 * on-screen text box. onCreate binds the views, then myInit installs a process-wide
 * uncaught-exception handler, starts the L logger with DeviceInfo's OID and the log server address
 * from string resources, and attaches the click listeners. Network work runs on separate threads
 * that never touch views directly; results come back through myHandler, either as posted Runnables
 * or as what-coded Messages. The volatile delayTime field carries a measured round trip from
 * DelayTestThrd to the handler. The options menu opens DebugActivity.
 */
package com.dralato.android.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dralato.android.R;
import com.dralato.android.debug.DralatoUncaughtExceptionHandler;
import com.dralato.android.log.L;
import com.dralato.android.ui.BaseActivity;
import com.dralato.android.ui.DebugActivity;
import com.dralato.android.upload.FileUpload;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DralatoAndroidUtilActivity extends BaseActivity
{
	/**
	 * Values for Message.what read by myHandler; a code without a case there, such as
	 * ECHO_NET_EXCEPTION, falls to the default branch and is ignored.
	 */
	private static final int ECHO_ARRIVAL_MSG = 1;
	private static final int ECHO_NET_EXCEPTION = 2;
	private static final int DELAY_TEST_OK = 3;

	private EditText outputEdit ;
	private Button testBtn;
	private Button netDelayBtn;
	private DralatoUncaughtExceptionHandler ueHandler;
	
	private final int DEBUG_SETTING_MENU_ID = 0;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        testBtn = (Button)findViewById(R.id.testBtn);
        netDelayBtn = (Button)findViewById(R.id.netDelayBtn);
        
        outputEdit = (EditText)findViewById(R.id.outputEdit);
        // Must run after the findViewById calls, because it attaches listeners to testBtn and
        // netDelayBtn; called earlier, those fields would still be null.
        myInit();
    }

	private void myInit() {
		ueHandler = new DralatoUncaughtExceptionHandler();
		// Replaces the default for the whole process, so any thread without its own handler
		// reports uncaught exceptions to ueHandler.
		Thread.setDefaultUncaughtExceptionHandler(ueHandler);
		
		// DeviceInfo is initialized first because L.init is given DeviceInfo.getOID(); the port
		// resource must parse as an int or parseInt throws during onCreate.
		DeviceInfo.init(this);
		L.init(DeviceInfo.getOID(), getString(R.string.udp_logserver_ip_def), Integer.parseInt(getString(R.string.udp_logserver_port_def)));
		
		testBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				testAppConfig();
			}
		});
		
		netDelayBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				testNetStatus();
			}
		});
	}
	
	
	
	/**
	 * 可以发送大于70个汉字的短信（自动分段发送）
	 */
	private void sendSms(String phoneNumber,String content)
	{
	    // divideMessage splits the content into parts that each fit one message, and each part is
	    // sent on its own with no sent or delivery intents, so failures are not reported back
	    // here.
	    SmsManager smsManager = SmsManager.getDefault();
	     
	    List<String> texts = smsManager.divideMessage(content); 
	    for (String text : texts) {
	        smsManager.sendTextMessage(phoneNumber,null,text,null, null);
	    }
	}
	
	/**
	 * 创建较长的短信内容
	 */
	private String createLargeMsg(){
	        // Two copies of the 60-character string plus a newline and three Chinese characters
	        // give 124 characters, more than the 70 named in sendSms's Javadoc, so sendSms sends
	        // it in several parts.
	        StringBuilder sb = new StringBuilder();
	            for (int i = 0; i < 2; i++) {
	                sb.append("smsManager.sendTextMessage(phoneNumber,null,text,null, null)");
	            }
	        sb.append("\n发完了");
	        return sb.toString();
	    }
	
	private void upload(){
		// These fields are sent with the file, and the map FileUpload returns is only logged.
		Map<String, String> params = new HashMap<String, String>();
		String testfile = "/sdcard/UCDownloads/360buy.apk";
		File file = new File(testfile);
		params.put("jid", "tester's mediapad!");
		FileUpload fu = new FileUpload("http://service.example/FileUpload");
		Map<String, String> respParams = fu.upload(file, params);
		L.d("respParams="+respParams);
	}

	/**
	 * Runs ten echo rounds on one socket, two seconds apart: each writes the current millis as a
	 * line, reads one reply line, and if the reply contains that value, stores the elapsed time in
	 * delayTime and signals the UI. Example: sent at 1000, reply read at 1045, so "Delay is 45" is
	 * shown. The handler reads delayTime only when it runs, so a later round may overwrite the
	 * value first.
	 */
	class DelayTestThrd extends Thread{
		@Override
		public void run(){
			L.d("starting delay test ...");
		    Socket sock = null;
			try {
				sock = new Socket("service.example",25114);
				Writer writer = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
			    BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				for(int i=0;i<10;i++){
					Date date = new Date();
					long sendTime = date.getTime();
					writer.write(String.valueOf(sendTime)+"\n");
					writer.flush();
					String line = null;
					// No read timeout is set on this socket, so a server that never answers blocks
					// here indefinitely.
					line = reader.readLine();
					if(line==null){
						L.d("Response is null");
					}else{
						L.d("line="+line);
						try{
							if(line.contains(String.valueOf(sendTime))){
								Date date2 = new Date();
								delayTime = date2.getTime() - sendTime;
								
								Message msg = new Message();
								msg.what = ECHO_ARRIVAL_MSG;
								myHandler.sendMessage(msg);
							}
						}catch(NumberFormatException  e){
							e.printStackTrace();
							L.d("", e);
						}
					}
					
					try {
						Thread.sleep(2000);// 2 sec.
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// Reached only when all ten rounds finish without an IOException; on an exception
				// the UI receives no completion message.
				Message msg = new Message();
				msg.what = DELAY_TEST_OK;
				myHandler.sendMessage(msg);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				L.d("", e1);
			} catch (IOException e1) {
				e1.printStackTrace();
				L.d("", e1);
			}finally{
				try {
					// Closing the socket also closes the writer's and reader's underlying streams.
					if(sock!=null){
						sock.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void testLog(){
		DeviceInfo.init(this);
		// Uses a fixed comma-separated address string and port instead of the resource values
		// myInit uses.
		L.init(DeviceInfo.getOID(), "203.0.113.59,192.168.1.112,192.168.1.43", 12581);
		L.d("Your MAC is "+DeviceInfo.getMAC());
		L.d("Your IMEI is "+DeviceInfo.getIMEI());
	}
	
	  /* （非 Javadoc）
	  * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	  */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item id is matched in onOptionsItemSelected; returning true lets the menu be shown.
		menu.add(0, DEBUG_SETTING_MENU_ID, 0, "调试设置").setIcon(android.R.drawable.ic_menu_edit);
		return true;
	}
	
	 /* （非 Javadoc）
	  * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	  */
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case DEBUG_SETTING_MENU_ID:
				intent = new Intent(DralatoAndroidUtilActivity.this, DebugActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
		// Also reached after starting DebugActivity, so the superclass result is returned in every
		// case.
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Volatile so a value written on DelayTestThrd is visible when myHandler reads it on the UI
	 * thread.
	 */
	private volatile long delayTime = 0;
	
    /**
     * Created with no Looper argument during activity construction, so it is bound to the UI
     * thread and its messages and posted Runnables may safely update outputEdit.
     */
    public Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case ECHO_ARRIVAL_MSG:
				outputEdit.append("Delay is " + delayTime + "\n");			
				break;
			case DELAY_TEST_OK:
				outputEdit.append("Delay test finish!\n");			
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The read timeout is taken in milliseconds, unlike NetUtil's seconds; every line is logged
	 * until the server closes the stream, and a timeout surfaces as an IOException that is caught
	 * and logged.
	 */
	public void testSocket(String host, int port, int readTimeout) {
        L.d("starting testSocket...");
        
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            socket.setSoTimeout(readTimeout);
            
		    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		    String line = null;
		    while((line = reader.readLine())!=null){
		    	L.d("line="+line);
		    }
        } catch (UnknownHostException e) {
        	e.printStackTrace();
            L.d("",e);
        }catch (IOException e) {
        	e.printStackTrace();
            L.d("",e);
        }finally{
        	try {
				if(socket!=null){
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }
	
	private void testNetStatus(){
		// The network runs on a worker thread, and the result is shown on the UI thread.
		new Thread(){
			@Override
			public void run(){
				// Asks for a 2-second connect and 4-second read timeout; netStatus is a delay in
				// milliseconds or one of NetUtil's negative codes, and it is final so the posted
				// Runnable can capture it.
				final int netStatus = NetUtil.testNetworkState("service.example", 25114, 2, 4);
				myHandler.post(new Runnable(){
					public void run(){
						outputEdit.append("Net status = "+netStatus+"\n");
					}
				});
			}
		}.start();
	}
	
	private void testAppConfig(){
		// The network runs on a worker thread, and the result is shown on the UI thread.
		new Thread(){
			@Override
			public void run(){
				// Output appears only when init returns true; on false the user sees nothing.
				if(AppConfig.init("service.example", 25113, "_tester", 3, 4)){
					myHandler.post(new Runnable(){
						public void run(){
							outputEdit.append(AppConfig.cfg.toString());
						}
					});
				}
			}
		}.start();
	}
	
	private void testDialog(){
		Date today = new Date();
		// Formats the current date in the default locale as the dialog text.
		String todayStr = today.toLocaleString();
		showDlg(COMMON_DLG_ID, todayStr);
	}
	
	
	}
