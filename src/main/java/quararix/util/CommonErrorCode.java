package quararix.util;

/**
 * 通用错误代码
 */
public enum CommonErrorCode {
	/**
	 * 会话无效
	 */
	SESSION_INVALID
}
