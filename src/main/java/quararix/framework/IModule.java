package quararix.framework;

/**
 * 模块接口
 */
public interface IModule {
	/**
	 * 激活该模块服务
	 */
	void activate();
}
