package quararix.framework;

/**
 * 请求监听器(监听每个请求的开始和结束)
 */
public interface IRequestListener {
	/**
	 * 处理请求的开始
	 *
	 * @param request
	 *            用户请求
	 */
	void doStartRequest(Object request);

	/**
	 * 处理请求的结束
	 *
	 * @param request
	 *            用户请求
	 */
	void doEndRequest(Object request);
}
