package com.mirora.protocol.response;

import com.mirora.util.ByteReader;

import java.io.IOException;

/**
 * Several constants share the same value, so a switch on getCode() cannot list them together.
 */
public class CodeResponse extends Response {
	
	/**
     * Status code (200) indicating the request succeeded normally.
     */
    public static final int CODE_200_A = 200;

    /**
     * Status code (404) indicating the requested resource is not available.
     */
    public static final int CODE_404_A = 404;
    
    public static final int CODE_400_A = 400;

    /**
     * Status code (401) indicating that the request requires user
     * authentication.
     */
    public static final int CODE_401_A = 401;
    
    /**
     * Status code (200) indicating the request succeeded normally.
     */
    public static final int CODE_200_B = 200;

    /**
     * Status code (404) indicating the requested resource is not available.
     */
    public static final int CODE_404_B = 404;
    
    public static final int CODE_400_B = 400;

    /**
     * Status code (401) indicating that the request requires user
     * authentication.
     */
    public static final int CODE_401_B = 401;
    
	/**
     * Status code (200) indicating the request succeeded normally.
     */
    public static final int CODE_200_C = 200;

    public static final int CODE_400_C = 400;

	private int code;

	@Override
	public void parse(ByteReader in) throws IOException {
		// Only two bytes are read, unsigned, so codes range from 0 to 65535 and the rest of the
		// stream is left untouched.
		code = in.readUnsignedShort();
	}

	public int getCode() {
		return code;
	}

}
