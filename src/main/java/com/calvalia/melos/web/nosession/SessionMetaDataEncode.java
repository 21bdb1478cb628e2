/*
 * Encoder for session metadata: encode serializes with HessianZipSerializer, then encrypts through
 * crypto to Base64 text using the configured encoding, and decode decrypts and deserializes.
 * crypto must be set before either call.
 */
package com.calvalia.melos.web.nosession;

import com.calvalia.melos.rpc.hessian.HessianZipSerializer;
import com.calvalia.melos.util.StringUtil;
import com.calvalia.melos.util.crypto.Crypto;

import org.apache.commons.lang.SerializationException;

public class SessionMetaDataEncode implements Encode {
    /**
     * crypto factory
     */
    private Crypto crypto;
    /**
     * crypto encoding
     */
    private String encoding;


    public void setCrypto(Crypto crypto) {
        this.crypto = crypto;
    }


    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public <SessionMetaData> String encode(SessionMetaData t) throws SerializationException{
        if (t == null) {
            return null;
        } else {
        	return crypto.encryptB2S(HessianZipSerializer.encode(t), Crypto.Encoding.Base64,encoding);
        }
    }

	@Override
	public SessionMetaData decode(String str) throws SerializationException{
        if (StringUtil.isEmpty(str)) {
            return null;
        } else {
        	// A SerializationException reaches the caller unchanged; any other failure, such as
        	// during decryption, falls through to a fresh SessionMetaData.
        	try {
	        	byte[] bs=crypto.dectyptS2B(str, Crypto.Encoding.Base64);
	            return (SessionMetaData) HessianZipSerializer.decode(bs);
        	}catch(SerializationException exception) {
        		throw exception;
        	}catch(Throwable e) {
        		// unreadable or tampered data starts a fresh session
        		return new SessionMetaData();
        	}
        }
    }
}
