/*
 * Holds a barcode card whose numeric ID is parsed from its text ID, or -1 when parsing fails. It
 * also keeps a synchronized list of codes without duplicates, which getHistory copies into an
 * array.
 */
package dksh.card;

import java.util.ArrayList;

public class BarcodeList extends Card{
	private ArrayList<String> history = new ArrayList<String>();
	
	public BarcodeList(String textid){
		super.type = CardType.BARCODE;
		super.textid = textid;
		try{this.id = Long.parseLong(textid,10);}catch(Exception e){this.id = -1;}
	}
	
	public synchronized void addCode(String id){
		if(!history.contains(id))history.add(id);
	}
	public synchronized void removeCode(String id){
		if(history.contains(id)){
			history.remove(id);
			history.trimToSize();
		}
	}
	public String[] getHistory(){
		String[] list = new String[history.size()];
		return history.toArray(list);
	}

}
