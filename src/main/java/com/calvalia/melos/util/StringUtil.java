package com.calvalia.melos.util;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers, handed on to commons-lang StringUtils.
 */
public class StringUtil extends StringUtils {
}
