/*
 * Stand-in for gx.gxSystem of a licence-plate recognition engine's SDK (not served by any registry).
 * Holds the last error of the calling thread, as the SDK does; the other gx/cm stand-ins set it
 * before they throw.
 */
package gx;

public class gxSystem {
	/** No error. */
	public static final int GX_OK = 0;
	/** A file could not be read or is not an image. */
	public static final int GX_ENOENT = 0x20000002;
	/** No image was loaded before the call. */
	public static final int GX_EINVAL = 0x20000016;

	private static final ThreadLocal<Integer> code = ThreadLocal.withInitial(() -> GX_OK);
	private static final ThreadLocal<String> text = ThreadLocal.withInitial(() -> "");

	public static int GetErrorCode() {
		return code.get();
	}

	public static String GetErrorString() {
		return text.get();
	}

	/** Records the error and returns the exception the caller throws. */
	static RuntimeException error(int errorCode, String errorText) {
		code.set(errorCode);
		text.set(errorText);
		return new RuntimeException(errorText);
	}

	static void clearError() {
		code.set(GX_OK);
		text.set("");
	}
}
