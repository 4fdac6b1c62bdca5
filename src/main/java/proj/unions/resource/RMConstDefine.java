package proj.unions.resource;

/**
 * Names shared by the updater's steps.
 */
public interface RMConstDefine {
	/**
	 * This is a PropertiesData key; its value is joined directly with VERSION_INFO.
	 */
	String UPDATE_SERVER_URL = "UPDATE_SERVER_URL";//属性: 更新服务器地址
	String VERSION_INFO = "version.json";//更新服务器上的版本信息
	String VERSIONS_TP = "versions_tp.txt";//下载中的资源列表
}
