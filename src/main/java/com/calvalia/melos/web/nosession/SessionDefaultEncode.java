/*
 * Encodes an object as Base64 text of its HessianZipSerializer bytes and decodes it back; null
 * encodes to null, and null or empty text decodes to null.
 */
package com.calvalia.melos.web.nosession;

import com.calvalia.melos.rpc.hessian.HessianZipSerializer;
import com.calvalia.melos.util.StringUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.SerializationException;

public class SessionDefaultEncode {

	public static String encode(Object t) throws SerializationException{
		if (t == null) return null;
		return new String(Base64.encodeBase64(HessianZipSerializer.encode(t)));
	}

	public static Object decode(String str) throws SerializationException{
		if (StringUtil.isEmpty(str)) return null;
		return HessianZipSerializer.decode(Base64.decodeBase64(str));
	}
}
