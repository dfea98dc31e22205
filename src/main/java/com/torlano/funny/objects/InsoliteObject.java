/*
 * Base class providing emptyIfNull, which subclass getters use to turn null into "".
 */
package com.torlano.funny.objects;

public class InsoliteObject {
	
	protected String emptyIfNull(String string) {
		if (string != null) {
			return string;
		}
		else {
			return "";
		}
	}
}
