/*
 * Decodes card sensor bits, with 0x04 for rear, 0x02 for middle and 0x01 for front; for example,
 * 0x05 means rear and front.
 */
package dksh.dataport.protocol.intellistripe320;

public class CardLocation {
	public final boolean rear;
	public final boolean middle;
	public final boolean front;
	
	public CardLocation(int data) {
		rear = (data & 0x04) == 0x04;
		middle = (data & 0x02) == 0x02;
		front = (data & 0x01) == 0x01;
	}
}
