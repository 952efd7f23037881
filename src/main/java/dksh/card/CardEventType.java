/*
 * Lists the kinds of event a CardEvent can carry in eventType.
 */
package dksh.card;

public enum CardEventType {
	POLLED,PAID,ADDED,WROTE,DISPENSED,NORMAL,ERROR,DAY_END,POLLING,DISPENSING,TAKEN
}
