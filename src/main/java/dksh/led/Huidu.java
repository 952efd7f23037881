package dksh.led;

import dksh.guitool.LookAndFeel;
import dksh.util.FileOperation;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * This class for testing native methods<br>
 * This do not implement LedDrive interface.
 * 
 */
public class Huidu {
	static {
		// The DLLs are only checked in the working directory. When either one is missing, a dialog
		// is shown and the library is not loaded, so any later native call fails with
		// UnsatisfiedLinkError.
		if (!new File("HDSDK.dll").exists()) {
			JOptionPane.showMessageDialog(LookAndFeel.MAINUI,
					"HDSDK.dll not found in project folder.", "Huidu",
					JOptionPane.ERROR_MESSAGE);
		} else if (!new File("JniHuidu.dll").exists()) {
			JOptionPane.showMessageDialog(LookAndFeel.MAINUI,
					"JniHuidu.dll not found in project folder.", "JniHuidu",
					JOptionPane.ERROR_MESSAGE);
		} else {
			System.loadLibrary("JniHuidu");
			huiduLinkTest();
		}
	}

	// method for testing
	public static void main(String[] args) {

		try {
			String ip = "192.168.1.70";

			System.out.println("Load library completed.");

			System.out.println("Ping 70 : " + huiduPing(ip));

			/** Switch Program onto top */
			huiduSwitchProgram(ip, 1);

			/** Send Text */
			File ledFile = new File("e:\\text.txt");
			String para1 = "";
			String para2 = "";
			int font_param = 16 ;
			// Writes 0 to 100 into the text file and sends it 101 times, alternating the in-speed
			// argument between 0 and 16 on even and odd counts, with half a second between sends.
			for (int i = 0; i <=100; i++) {
				FileOperation.writeFile(ledFile, "" + i);
				if (i % 2 == 0) {
					huiduSendText(ip, 64, 2*font_param, 1, 2, 0, 0, 0, 64, 16,
							"e:\\text.txt", para1, para1.length(), para2,
							para2.length());
				} else {
					huiduSendText(ip, 64, 2*font_param, 1, 2, 0, 0, 16, 64, 16,
							"e:\\text.txt", para1, para1.length(), para2,
							para2.length());
				}
				Thread.sleep(500);
			}
			huiduPrint("Test Ended");
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** Test link to .dll */
	public native static int huiduLinkTest();

	/** Print message to java console for debugging */
	public native static void huiduPrint(String message);

	/** Try Ping to Huidu Led at specific ip */
	public native static int huiduPing(String ip);

	/** Switch Program to foreground */
	public native static int huiduSwitchProgram(String ip, int program);

	/** Send Text */
	public native static int huiduSendText(String ip, int x, int y, int len,
			int enableRandomEffect, int effectInPos, int effectOutPos,
			int inSpeed, int stayTime, int outSpeed, String filename,
			String para1, int para1Len, String para2, int para2Len);

}
