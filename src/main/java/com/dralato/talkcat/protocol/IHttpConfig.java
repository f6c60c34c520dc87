package com.dralato.talkcat.protocol;

/**
 * 保存服务器的相关信息，包括服务器地址及各种命令
 * 
 */
public interface IHttpConfig {

	/** whether or not use SSL connection **/
	public static final boolean IS_SSL = false;

	/** 服务器地址 **/
	public static final String SERVER = "v.chatservice.example";

	/** 根据电话号码判断是否存在 **/
	public static final String COMMAND_EXIST_MOBILE = "existMobile/";

	/** 根据账号判断用户账号是否存在 **/
	public static final String COMMAND_EXIST_USER = "existAccount/";

	/** 根据手机号查询相关信息 **/
	public static final String COMMAND_GET_ACCOUNT = "getAccount/";
}
