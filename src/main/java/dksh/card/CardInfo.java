/*
 * Holds a set of cards of different types and answers lookups by type. Cards stay in insertion
 * order, and contains, getCard, getTextID, getID and getReceiptID each use the first match. A
 * CREDITCARD query counts as a family covering the Visa, Master, UnionPay, payWave and PayPass
 * types. The typed getters wrap getCard with a cast, and each new object enters a shared static
 * watch list that isWatchEnded reports on.
 */
package dksh.card;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.Watchable;

import java.util.ArrayList;

public class CardInfo implements Watchable {
	/**
	 * One list is shared by all CardInfo objects, so the trim below keeps only the most recent
	 * ones.
	 */
	private static final ArrayList<CardInfo> watchingCards = new ArrayList<CardInfo>();
	/**
	 * Defaults returned by getOctopusServiceInfo until setOctopusServiceInfo replaces them.
	 */
	String servInfo = "0000000000";
	String servMark = "A";
	boolean acceptOldOctopusCardID = false;
	boolean pollTransactionHistory = false;
	boolean acceptMultiCode = false;
	/**
	 * Kept in insertion order; the reference is final, but the contents change through addCard and
	 * removeCard.
	 */
	final ArrayList<Card> cards = new ArrayList<Card>();
	
	public CardInfo(){
		// The oldest entries are dropped, and the add runs inside the lock.
		synchronized(watchingCards){
			while(watchingCards.size() > 10)watchingCards.remove(0);
			// The trim runs before the add, so the list peaks at 11: with 11 held, one is removed
			// to reach 10, which is not above 10, and then this object makes 11 again.
			watchingCards.add(this);
		}
	}

	public String getGroup(){ return  "Card";}
	/**
	 * Becomes true once newer objects have trimmed this one from the shared list.
	 */
	public boolean isWatchEnded(){synchronized(watchingCards){return !watchingCards.contains(this);}}
	public int replyRefreshRate(){ return 1000;}
	/**
	 * Asking for CREDITCARD also matches the specific Visa, Master and UnionPay types, as getCard
	 * does.
	 */
	public boolean contains(CardType type){
		// Returns at the first card that matches exactly or, for a CREDITCARD query, belongs to
		// the credit family; an empty list gives false.
		for(Card card: cards){
			if(card.type == type)return true;
			else if(type == CardType.CREDITCARD &&
					(card.type == CardType.VISA_CREDITCARD ||
					card.type == CardType.MASTER_CREDITCARD ||
					card.type == CardType.UNION_CREDITCARD ||
					card.type == CardType.VISA_PAYWAVE ||
					card.type == CardType.MASTER_PAYPASS))return true;
		}
		return false;
	}
	public ArrayList<CardType> getCardTypes(){
		// Each distinct type appears once, in the order its first card was added; for example,
		// cards OCTOPUS, BARCODE, OCTOPUS give [OCTOPUS, BARCODE].
		ArrayList<CardType> availableTypes = new ArrayList<CardType>();
		for(Card card: cards){
			if(!availableTypes.contains(card.type))availableTypes.add(card.type);
		}
		return availableTypes;
	}
	
	/**
	 * For CREDITCARD, the first card of the family supplies the receipt ID through a CreditCard
	 * cast; payWave and PayPass asked for directly are cast to ContactlessCreditCard instead.
	 */
	public String getReceiptID(CardType type){
		switch(type){
		case CREDITCARD:
			for(Card card: cards){
				if(card.type == CardType.VISA_CREDITCARD ||
						card.type == CardType.MASTER_CREDITCARD ||
						card.type ==CardType.UNION_CREDITCARD){
					return ((CreditCard)card).getReceiptCardID();
				}else if(card.type == CardType.VISA_PAYWAVE ||
						card.type == CardType.MASTER_PAYPASS){
					return ((CreditCard)card).getReceiptCardID();
				}
			}
			// Reached only when no card of the family exists, and getTextID searches the same five
			// types, so this returns null.
			return getTextID(type);
		case VISA_PAYWAVE:
		case MASTER_PAYPASS:
			for(Card card: cards){
				if(card.type == type){
					return ((ContactlessCreditCard)card).getReceiptCardID();
				}
			}
			// No card of this type was found above, so getTextID finds none either and returns
			// null.
			return getTextID(type);
		case VISA_CREDITCARD:
		case MASTER_CREDITCARD:
		case UNION_CREDITCARD:
			for(Card card: cards){
				if(card.type == type){
					return ((CreditCard)card).getReceiptCardID();
				}
			}
			return getTextID(type);
		// Other types have no receipt form and use the plain text ID.
		default:return getTextID(type);
		}
	}
	
	/**
	 * Returns the text ID of the first matching card, or null when none matches; CREDITCARD
	 * matches any of the five credit types.
	 */
	public String getTextID(CardType type){
		switch(type){
			case CREDITCARD:
			for(Card card: cards){
				if(card.type == CardType.VISA_CREDITCARD ||
						card.type == CardType.MASTER_CREDITCARD ||
						card.type ==CardType.UNION_CREDITCARD ||
						card.type == CardType.VISA_PAYWAVE ||
						card.type == CardType.MASTER_PAYPASS){
					return card.getTextID();
				}
			}
			return null;
			default: 
				for(Card card: cards){
					if(card.type == type){
						return card.getTextID();
					}
			}
			return null;
		}
	}
	/**
	 * Mirrors getTextID but returns the numeric ID, with -1 when nothing matches. A card whose own
	 * ID is -1, such as a BarcodeList with a non-numeric text ID, looks the same as no card.
	 */
	public long getID(CardType type){
		switch(type){
			case CREDITCARD:
			for(Card card: cards){
				if(card.type == CardType.VISA_CREDITCARD ||
						card.type == CardType.MASTER_CREDITCARD ||
						card.type ==CardType.UNION_CREDITCARD ||
						card.type == CardType.VISA_PAYWAVE ||
						card.type == CardType.MASTER_PAYPASS){
					return card.getID();
				}
			}
			return -1;
			default: 
				for(Card card: cards){
					if(card.type == type){
						return card.getID();
					}
			}
			return -1L;
		}
	}
	
	public void addCard(Card card){
		if(null == card){
			Debug.setLog(DebugItem.CARD, 4, "Card is null , add card aborted");
			return;
		}
		// A card equal to one already held is skipped, so adding the same object twice leaves one
		// entry.
		if(!cards.contains(card))cards.add(card);
	}
	public void addCard(CardType cardType,String cardNumber){
		// Only OCTOPUS is handled; any other type falls out of the switch and adds nothing.
		switch(cardType){
		case OCTOPUS:
			OctopusCard octopus = new OctopusCard(cardNumber,0,false);
			// Marked dummy, so isDummy reports it as such to whoever reads it from this list.
			octopus.setDummy(true);
			addCard(octopus);
			break;
		}
	}
	public void removeCard(Card card){
		if(null == card){
			Debug.setLog(DebugItem.CARD, 4, "Card is null , remove card aborted");
			return;
		}
		// A card that is not in the list is ignored without a log entry.
		if(cards.contains(card))cards.remove(card);
	}
	/**
	 * A CREDITCARD query returns the first card of any of the five credit types, payWave and
	 * PayPass included.
	 */
	public Card getCard(CardType type){
		for(Card card: cards){
			if(card.type == type)return card;
			else if(type == CardType.CREDITCARD &&
					(card.type == CardType.VISA_CREDITCARD ||
					card.type == CardType.MASTER_CREDITCARD ||
					card.type == CardType.UNION_CREDITCARD ||
					card.type == CardType.VISA_PAYWAVE ||
					card.type == CardType.MASTER_PAYPASS)){
				return card;
			}
		}
		return null;
	}
	public QRCode getQRCode(){
		// Each typed getter casts the card found for its type and returns null when none is
		// present.
		Card o = getCard(CardType.QR_CODE);
		if(null != o)return (QRCode)o;
		return null;
	}
	public IRCode getIRCode(){
		Card o = getCard(CardType.INFRARED);
		if(null != o)return (IRCode)o;
		return null;
	}
	public TagMasterCard getTagMasterCard(){
		Card o = getCard(CardType.TAGMASTER);
		if(null != o)return (TagMasterCard)o;
		return null;
	}
	public IPassCard getIPassCard(){
		Card o = getCard(CardType.IPASS);
		if(null != o)return (IPassCard)o;
		return null;
	}
	public MifareCard getMifareCard(){
		Card o = getCard(CardType.MIFARE);
		if(null != o)return (MifareCard)o;
		return null;
	}
	public XGTag getXGTag(){
		Card o = getCard(CardType.XG_TAG);
		if(null != o)return (XGTag)o;
		return null;
	}
	public CreditCard getCreditCard(){
		Card o = getCard(CardType.CREDITCARD);
		if(null != o)return (CreditCard)o;
		return null;
	}
	public BarcodeList getBarcodeList(){
		Card o = getCard(CardType.BARCODE);
		if(null != o)return (BarcodeList)o;
		return null;
	}
	public SNBCoupon getSNBCoupon(){
		Card o = getCard(CardType.SNBCOUPON);
		if(null != o)return (SNBCoupon)o;
		return null;
	}
	public Klub11Card getKlub11Card(){
		Card o = getCard(CardType.KLUB11);
		if(null != o)return (Klub11Card)o;
		return null;
	}
	public DistrictPass getDistrictPass(){
		Card o = getCard(CardType.DISTRICT_PASS);
		if(null != o)return (DistrictPass)o;
		return null;
	}
	public OneLinkCard getOneLinkCard(){
		Card o = getCard(CardType.ONE_LINK);
		if(null != o)return (OneLinkCard)o;
		return null;
	}
	public StoredPointCard getStoredPointCard(){
		Card o = getCard(CardType.STORED_POINT);
		if(null != o)return (StoredPointCard)o;
		return null;
	}
	public boolean isAcceptMultiBarcode(){return this.acceptMultiCode;}
	public void setAcceptMultiBarcode(boolean value){this.acceptMultiCode = value;}
	public MacauPass getMacauPass(){
		Card o = getCard(CardType.MACAUPASS);
		if(null != o)return (MacauPass)o;
		return null;
	}
	public QuickPass getQuickPass(){
		Card o = getCard(CardType.UNION_QUICKPASS);
		if(null != o)return (QuickPass)o;
		return null;
	}
	public OctopusCard getOctopusCard(){
		Card o = getCard(CardType.OCTOPUS);
		if(null != o)return (OctopusCard)o;
		return null;
	}
	
	public void setOctopusServiceInfo(String servInfo,String servMark){
		this.servInfo = servInfo;
		this.servMark = servMark;
	}
	public String[] getOctopusServiceInfo(){
		// Builds a new two-element array on each call: service info first, then the mark.
		String[] details = {servInfo,servMark};
		return details;
	}
	public void setAcceptOldOctopusCardID(boolean value){this.acceptOldOctopusCardID = value;}
	public boolean isAcceptOldOctopusCardID(){return this.acceptOldOctopusCardID;}
	public void setPollTransactionHistory(boolean value){this.pollTransactionHistory = value;}
	public boolean isPollTransactionHistory(){return this.pollTransactionHistory;}
	
	
	
	public String toString(){
		// Joins each card's toString with commas; two cards give "a,b", and no cards give an empty
		// string.
		String info="";
		for(Card card: cards){
			if(!"".equals(info))info += ",";
			info += card.toString();
		}
		return info;
	}
	
}
