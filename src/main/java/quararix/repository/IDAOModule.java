package quararix.repository;

/**
 * 数据访问模块接口(每个请求的工作单元)
 */
public interface IDAOModule {
	/**
	 * 开始工作单元
	 */
	void doStart();

	/**
	 * 提交工作单元
	 */
	void doCommit();

	/**
	 * 回滚工作单元
	 */
	void doRollback();
}
