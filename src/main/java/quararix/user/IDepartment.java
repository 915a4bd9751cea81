package quararix.user;

/**
 * 部门接口(由应用实现)
 */
public interface IDepartment {
	/**
	 * 获取部门编码
	 *
	 * @return 返回部门编码
	 */
	String getDepartmentCode();
}
