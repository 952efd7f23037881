/*
 * Holds up to three track strings parsed from a read-all-tracks reply, or the N08 marker for each
 * track of a blank card; isBlankCard is true only when all three hold that marker.
 */
package dksh.dataport.protocol.kyt3;

import dksh.util.StringTool;

public class TrackInfo {
	
	public final String[] trackData = new String[3] ;
	
	/**
	 * Constructor for blank card , all tracks are set to N08
	 */
	public TrackInfo(){
		trackData[0] = "N08" ;
		trackData[1] = "N08" ;
		trackData[2] = "N08" ;
	}
	
	/**
	 * Skips the first two values, then cuts at each zero, filling tracks in order; the tail after
	 * the last zero is taken at the end. E.g. data x,y,'A','B',0,'C',0,'D' gives "AB", "C", "D";
	 * tracks no segment reaches stay null.
	 */
	public TrackInfo(int[] data){
		KYT3Protocol.debug.log(8 , "Track" , "Data Length : " + data.length) ;
		int lasti = 2 ;
		int pointer = 0 ;
		for (int i = 2 ; i < data.length ; i++){
			if (data[i] == 0){
				int[] trackDataInt = new int[i - lasti] ;
				System.arraycopy(data , lasti , trackDataInt , 0 , trackDataInt.length) ;
				trackData[pointer] = StringTool.newString(trackDataInt) ;
				KYT3Protocol.debug.log(7 , "Track" , "Track " + pointer + " Data : " + StringTool.getMaskedString(trackData[pointer])) ;
				pointer++ ;
				lasti = i + 1 ;
			} else if (i == data.length - 1){
				int[] trackDataInt = new int[i - lasti + 1] ;
				System.arraycopy(data , lasti , trackDataInt , 0 , trackDataInt.length) ;
				trackData[pointer] = StringTool.newString(trackDataInt) ;
				KYT3Protocol.debug.log(7 , "Track" , "Track " + pointer + " Data : " + StringTool.getMaskedString(trackData[pointer])) ;
			}
		}
	}
	
	public boolean isBlankCard(){
		return "N08".equals(trackData[0]) && "N08".equals(trackData[1]) && "N08".equals(trackData[2]) ;
	}

}
