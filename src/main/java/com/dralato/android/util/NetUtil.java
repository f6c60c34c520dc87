/*
 * Static network checks: isNetworkOK asks ConnectivityManager about the active network, and
 * testNetworkState makes one timestamp echo round trip over TCP. testNetworkState packs its
 * outcome into a single int: a non-negative value on a reply, or a negative NET_ code on failure,
 * so callers must tell those ranges apart.
 */
package com.dralato.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralato.android.log.L;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

public class NetUtil {
	public static final int NET_OK = 0;
	public static final int NET_TIMEOUT = -2;
	public static final int NET_UNREACHABLE = -1;
	public static final int NET_UNKNOWN_ERROR = -9;
	
	public static boolean isNetworkOK(Context ctx) {
	    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
	    // False when there is no active network; otherwise being available or connected is enough
	    // for true.
	    return (activeNetInfo != null)
	       && (activeNetInfo.isAvailable() || activeNetInfo.isConnected());
	}
	
	/**
	 * 发送时间戳并等待服务器回显，测试网络状态
	 * 
	 * @param connTimeout 连接超时，单位为秒
	 * @param readTimeout 读超时，单位为秒
	 * @return 回显时为回应时间（毫秒），回应不含时间戳时为0，-2 时超时，-9 时为其他错误
	 */
	public static int testNetworkState(String serverIP, int serverPort, int connTimeout, int readTimeout){
		 L.d("starting network test ...");
		 
		 Socket socket = null;
		 InetSocketAddress isa = new InetSocketAddress(serverIP, serverPort);
		 try {
			  socket = new Socket();
			  // Timeouts arrive in seconds and are converted to milliseconds, so connTimeout 2
			  // becomes 2000; a connect timeout throws SocketTimeoutException and yields
			  // NET_TIMEOUT.
			  socket .connect(isa,connTimeout*1000);
             
             socket.setSoTimeout(readTimeout*1000);
             
             Writer writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
 		     BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
 		    
			 Date today = new Date();
			 long sendTime = today.getTime();
			 String line = null;
			 writer.write(String.valueOf(sendTime)+"\n");
			 writer.flush();
			 // Waits at most readTimeout seconds; expiry throws SocketTimeoutException, which the
			 // catch below maps to NET_TIMEOUT (-2).
			 line = reader.readLine();
			 if(line==null){
				L.d("Response is null");
				return NET_UNKNOWN_ERROR;
			 }else{
			 	L.d("line="+line);
			 	try{
			 		// A reply containing the sent millis counts as an echo: sent at 1700 and read
			 		// at 1760 returns 60. Any other reply returns NET_OK, so 0 means either no
			 		// echo or a 0 ms round trip.
			 		if(line.contains(String.valueOf(sendTime))){
			 			Date recvTime = new Date();
					 
			 			long delayTime = recvTime.getTime() - sendTime;
			 			L.d("Delay time is:"+delayTime);
			 			return (int)delayTime;
			 		}else{
			 			return NET_OK;
			 		}
			 	}catch(NumberFormatException  e){
			 		L.d("", e);
					return NET_UNKNOWN_ERROR;
				}
			 }
		 } catch (UnknownHostException e) {
				L.d("", e);
				return NET_UNKNOWN_ERROR;
		 } catch (SocketTimeoutException e){
				L.d("", e);
				return NET_TIMEOUT;
		 }catch (IOException e) {
			 	L.d("", e);
				return NET_UNKNOWN_ERROR;
	     }
		 finally{
		    	// Runs after any of the returns above, so the socket is closed on every path.
		    	try {
					if(socket!=null){
						socket.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
	}
}
