/*
 * Fixes the file system locations used by the card reader code as File constants built from a few
 * base directories. The octopus, macaupass and quickpass bases are absolute drive paths. The
 * credit card base and the config file are relative, so they resolve against the process working
 * directory. Building a File only records a path, and nothing here creates, checks or reads the
 * directories.
 */
package dksh.card;

import java.io.File;

public class CardReaderPath {

	//octopus
	public static final String OCTOPUS_PATH = "c:/rwl";
	public static final File OCTOPUS_UPLOAD = new File(CardReaderPath.OCTOPUS_PATH, "UPLOAD");
	/**
	 * This backup folder sits inside UPLOAD, unlike the osdx layout below, where UPLOAD_BACKUP is
	 * a sibling of UPLOAD.
	 */
	public static final File OCTOPUS_UPLOAD_BACKUP = new File(CardReaderPath.OCTOPUS_PATH, "UPLOAD"+"/BACKUP");
	public static final File OCTOPUS_DOWNLOAD = new File(CardReaderPath.OCTOPUS_PATH, "DOWNLOAD");
	public static final File OCTOPUS_DOWNLOAD_BACKUP = new File(CardReaderPath.OCTOPUS_PATH, "DOWNLOAD"+"/BACKUP");
	public static final File OCTOPUS_AR = new File(CardReaderPath.OCTOPUS_PATH, "AR");
	public static final File OCTOPUS_AR2 = new File(CardReaderPath.OCTOPUS_PATH, "AR2");
	
	//octopus osdx
	public static final String OCTOPUS_OSDX_PATH = "c:/rwl_osdx";
	public static final File OCTOPUS_OSDX_UPLOAD = new File(CardReaderPath.OCTOPUS_OSDX_PATH, "UPLOAD");
	public static final File OCTOPUS_OSDX_UPLOAD_BACKUP = new File(CardReaderPath.OCTOPUS_OSDX_PATH, "UPLOAD_BACKUP");

	//macaupass
	public static final String MACAUPASS_PATH = "c:/MP";
	public static final String MACAUPASS_PATH_ID = "111111";
	/**
	 * The raw, compress, upload and history folders each nest in a subfolder named by
	 * MACAUPASS_PATH_ID, so changing that id moves all four at once. MACAUPASS_BLACKLIST does not
	 * use the id.
	 */
	public static final File MACAUPASS_RAW = new File(CardReaderPath.MACAUPASS_PATH, "comm/"+MACAUPASS_PATH_ID+"/upload");
	public static final File MACAUPASS_COMPRESS = new File(CardReaderPath.MACAUPASS_PATH, "work/"+MACAUPASS_PATH_ID+"/upload");
	public static final File MACAUPASS_BLACKLIST = new File(CardReaderPath.MACAUPASS_PATH, "comm/"+"ShareDirD/BlDir/");
	public static final File MACAUPASS_UPLOAD = new File(CardReaderPath.MACAUPASS_PATH, "ftp/"+MACAUPASS_PATH_ID+"/upload");
	public static final File MACAUPASS_HISTORY = new File(CardReaderPath.MACAUPASS_PATH, "comm/"+MACAUPASS_PATH_ID+"/history");
	/**
	 * Not final, so these log folders and the three quickpass folders below can be reassigned at
	 * run time, and code that reads them later gets the new location.
	 */
	public static File MACAUPASS_MPLOG = new File(CardReaderPath.MACAUPASS_PATH, "log");
	public static File MACAUPASS_DKSHLOG = new File(CardReaderPath.MACAUPASS_PATH, "dkshlog");

	//quickpass
	public static final String QUICKPASS_PATH = "c:/QP";
	public static File QUICKPASS_QPLOG = new File(CardReaderPath.QUICKPASS_PATH, "log");
	public static File QUICKPASS_DKSHLOG = new File(CardReaderPath.QUICKPASS_PATH, "dkshlog");
	public static File QUICKPASS_TRANS = new File(CardReaderPath.QUICKPASS_PATH, "trans");
	
	//credit card 
	public static final String CREDITCARD_PATH = "creditcard";
	public static final File CREDITCARD_UPLOAD_PATH = new File(CardReaderPath.CREDITCARD_PATH, "UPLOAD");
	public static final File CREDITCARD_LOG_PATH = new File(CardReaderPath.CREDITCARD_PATH, "LOG");
	/**
	 * Built from CREDITCARD_UPLOAD_PATH rather than from a string, so it must stay declared after
	 * that field, because static fields initialise in textual order.
	 */
	public static final File CREDITCARD_UPLOAD_PATH_TEMP = new File(CREDITCARD_UPLOAD_PATH, "TEMP");
	public static final File CREDITCARD_UPLOAD_PATH_BACKUP = new File(CREDITCARD_UPLOAD_PATH, "BACKUP");
	/**
	 * Resolved against the working directory's config folder, not under CREDITCARD_PATH.
	 */
	public static final File CREDITCARD_DAYEND_CONFIG = new File("config", "dayend_creditcard.xml");

	/**
	 * Each of these six .DAT files under the MQPS and VEPS folders has a matching .UPDATE and
	 * .BACKUP name declared below, which gives three names per file.
	 */
	public static final File MASTER_BIN = new File(CardReaderPath.CREDITCARD_PATH, "MQPS/TEMP_BIN.DAT");
	public static final File MASTER_BLK = new File(CardReaderPath.CREDITCARD_PATH, "MQPS/TEMP_BLK.DAT");
	public static final File MASTER_HOT = new File(CardReaderPath.CREDITCARD_PATH, "MQPS/TEMP_HOT.DAT");
	public static final File VISA_BIN = new File(CardReaderPath.CREDITCARD_PATH, "VEPS/TEMP_BIN.DAT");
	public static final File VISA_BLK = new File(CardReaderPath.CREDITCARD_PATH, "VEPS/TEMP_BLK.DAT");
	public static final File VISA_HOT = new File(CardReaderPath.CREDITCARD_PATH, "VEPS/TEMP_HOT.DAT");
	public static final File MASTER_BIN_UPDATE = new File(CardReaderPath.CREDITCARD_PATH, "MQPS/TEMP_BIN.DAT.UPDATE");
	public static final File MASTER_BLK_UPDATE = new File(CardReaderPath.CREDITCARD_PATH, "MQPS/TEMP_BLK.DAT.UPDATE");
	public static final File MASTER_HOT_UPDATE = new File(CardReaderPath.CREDITCARD_PATH, "MQPS/TEMP_HOT.DAT.UPDATE");
	public static final File VISA_BIN_UPDATE = new File(CardReaderPath.CREDITCARD_PATH, "VEPS/TEMP_BIN.DAT.UPDATE");
	public static final File VISA_BLK_UPDATE = new File(CardReaderPath.CREDITCARD_PATH, "VEPS/TEMP_BLK.DAT.UPDATE");
	public static final File VISA_HOT_UPDATE = new File(CardReaderPath.CREDITCARD_PATH, "VEPS/TEMP_HOT.DAT.UPDATE");
	public static final File MASTER_BIN_BACKUP = new File(CardReaderPath.CREDITCARD_PATH, "MQPS/TEMP_BIN.DAT.BACKUP");
	public static final File MASTER_BLK_BACKUP = new File(CardReaderPath.CREDITCARD_PATH, "MQPS/TEMP_BLK.DAT.BACKUP");
	public static final File MASTER_HOT_BACKUP = new File(CardReaderPath.CREDITCARD_PATH, "MQPS/TEMP_HOT.DAT.BACKUP");
	public static final File VISA_BIN_BACKUP = new File(CardReaderPath.CREDITCARD_PATH, "VEPS/TEMP_BIN.DAT.BACKUP");
	public static final File VISA_BLK_BACKUP = new File(CardReaderPath.CREDITCARD_PATH, "VEPS/TEMP_BLK.DAT.BACKUP");
	public static final File VISA_HOT_BACKUP = new File(CardReaderPath.CREDITCARD_PATH, "VEPS/TEMP_HOT.DAT.BACKUP");

}
