/*
 * Base for every card kind, holding the text ID, numeric ID, type and dummy flag. setID keeps the
 * text ID in step with the number, and toString gives "tag:textid", or an empty string if that
 * throws.
 */
package dksh.card;

public abstract class Card {
	protected String textid = "";
	protected long id = -1L;
	protected CardType type;
	protected boolean dummy = false;
	
	public String getTextID(){ return this.textid;}
	public long getID(){ return this.id;}
	protected void setID(long id){ this.id = id; this.textid = Long.toString(id);}
	public boolean isDummy(){ return dummy;}
	public void setDummy(boolean dummy){ this.dummy = dummy;}
	public CardType getCardType(){ return this.type;}
	public String toString(){
		try{return type.getTag() + ":" + textid;}
		catch(Exception e){return "";}
	}

}
