/*
 * Immutable event carrying the reader, task, event kind, card type and card. The first constructor
 * derives the error code from the kind, and the second always marks the event as ERROR with the
 * given code.
 */
package dksh.card;

import dksh.DeviceEvent;

public class CardEvent extends DeviceEvent{
	public final CardReader reader;
	public final CardEventType eventType;
	public final CardInfo card;
	public final CardType cardType;
	public final int errorCode;
	public final TaskType taskType;
	
	public CardEvent(CardReader reader,TaskType taskType,CardEventType eventType,CardType cardType,CardInfo card){
		this.reader = reader;
		this.eventType = eventType;
		this.cardType = cardType;
		this.taskType = taskType;
		this.card = card;
		// NORMAL gets 999999, which CardError.getMessage reads as the device or connection
		// restoring; every other kind gets 0, which it reads as "Successful".
		if(CardEventType.NORMAL.equals(eventType)){
			this.errorCode = 999999;
		}else{
			this.errorCode = 0;
		}
	}
	
	/**
	 * An ERROR event built here keeps whatever code it is given, while an ERROR passed to the
	 * first constructor gets 0.
	 */
	public CardEvent(CardReader reader,TaskType type,int errorCode,CardType cardType,CardInfo card){
		this.reader = reader;
		this.eventType = CardEventType.ERROR;
		this.cardType = cardType;
		this.taskType = type;
		this.card = card;
		this.errorCode = errorCode;
	}

}
