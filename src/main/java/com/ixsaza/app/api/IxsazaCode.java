/*
 * Holds the status field name and the status value meaning success.
 */
package com.ixsaza.app.api;

public class IxsazaCode {

	public static final String CODE = "code";

	/**
	 * 服务端返回一切正常的状态码
	 */
	public static final int OK = 1;

}
