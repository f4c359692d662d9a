/*
 * Holds one public static String-to-String map shared by every caller.
 */
package com.lanrator.stpm.ajaxSave.util;

import java.util.HashMap;

public class FileCacheHash {
	public static HashMap<String,String> fileCache=new HashMap<String,String>();
}
