package com.calvalia.melos.util;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Array helpers, handed on to commons-lang ArrayUtils, plus the same check for a List.
 */
public class ArrayUtil extends ArrayUtils {

	public static boolean isEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}
}
