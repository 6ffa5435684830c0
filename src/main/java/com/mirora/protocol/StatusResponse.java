/*
 * Reads a status reply, a map whose key 0 holds a numeric code and key 1 an optional text, into
 * two fields at construction time. getData rebuilds an equivalent map from those fields when the
 * held map has been cleared, and leaves out an empty message.
 */
package com.mirora.protocol;

import android.text.TextUtils;

import com.mapengine.core.error.LoadException;
import com.mirora.protocol.codec.MapValue;

/**
 * 状态的结构，如：{0:状态码, 1:状态信息}
 */
public class StatusResponse extends Message2 {

	// 正常响应的状态码
	public static final int STATUS_OK = 200;
	
	/*
	 * 	异常状态码
	 * 300-399	重定向 你的请求还需要进一步操作
	 * 400-499	客户端错误 你的请求含有错误
	 * 500-599	服务器错误  服务器错误
	 */
	public static final int STATUS_CREATED = 201;
	public static final int STATUS_ACCEPTED = 202;
	public static final int STATUS_NON_AUTHORITATIVE = 203;
	
	public static final int STATUS_MULTIPLE_CHOICES = 300;
	public static final int STATUS_MOVED_PERMANENTLY = 301;
	
	public static final int STATUS_BAD_REQUEST = 400;
	public static final int STATUS_UNAUTHORIZED = 401;
	public static final int STATUS_PAYMENT_REQUIRED = 402;
	public static final int STATUS_FORBIDDEN = 403;
	public static final int STATUS_NOT_FOUND = 404;
	public static final int STATUS_METHOD_NOT_ALLOWED = 405;
	public static final int STATUS_NOT_ACCEPTABLE = 406;
	public static final int STATUS_PROXY_AUTH_REQUIRED = 407;
	public static final int STATUS_REQUEST_TIMEOUT = 408;
	public static final int STATUS_GONE = 410;
	
	public static final int STATUS_INTERNAL_ERROR = 500;
	public static final int STATUS_SERVICE_UNAVAILABLE = 503;
	public static final int STATUS_GATEWAY_TIMEOUT = 504;
	
	public static final int CODE_601 = 601;
	public static final int CODE_602 = 602;
	public static final int CODE_603 = 603;
	public static final int CODE_604 = 604;
	
	public static final int CODE_700 = 700;
	public static final int CODE_701 = 701;
	
	public static final int CODE_801 = 801;
	public static final int CODE_802 = 802;
	
	public static final int CODE_821 = 821;
	public static final int CODE_822 = 822;
	public static final int CODE_823 = 823;
	public static final int CODE_824 = 824;
	public static final int CODE_825 = 825;
	public static final int CODE_826 = 826;
	public static final int CODE_831 = 831;
	
	public static final byte KEY_RESULT_CODE = 0;
	public static final byte KEY_RESULT_MESSAGE = 1;
	
	/**
	 * Stays 0 when the reply lacks key 0, since readLong defaults to 0; it is kept as a long and
	 * narrowed when read.
	 */
	protected long resultCode = 0L;
	
	protected String resultMessage;
	
	public StatusResponse(MapValue data) throws LoadException {
		super(data);
		// The superclass constructor throws before these reads if the map is null, so both keys
		// are always read from a real map.
		this.resultCode = readLong(KEY_RESULT_CODE);
		this.resultMessage = readString(KEY_RESULT_MESSAGE);
	}
	
	@Override
	public MapValue getData() {
		// The constructor rejects null data, so this branch runs only after setData(null); the
		// rebuilt map is kept in data for later calls.
		if (data == null) {
			data = new MapValue();
			data.putLong(KEY_RESULT_CODE, resultCode);
			// An absent or empty message is not written, so a reader of the rebuilt map gets null
			// for key 1.
			if (!TextUtils.isEmpty(resultMessage)) {
				data.putString(KEY_RESULT_MESSAGE, resultMessage);
			}
		}
		return data;
	}
	
	public int getResultCode() {
		// The narrowing cast keeps only the low 32 bits, so a code beyond int range comes back
		// changed.
		return (int) resultCode;
	}
	
	public String getResultMessage() {
		return resultMessage;
	}

}
