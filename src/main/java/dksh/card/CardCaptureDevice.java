/*
 * Declares capture and eject operations, each reporting success as a boolean.
 */
package dksh.card;

public interface CardCaptureDevice {
	public boolean capture();
	public boolean eject();
}
