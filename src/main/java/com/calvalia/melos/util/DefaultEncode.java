/*
 * Turns any object into encrypted Base64 text and back. encode serializes with
 * HessianZipSerializer, then encrypts with the injected Crypto using the configured character
 * encoding; decode decrypts the Base64 text and deserializes the result. crypto must be set before
 * either call.
 */
package com.calvalia.melos.util;

import com.calvalia.melos.rpc.hessian.HessianZipSerializer;
import com.calvalia.melos.util.crypto.Crypto;
import com.calvalia.melos.web.nosession.Encode;

import org.apache.commons.lang.SerializationException;

/**
 * 默认的加密组件 
 */
public class DefaultEncode implements Encode {

	private Crypto crypto;
	private String encoding;
	
	public void setCrypto(Crypto crypto) {
		this.crypto = crypto;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public String encode(Object object) throws SerializationException {
		if(object == null) return null;
		return crypto.encryptB2S(HessianZipSerializer.encode(object), Crypto.Encoding.Base64, encoding);
	}

	@Override
	public Object decode(String value) throws SerializationException {
		// Null or empty text maps to null, mirroring encode's result for a null object.
		if(StringUtil.isEmpty(value)) return null;
		return HessianZipSerializer.decode(crypto.dectyptS2B(value, Crypto.Encoding.Base64));
	}

}
