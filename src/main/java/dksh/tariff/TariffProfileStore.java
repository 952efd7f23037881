/*
 * Loads the tariff profiles that apply to one request from a shared folder of ".tp2" files, whose
 * names carry a park name, a "-CP" number, an "-ED" effective date and a "-CL" type. The
 * constructor walks the files newest effective date first, parses each name, asks
 * TariffParameter.acceptProfile whether to use it, and loads accepted ones through a static cache
 * keyed by file name and last-modified time. Loading stops at the first accepted profile that
 * starts at or before the entry time. The kept list is then sorted and reversed, and
 * getProfileForCurrentNode walks it to pick the profile in force at a node's time pointer. Static
 * helpers list the park names, CP numbers, classes and effective dates found in the folder.
 */
package dksh.tariff;

import dksh.debug.DebugItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TariffProfileStore {

	/**
	 * Cache shared by every store and thread; the synchronized static methods guard it, and
	 * entries stay until clearBuffer.
	 */
	private static final ArrayList<TariffProfile> bufferedProfiles = new ArrayList<TariffProfile>();
    
	/**
	 * Profiles accepted for this request, sorted and reversed at the end of the constructor so
	 * that lookups see later effective dates first.
	 */
	ArrayList<TariffProfile> useProfiles = new ArrayList<TariffProfile>();
	
	/**
	 * Throws when nothing is accepted or no accepted profile reaches back to the entry time; any
	 * parse or load exception is logged (when printDetail) and rethrown, so one bad file aborts
	 * the whole load.
	 */
	TariffProfileStore(TariffParameter para, boolean printDetail) throws Exception{
    	
		// Creating the folder first gives listFiles a directory to read on a fresh install.
		if (!TariffConstants.TARIFF_PROFILE_FOLDER.exists()) {
			TariffConstants.TARIFF_PROFILE_FOLDER.mkdirs();
		}
		
    	File[] filesArr = TariffConstants.TARIFF_PROFILE_FOLDER.listFiles();
    	ArrayList<File> files = new ArrayList<File>();
    	for (File file : filesArr) {
    		files.add(file);
    	}
    	// Walking the files newest effective date first lets the loop stop at the first accepted
    	// profile that covers the entry time.
    	Collections.sort(files, new Comparator<File>() {
    		public int compare(File a, File b) {
    			// The date field is fixed-width yyyyMMddHHmm, so comparing the text from the date
    			// onward orders by date; comparing b to a gives descending order, and names
    			// without "-ED" compare as "" and sort last.
    			return effectiveDatePart(b).compareTo(effectiveDatePart(a));
    		}
    	});
    	
    	// Reassigned for each accepted file, but the loop breaks as soon as it turns true, so
    	// after the loop it tells whether any accepted profile covered the entry time.
    	boolean entryDateCovered = false;
    	
    	for (File file : files) {
    		try {
    			//Check File Name
    			if (file.isDirectory()) continue;
    			if ( file.getName().toLowerCase().endsWith(".tp2") == false ) continue;
    			
    			int extIndex = file.getName().toLowerCase().indexOf(".tp2");
    			if ( extIndex == -1 ) continue;
    			
    			int cpnoIndex = file.getName().indexOf("-CP");
    			if ( cpnoIndex == -1 ) continue;
    			// An index of 0 would leave an empty park name.
    			if ( cpnoIndex == 0 ) continue;
    			
    			int dateIndex = file.getName().indexOf("-ED");
    			if ( dateIndex == -1 ) continue;
    			
    			int typeIndex = file.getName().indexOf("-CL");
    			if ( typeIndex == -1 ) continue;

    			// The date must be exactly 12 characters; e.g. "PARK-CP3-ED" + 12 date digits +
    			// "-CL2.tp2" gives dateIndex 8, so "-CL" must sit at 8 + 12 + 3 = 23.
    			if ( dateIndex + "yyyyMMddHHmm".length() + "-ED".length() != typeIndex ) continue;
    			// Requires a non-empty CP number between "-CP" and "-ED".
    			if ( cpnoIndex + "-CP".length() >= dateIndex ) continue;
    			if ( dateIndex + "-ED".length() >= typeIndex ) continue;
    			// Requires a non-empty class between "-CL" and the extension.
    			if ( typeIndex + "-CL".length() >= extIndex ) continue;
    			
    			String cpName = file.getName().substring(0, cpnoIndex);
    			// A non-numeric CP or CL field throws NumberFormatException here, which the catch
    			// below rethrows.
    			int cpno = Integer.parseInt(file.getName().substring( cpnoIndex+"-CP".length() , dateIndex ));
    			TariffDateTime date = new TariffDateTime(TariffConstants.PROFILE_DATE_FORMAT.parse(file.getName().substring( dateIndex + "-ED".length() , typeIndex )));
    			int type = Integer.parseInt(file.getName().substring( typeIndex+"-CL".length() , extIndex ));
    			
    			if (printDetail) TariffCalculator.debug.log(7," # Checking file : "+file.getName() +" ..." );
    			
    			if (para.acceptProfile(cpName, cpno , date , type , printDetail) ) {

    				// Once an accepted profile starts at or before entry, older files cannot
    				// affect the stay, so the break below ends the scan.
    				entryDateCovered = date.compareTo(para.entryTime) <= 0;
    				
    				if (printDetail) {
	    				if (DebugItem.TARIFF.accept(7)) {
	    					TariffCalculator.debug.log(8,"    Entry Time Covered    : " + date + " < " + para.entryTime + " = " + entryDateCovered );
	    					TariffCalculator.debug.log(7," > Accepted , loading profile ...");
	    				}
    				}
    				
    				// A hit needs both the same name and the same lastModified, so an edited file
    				// misses, is reloaded, and addBuffer replaces the stale entry.
    				TariffProfile profile = getBuffer(file);
    				if (null != profile) {
    					if (printDetail) TariffCalculator.debug.log(7,"  Profile found in buffer");
    				} else {
    					profile = new TariffProfile(file,date, para.decodeKey);
    					addBuffer(profile);
    				}
    				
    				// Accepted profiles newer than the entry time are kept too, so
    				// getProfileForCurrentNode can switch to them once a node's time pointer
    				// reaches their effective date.
    				useProfiles.add( profile );
    				
    			} else {
    				if (printDetail) TariffCalculator.debug.log(7," > Rejected");
    			}
    			
    			if (entryDateCovered) break;
    		} catch (Exception e) {
    			if (printDetail) {
    				if (DebugItem.TARIFF.accept(8)) {
    					TariffCalculator.debug.log(8, e);
    				} else {
    					TariffCalculator.debug.log(4, e.toString());
    				}
    			}
    			throw e;
    		}
		}
    	
		if ( useProfiles.size() == 0 ) throw new Exception( TariffLanguage.PROFILE_NOT_SERVEABLE );
		
		if (!entryDateCovered) throw new Exception( TariffLanguage.PROFILE_NOT_SERVEABLE );
		
		Collections.sort(useProfiles);
		
		for (TariffProfile profile : useProfiles) {
			TariffCalculator.debug.log(6, " Use Profile : " + profile );
		}
		
		//Always use later effective date
		Collections.reverse(useProfiles);

    }
    
    /**
     * Returns the first profile, in list order, whose effective time is at or before the node's
     * time pointer; null when the pointer is earlier than every kept profile.
     */
    TariffProfile getProfileForCurrentNode(TariffNode node) {
    	
    	for (TariffProfile profile : useProfiles) {
			if ( node.getCurrentTimePointer().compareTo( profile.effective ) >= 0 ) return profile;
		}
    	
    	return null;
    	
    }
    
    /**
     * Collects each distinct adjustment tariffType across all programs of all kept profiles,
     * ascending; e.g. types 2, 1, 2 yield [1, 2].
     */
    int[] getAllTariffType() {
    	
    	ArrayList<Integer> types = new ArrayList<Integer>();
    	
    	for (TariffProfile profile : useProfiles) {
    		for (TariffProgram program : profile.programs ) {
    			for (TariffAdjustmentRate adjustment : program.adjustments) {
    				if ( types.contains(adjustment.tariffType) == false ) types.add(adjustment.tariffType);
    			}
    		}
    	}
    	
    	Collections.sort(types);
    	
    	int[] typesArr = new int[types.size()];
    	for (int i=0;i<typesArr.length;i++) {
    		typesArr[i] = types.get(i);
    	}
    	
    	return typesArr;
    	
    }
    
    /**
     * Scans from the end and removes at most one entry with the same file name before adding, so a
     * reloaded file replaces its older copy instead of piling up.
     */
    static synchronized void addBuffer(TariffProfile profile) {
    	try {
    		//Replace a buffered profile loaded from the same file
    		for (int i=bufferedProfiles.size()-1;i>=0;i--) {
    			if (bufferedProfiles.get(i).fileName.equals(profile.fileName)) {
    				TariffCalculator.debug.log(8, "  Profile modified : " + bufferedProfiles.get(i) );
    				bufferedProfiles.remove(i);
    				bufferedProfiles.trimToSize();
    				break;
    			}
    		}
    		
    		bufferedProfiles.add( profile );
    	} catch (Exception e) {
    		TariffCalculator.debug.log(e);
    	}
    }
    
    static synchronized TariffProfile getBuffer(File xmlFile) {
    	
    	for (TariffProfile profile : bufferedProfiles) {
    		// Both conditions must match; the same name with a different modification time is
    		// treated as not cached.
    		if ( profile.lastModify == xmlFile.lastModified() && profile.fileName.equals(xmlFile.getName()) ) {
    			return profile;
    		}
		}
    	
    	return null;
    }
    
    public static synchronized void clearBuffer() {
    	bufferedProfiles.clear();
    }
    
    /**
     * Returns the name text after the first "-ED" for the sort above, or "" when there is none.
     */
    private static String effectiveDatePart(File file) {
    	String name = file.getName();
    	int dateIndex = name.indexOf("-ED");
    	return dateIndex == -1 ? "" : name.substring(dateIndex + "-ED".length());
    }
    
    /**
     * Returns null when the folder cannot be listed; otherwise the distinct text before "-CP",
     * sorted.
     */
    public static String[] listAllParks() {
    	ArrayList<String> profiles = new ArrayList<String>();
    	File[] files = TariffConstants.TARIFF_PROFILE_FOLDER.listFiles();
    	if (null == files) return null;
    	for (File file : files) {
    		String name = file.getName();
    		if ( name.contains("-CP") && name.contains("-CL") && name.contains("-ED") && name.endsWith(".tp2") ) {
    			try {
    				name = name.substring(0, name.indexOf("-CP"));
    				if ( !profiles.contains(name) ) profiles.add(name);
    			} catch (Exception e) {
    			}
    		}
    	}
    	Collections.sort(profiles);
    	return profiles.toArray(new String[profiles.size()]);
    }
    
    public static Integer[] listCPNo(String carpark) {
    	ArrayList<Integer> number = new ArrayList<Integer>();
    	File[] files = TariffConstants.TARIFF_PROFILE_FOLDER.listFiles();
    	for (File file : files) {
    		String name = file.getName();
    		if ( name.startsWith(carpark) && name.contains("-CP") && name.contains("-CL") && name.contains("-ED") && name.endsWith(".tp2") ) {
    			try {
    				// The CP number is the text between the first "-CP" and the first "-ED"; names
    				// where it is not an integer are skipped.
    				name = name.substring(name.indexOf("-CP") + "-CP".length(), name.indexOf("-ED"));
    				int cpno = Integer.parseInt(name);
    				if (!number.contains(cpno)) number.add(cpno);
    			} catch (Exception e) {
    				continue;
    			}
    		}
    	}
    	Collections.sort(number);
    	return number.toArray(new Integer[number.size()]);
    }
    
    public static Integer[] listTariffClass(String carpark,int cpno) {
    	ArrayList<Integer> number = new ArrayList<Integer>();
    	File[] files = TariffConstants.TARIFF_PROFILE_FOLDER.listFiles();
    	for (File file : files) {
    		String name = file.getName();
    		if ( name.startsWith(carpark) && name.contains("-CP"+cpno) && name.contains("-CL") && name.contains("-ED") && name.endsWith(".tp2") ) {
    			try {
    				// The class is the text between "-CL" and the first "." in the name.
    				name = name.substring(name.indexOf("-CL") + "-CL".length(), name.indexOf("."));
    				int tt = Integer.parseInt(name);
    				if (!number.contains(tt)) number.add(tt);
    			} catch (Exception e) {
    				continue;
    			}
    		}
    	}
    	Collections.sort(number);
    	return number.toArray(new Integer[number.size()]);
    }
    
    public static String[] listEffectiveDate(String carpark,int cpno,int tariffClass) {
    	ArrayList<String> dates = new ArrayList<String>();
    	File[] files = TariffConstants.TARIFF_PROFILE_FOLDER.listFiles();
    	for (File file : files) {
    		String name = file.getName();
    		if ( name.startsWith(carpark) && name.contains("-CP"+cpno) && name.contains("-CL"+tariffClass) && name.contains("-ED") && name.endsWith(".tp2") ) {
    			try {
    				name = name.substring(name.indexOf("-ED") + "-ED".length(), name.indexOf("-CL"+tariffClass));
    				if (!dates.contains(name)) dates.add(name);
    			} catch (Exception e) {
    			}
    		}
    	}
    	// Sorting the raw yyyyMMddHHmm strings and reversing lists the newest date first.
    	Collections.sort(dates);
    	Collections.reverse(dates);
    	for (int i=0;i<dates.size();i++) {
    		String str = dates.get(i);
    		// Reformats yyyyMMddHHmm as "yyyy-MM-dd HH:mm" by fixed offsets, so each entry must
    		// hold at least 10 characters.
    		str = str.substring(0,4) + "-" + str.substring(4,6) + "-" + str.substring(6,8) + " " + str.substring(8, 10) + ":" + str.substring(10);
    		dates.set(i, str);
    	}
    	return dates.toArray(new String[dates.size()]);
    }
}
