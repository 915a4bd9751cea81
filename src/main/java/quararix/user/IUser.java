package quararix.user;

/**
 * 用户接口(由应用实现)
 */
public interface IUser {
}
