/*
 * Declares account lookups by mobile number or username, implemented over HTTP by
 * HttpProtocolImpl.
 */
package com.dralato.talkcat.protocol;

public interface IConnection {

	/** 判断手机号是否存在 **/
	public boolean isExistMobile(String mobileNumber);

	/** 判断用户账号是否存在 **/
	public boolean isExistAccount(String username);

	/** 根据手机号查询相关信息 **/
	public String getAccountByMobile(String cardNumber);
}
