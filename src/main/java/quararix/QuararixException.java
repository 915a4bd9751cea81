/*
 * Runtime exception for framework errors whose message is the error code's name, e.g.
 * SESSION_INVALID.
 */
package quararix;

import quararix.util.CommonErrorCode;

/**
 * 框架异常
 */
public class QuararixException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param errorCode
	 *            错误代码
	 */
	public QuararixException(CommonErrorCode errorCode) {
		super(String.valueOf(errorCode));
	}
}
