/*
 * Keeps the last vehicle count and sequence number in db/passing_vehicle.dat as two serialized
 * strings. The constructor reads them in the same order that saveData writes them. Any read
 * failure, including an empty file, deletes the file, and the fields keep 0 and -1 unless they
 * were parsed before the failure.
 */
package dksh.io;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.Watchable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PassingVehicleData implements Watchable {
 
	int lastCount = 0;
	int lastSeq = -1;
	
	private final static File dataFile = new File( "db", "passing_vehicle.dat" );
	
	PassingVehicleData() {
		try {
			if( ! dataFile.exists() ) {
				dataFile.createNewFile();
			} else {
				ObjectInputStream oin = new ObjectInputStream( new FileInputStream( dataFile ) );
				
				lastCount = Integer.parseInt( (String) oin.readObject() );
				lastSeq = Integer.parseInt( (String) oin.readObject() );
				oin.close();
			}
		} catch ( Exception e ) {
			dataFile.delete();
		}
	}
	
	/**
	 * Rewrites the whole file on each call; failures are logged, not thrown.
	 */
	void saveData() {
		try {
			if ( ! dataFile.exists() )  dataFile.createNewFile();
			
			ObjectOutputStream oout = new ObjectOutputStream( new FileOutputStream( dataFile ) );
			oout.writeObject( "" + lastCount );
			oout.writeObject( "" + lastSeq );
			oout.close();
		} catch ( Exception e ) {
			Debug.setLog( DebugItem.UTIL, e );
		}
	}
	
	@Override
	public String getGroup() { return "IO Control"; }

	@Override
	public boolean isWatchEnded() { return false; }

	@Override
	public int replyRefreshRate() { return 1000; }

}
