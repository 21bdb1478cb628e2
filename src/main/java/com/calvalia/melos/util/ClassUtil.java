package com.calvalia.melos.util;

import org.apache.commons.lang.ClassUtils;

/**
 * Class helpers, handed on to commons-lang ClassUtils.
 */
public class ClassUtil extends ClassUtils {
}
