/*
 * Stand-in for com.jacob.activeX.ActiveXComponent (JACOB, the Java-COM bridge; Windows only, not
 * served by a registry). "Word.Application" and "Excel.Application" are plain in-process stand-ins
 * of the two Office programs, described in com.jacob.com.Dispatch.
 */
package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class ActiveXComponent extends Dispatch {

	public ActiveXComponent(String progId) {
		super(progId, null);
	}

	public Variant getProperty(String name) {
		return Dispatch.get(this, name);
	}

	public void setProperty(String name, Variant value) {
		Dispatch.put(this, name, value);
	}

	public Variant invoke(String name, Variant[] args) {
		return Dispatch.call(this, name, (Object[]) args);
	}

	public void safeRelease() {
	}
}
