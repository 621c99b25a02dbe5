/*
 * Declares the license checks a server makes: whether it is authorized, whether the license has
 * expired, and lookup of single or all license entries.
 */
package com.dalvario.license.read;

import java.util.Map;

public interface LicenseRead {
	/**
	 * 服务器是否授权
	 * @return
	 * @throws Exception
	 */
	public boolean validate() throws Exception;
	/**
	 * 读取授权信息
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String get(String key) throws Exception;
	/**
	 * 授权是否过期
	 * @return
	 * @throws Exception
	 */
	public boolean isExpired() throws Exception;
	
	public Map<String, String> getInfo();
}
