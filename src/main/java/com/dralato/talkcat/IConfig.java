/*
 * Holds app-wide constants: a debug flag, preference key names, default server hosts and port,
 * intent extra keys and the service class name. The two host fields are plain statics, so code may
 * reassign them.
 */
package com.dralato.talkcat;

/**
 * 全局配置信息
 *
 */
public class IConfig {
	public static final boolean DEBUG = false;
	
	public static final String KEY_AUTO_LOGIN = "auto_login";
	public static final String KEY_REMEMBER_PASSWORD = "remember_password";
	public static final String KEY_XMPP_SERVER = "settings_key_xmpp_server";
	public static final String KEY_DOMAIN = "xmpp_domain";
	public static final String KEY_WS_SERVER = "ws_server";
	public static final String KEY_WS_PORT = "ws_port";
	
	
	/**
	 * Not final, so it can be reassigned at runtime.
	 */
	public static String CONFIG_SERVER = "v.chatservice.example";
	/**
	 * Final, so the port stays fixed even when CONFIG_SERVER is reassigned.
	 */
	public static final int CONFIG_SERVER_PORT = 25112;
	
	public static String WS_SERVER = "v.chatservice.example";
	

	// 是否需要返回talk页面
	public static final String ACTIVITY_FROM = "back_from_talk";

	public static final String ACTIVITY_FROM_TALK = "back_from";

	public static final String SERVICE_PACKAGE = "com.dralato.talkcat";
	/**
	 * Resolves to "com.dralato.talkcat.BeemService".
	 */
	public static final String SERVICE_CLASS = SERVICE_PACKAGE
			+ ".BeemService";

}
