/*
 * Stand-in for com.jacob.com.ComThread (JACOB, the Java-COM bridge; Windows only, not served by a
 * registry). There is no COM thread to release here.
 */
package com.jacob.com;

public class ComThread {

	public static void Release() {
	}
}
