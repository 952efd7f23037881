/*
 * Tracks a field-network member's card reader: the card types it accepts, decoded from a message,
 * and its Octopus reader id, with the previous id kept in octopusReaderOldId when the id changes.
 */
package dksh.card;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;

import java.util.ArrayList;

public class RemoteCardReader {
	final FieldNetMember member;
	
	final ArrayList<CardType> acceptTypes = new ArrayList<CardType>();
	String octopusReaderOldId = null; // 应对 重复使用之前八达通ID请求
	String octopusReaderId = null;
	
	public RemoteCardReader( FieldNetMember member ) {
		this.member = member;
	}
	
	void setOctopusId( String id ) {
		// An empty id clears the current id but leaves the old one in place.
		if ( "".equals( id ) ) {
			octopusReaderId = null;
		} else {
			if ( null != octopusReaderId && ! octopusReaderId.equals( id ) ) {
				octopusReaderOldId = octopusReaderId;
			}
			
			octopusReaderId = id;
		}
	}
	
	/**
	 * Types arrive as CardType ordinals separated by FIELD_SEPARATOR; entries that fail to parse
	 * or fall out of range are logged and skipped.
	 */
	void setAcceptTypes( String typeStr ) {
		boolean hvOct = acceptTypes.contains( CardType.OCTOPUS );
		
		acceptTypes.clear();
		
		if ( typeStr.contains( FieldNetMessage.FIELD_SEPARATOR ) ) {
			String[] types = typeStr.split( FieldNetMessage.FIELD_SEPARATOR );
			
			for ( int i = 0 ; i < types.length ; i++ ) {
				try {
					acceptTypes.add( CardType.values()[Integer.parseInt( types[i] )] );
				} catch ( Exception e ) {
					Debug.setLog( DebugItem.CARD , e );
				}
			}
		} else if ( typeStr.length() > 0 ) {
			try {
				acceptTypes.add( CardType.values()[Integer.parseInt( typeStr )] );
			} catch ( Exception e ) {
				Debug.setLog( DebugItem.CARD , e );
			}
		}
		
		// When OCTOPUS newly appears, the current id moves to the old id and is cleared, so a
		// fresh id is expected.
		if ( ! hvOct && acceptTypes.contains( CardType.OCTOPUS ) ) {
			if ( null != octopusReaderId && ! octopusReaderId.equals( octopusReaderOldId ) ) {
				octopusReaderOldId = octopusReaderId;
			}
			octopusReaderId = null;
		}
	}
	
}
