/*
 * Builds the agent data path from user.home, which is read anew on every call.
 */
package com.hd.agent.util;

import java.io.File;

/**
 * 系统工具
 */
public class SystemUtilities {

	/**
	 * 代理程序的数据目录：用户主目录下的 .hdagent
	 * @return
	 */
	public static String getDataDirectory() {
		return System.getProperty("user.home") + File.separator + ".hdagent";
	}
}
