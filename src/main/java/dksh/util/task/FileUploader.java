/*
 * Entry point that only constructs a FileUploader and prints any exception thrown.
 */
package dksh.util.task;

public class FileUploader {
	
	public static void main(String[] args) {
		try {
			new FileUploader();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
