/*
 * Looks up a display caption for a service-provider code sp and its info string si in a given
 * language, from a caption file loaded from db/OctopusProvider.txt on first use. The key is chosen
 * by sp: "1" uses two chars of si, "4" appends hex-decoded si to the caption, and any other code
 * uses six chars of si. Whenever the file is missing, a lookup finds nothing, or anything throws,
 * sp itself is returned.
 */
package dksh.card;

import dksh.util.CaptionFile;

import java.io.File;

public class OctopusServiceProvider {
	private final static File capFileSource = new File("db/OctopusProvider.txt");
	private static CaptionFile capFile = null;
	
	public static String get(String lang , String sp,String si) {
		try {
			// Loads the file lazily; if loading fails capFile stays null, so the next call tries
			// again.
			if ( null == capFile && capFileSource.exists() && ! capFileSource.isDirectory()) {
				try {
					capFile = new CaptionFile(capFileSource);
				} catch (Exception e) {
					capFile = null;
				}
			}
			if ( null == capFile ) return sp;
			if ("1".equals(sp)) {
				// For example sp "1", si "0A..." and lang "en" give key "SP1_SI0A_EN", then fall
				// back to "SP1_EN"; "[NULL]" is the not-found result.
				String cap = capFile.get("SP"+sp+"_SI"+si.substring(0, 2)+"_"+lang.toUpperCase());
				if (! "[NULL]".equals(cap)) {
					return cap;
				} else {
					cap = capFile.get("SP"+sp+"_"+lang.toUpperCase());
					if (! "[NULL]".equals(cap)) {
						return cap;
					}
				}
				return sp;
			} else if ("4".equals(sp)) {
				String cap = capFile.get("SP"+sp+"_"+lang.toUpperCase());
				if ("[NULL]".equals(cap)) {
					return sp;
				} else {
					// Append the hex-encoded characters of si until a "00" terminator
					for ( int i = 0 ; i < si.length() ;) {
						try {
							// A trailing single char makes substring throw, which ends the loop
							// and keeps what was built so far.
							if ("00".equals(si.substring(i , i+2))) return cap;
							cap += (char) Integer.parseInt(si.substring(i , i+2) , 16);
							i += 2;
						} catch (Exception e) {
							return cap;
						}
					}
					return cap;
				}
			} else {
				// An si shorter than six chars throws here, and the outer catch returns sp.
				String cap = capFile.get("SP"+sp+"_SI"+si.substring(0, 6)+"_"+lang.toUpperCase());
				if (! "[NULL]".equals(cap)) {
					return cap;
				} else {
					cap = capFile.get("SP"+sp+"_"+lang.toUpperCase());
					if (! "[NULL]".equals(cap)) {
						return cap;
					}
				}
				return sp;
			}
		} catch (Exception e) {
			return sp;
		}
	}
}
