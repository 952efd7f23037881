package dksh.web;

/**
 * HttpClientOS 列舉。
 * 瀏覽器使用的作業系統
 * 
 * @see HttpService
 * 
 */
public enum HttpClientOS {
	/**
	 * Used when the client operating system cannot be identified.
	 */
	UNKNOWN, // HTTP客戶端作業系統未知。
	WINDOWS, // HTTP客戶端作業系統為Windows作業系統。
	LINUX, // HTTP客戶端作業系統為Linux作業系統。
	ANDROID, // HTTP客戶端作業系統為Android作業系統。
	IOS, // HTTP客戶端作業系統為iOS作業系統。
	MACOS; // HTTP客戶端作業系統為MACOS作業系統。
}
