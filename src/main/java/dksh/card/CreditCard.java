/*
 * Validates, installs and searches the credit-card lookup files kept under the creditcard
 * directory, and parses magnetic-stripe track data into a card with number, type, holder name and
 * expiry. updateDatFiles drives the file cycle: fastCheck*Update counts the pending update files
 * for each file set, verifyBin, verifyBlk and verifyHot check each update against its live file,
 * and then updateDat swaps it in with a backup or errorDat moves it aside. inBIN, inBLK and inHOT
 * read the live files at lookup time, so they see whatever updateDatFiles last installed. The
 * static fields lastCheck, lastMasterUpdate, lastVisaUpdate and checkingUpdating carry state from
 * one updateDatFiles call to the next.
 */
package dksh.card;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.FileOperation;
import dksh.util.VM;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.Calendar;

/** 信用卡报文类 */

public class CreditCard extends Card 
{
	/** 静态字段 : 发生过的最近后台DAT文件变化记录 */
	
	private static boolean checkingUpdating = false;
	/**
	 * Set at class load, so the first updateDatFiles run that does any work comes more than 30000
	 * upMillis after loading. It is refreshed after each completed check.
	 */
	private static long lastCheck = VM.upMillis();
	/**
	 * Update-file count seen on the previous check for the MASTER set, or 0 when none was pending.
	 * An update is applied only when the next check sees the same count.
	 */
	private static int lastMasterUpdate = 0;
	/**
	 * Same role as lastMasterUpdate, for the VISA file set.
	 */
	private static int lastVisaUpdate = 0;
	
	/** 常量 : DAT更新文件相对旧文件的最小长度比例 */
	
	private static final double DAT_FILE_SIZE_LOWER_MARGIN = 0.2;
	
	/**
	 * These values equal the leading card-number digits that the track-data constructor maps to
	 * the VISA, MASTER and UNION card types.
	 */
	public static final int VISA = 4;
	public static final int MASTER = 5;
	public static final int UNION = 6;
	
	/**
	 * Holder name from track 1, reordered around '/' by the swipe constructor. It is empty when
	 * absent or unparsable.
	 */
	private String name;
	/**
	 * Last millisecond of the expiry month. It stays null for cards built from a masked PAN, and
	 * isExpired treats those cards as not expired.
	 */
	private Calendar expiryDate;
	
	/** 方法 : 检查3个后台DAT文件是否存在及类型*/
	
	public static boolean checkMasterFiles()
	{
		// True only when the creditcard directory exists and all three live MASTER files exist and
		// are not directories. Any missing piece returns false at once.
		if(!( new File( "creditcard" ) ).exists()) return false;		
		if(!( new File( "creditcard" ) ).isDirectory()) return false;
		if(!CardReaderPath.MASTER_BIN.exists()) return false;
		if(CardReaderPath.MASTER_BIN.isDirectory()) return false;
		if(!CardReaderPath.MASTER_BLK.exists()) return false;
		if(CardReaderPath.MASTER_BLK.isDirectory()) return false;
		if(!CardReaderPath.MASTER_HOT.exists()) return false;
		if(CardReaderPath.MASTER_HOT.isDirectory()) return false;
		return true;
	}
	
	public static boolean checkVisaFiles()
	{
		// Same checks as checkMasterFiles, applied to the VISA live files.
		if(!( new File( "creditcard" ) ).exists()) return false;		
		if(!( new File( "creditcard" ) ).isDirectory()) return false;
		if(!CardReaderPath.VISA_BIN.exists()) return false;
		if(CardReaderPath.VISA_BIN.isDirectory()) return false;
		if(!CardReaderPath.VISA_BLK.exists()) return false;
		if(CardReaderPath.VISA_BLK.isDirectory()) return false;
		if(!CardReaderPath.VISA_HOT.exists()) return false;
		if(CardReaderPath.VISA_HOT.isDirectory()) return false;
		return true;
	}
	 
	/** 方法 : 对于可疑的DAT更新文件进行过期处理并合法性验证 */
	
	public static boolean verifyMasterBin()
	{
		// Each wrapper pairs a live file with its pending update and passes the minimum byte
		// length the update must reach before it is read.
		return verifyBin(CardReaderPath.MASTER_BIN,CardReaderPath.MASTER_BIN_UPDATE,37);
	}
	
	public static boolean verifyMasterBlk()
	{
		return verifyBlk(CardReaderPath.MASTER_BLK,CardReaderPath.MASTER_BLK_UPDATE,36);
	}
	
	public static boolean verifyMasterHot()
	{
		return verifyHot(CardReaderPath.MASTER_HOT,CardReaderPath.MASTER_HOT_UPDATE,36);
	}

	public static boolean verifyVisaBin()
	{
		return verifyBin(CardReaderPath.VISA_BIN,CardReaderPath.VISA_BIN_UPDATE,37);
	}
	
	public static boolean verifyVisaBlk()
	{
		return verifyBlk(CardReaderPath.VISA_BLK,CardReaderPath.VISA_BLK_UPDATE,36);
	}
	
	public static boolean verifyVisaHot()
	{
		return verifyHot(CardReaderPath.VISA_HOT,CardReaderPath.VISA_HOT_UPDATE,36);
	}
	
	/**
	 * Accepts a BIN update only if it exists, reaches minFileSize, exceeds
	 * DAT_FILE_SIZE_LOWER_MARGIN times the live file's length and is not older than the live
	 * version. Its count of body lines must also match the count given in its header.
	 */
	public static boolean verifyBin(File oldBinFile,File newBinFile,int minFileSize)
	{
		if(!newBinFile.exists()) return false;
		if(newBinFile.isDirectory()) return false;
		if(newBinFile.length() < minFileSize) return false;
		
		// For example, with a 10000-byte live file, a 2000-byte update is rejected because 2000 <=
		// 10000*0.2. With no live file, only the minimum size applies.
		if(oldBinFile.exists() && (newBinFile.length() <= oldBinFile.length()*CreditCard.DAT_FILE_SIZE_LOWER_MARGIN)) 
		{
			return false;
		}
		
		RandomAccessFile raf = null;		
		int records = 0;
		boolean startWithF = false;
		int oldVersion = -1;
		int newVersion = -1;	
		
		if(oldBinFile.exists())
		{
			try
			{
				raf = new RandomAccessFile(oldBinFile,"r");
				
				String data = raf.readLine();
								
				// Header characters 5-6, 7-8 and 9-10 are reversed into a yymmdd integer, so
				// "01","02","03" become 030201. Any read or parse failure leaves oldVersion at -1,
				// which turns off the age check below.
				oldVersion = Integer.parseInt(data.substring(9, 11)+data.substring(7, 9)+data.substring(5, 7));
				
				Debug.setLog(DebugItem.CARD,1,oldBinFile.getName()+" Version(yymmdd):"+oldVersion);
			}
			catch(Exception e)
			{
				oldVersion = -1;
			}
			
			try
			{
				raf.close();
			}
			catch(Exception e)
			{
				Debug.setLog(DebugItem.CARD,e);
			}
		}
		
		try
		{
			raf = new RandomAccessFile(newBinFile,"r");
				
			String data = raf.readLine();
			
			// startWithF is only logged and does not affect the result.
			startWithF = data.startsWith("FFFFF");
			// Everything from character 11 of the header on is the expected record count, which is
			// counted down as body lines are found.
			records = Integer.parseInt(data.substring(11));
			
			Debug.setLog(DebugItem.CARD,1,newBinFile.getName()+" initFFFFF:"+startWithF+" Version(yymmdd):"+data.substring(9, 11)+data.substring(7, 9)+data.substring(5, 7)+" Records:"+records);
			
			// Only an older update is refused. Equal versions pass, and if the new header's date
			// cannot be parsed the comparison is skipped.
			if(oldVersion != -1)
			{
				try
				{
				    newVersion = Integer.parseInt(data.substring(9, 11)+data.substring(7, 9)+data.substring(5, 7));	
					
				    if(oldVersion > newVersion)
				    {
				    	Debug.setLog(DebugItem.CARD,1,"Expired version found! skipping update...");
						
						try
						{
							if(null != raf) raf.close();
						}
						catch(Exception e)
						{
							Debug.setLog(DebugItem.CARD,e);
						}
						
						return false;
				    }
				}
				catch(Exception e)
				{
					newVersion = -1;
				}			
			}
			
			// Counts lines that are exactly 17 characters long. The header itself must be 17
			// characters for the scan to start. Reaching end of file inside the run rejects the
			// file.
			while(data.length() == 17)
			{
				data = raf.readLine();
				
				if(null == data)
				{
					try
					{
						if(null != raf) raf.close();
					}
					catch(Exception e)
					{
						Debug.setLog(DebugItem.CARD,e);
					}
					
					return false;					
				}
				
				if(data.length() == 17)
				{
					records--;
				}				
			}
			
			// The first line that is not 17 characters must be a 16-character trailer that ends
			// the file. The file is accepted only if every announced record was counted: a header
			// count of 3 with three 17-character lines leaves records at 0.
			if(data.length() == 16 && raf.getFilePointer() == raf.length())
			{
				try
				{
					if(null != raf) raf.close();
				}
				catch(Exception e)
				{
					Debug.setLog(DebugItem.CARD,e);
				}
				
				Debug.setLog(DebugItem.CARD,1,newBinFile.getName()+" Checksum:"+data+" MissingRecords:"+records);
				
				return (0 == records);
			}
		}
		catch(Exception e)
		{
			Debug.setLog(DebugItem.CARD,e);
		}
		
		try
		{
			if(null != raf) raf.close();
		}
		catch(Exception e)
		{
			Debug.setLog(DebugItem.CARD,e);
		}
		
		return false;
		
	}
	
	/**
	 * Same acceptance steps as verifyBin. Here the header holds the version at characters 4-9 and
	 * the count from character 10, and each body line is a 32-character range.
	 */
	public static boolean verifyBlk(File oldBlkFile,File newBlkFile,int minFileSize) 
	{
		if(!newBlkFile.exists()) return false;
		if(newBlkFile.isDirectory()) return false;
		if(newBlkFile.length() < minFileSize) return false;
		
		if(oldBlkFile.exists() && (newBlkFile.length() <= oldBlkFile.length()*CreditCard.DAT_FILE_SIZE_LOWER_MARGIN)) 
		{
			return false;
		}
		
		int records = 0;
		boolean startWithF = false;
		RandomAccessFile raf = null;		
		int oldVersion = -1;
		int newVersion = -1;		
		
		if(oldBlkFile.exists())
		{
			try
			{
				raf = new RandomAccessFile(oldBlkFile,"r");
					
				String data = raf.readLine();
									
				// Version digits sit one position earlier than in BIN files: characters 4-5, 6-7
				// and 8-9 are reversed into yymmdd.
				oldVersion = Integer.parseInt(data.substring(8, 10)+data.substring(6, 8)+data.substring(4, 6));
				
				Debug.setLog(DebugItem.CARD,1,oldBlkFile.getName()+" Version(yymmdd):"+oldVersion);
			}
			catch(Exception e)
			{
				oldVersion = -1;
			}
			
			try
			{
				raf.close();
			}
			catch(Exception e)
			{
				Debug.setLog(DebugItem.CARD,e);
			}
		}
		
		try
		{
			raf = new RandomAccessFile(newBlkFile,"r");
				
			String data = raf.readLine();
				
			startWithF = data.startsWith("FFFF");
			records = Integer.parseInt(data.substring(10));
				
			Debug.setLog(DebugItem.CARD,1,newBlkFile.getName()+" initFFFF:"+startWithF+" Version(yymmdd):"+data.substring(8, 10)+data.substring(6, 8)+data.substring(4, 6)+" Records:"+records);
			
			if(oldVersion != -1)
			{
				try
				{
					newVersion = Integer.parseInt(data.substring(8, 10)+data.substring(6, 8)+data.substring(4, 6));
					
				    if(oldVersion > newVersion)
				    {
				    	Debug.setLog(DebugItem.CARD,1,"Expired version found! skipping update...");
						
						try
						{
							if(null != raf) raf.close();
						}
						catch(Exception e)
						{
							Debug.setLog(DebugItem.CARD,e);
						}
						
						return false;
				    }
				}
				catch(Exception e)
				{
					newVersion = -1;
				}			
			}	
			
			// Unlike verifyBin, the header is skipped before the scan, so it need not match the
			// body line length.
			data = raf.readLine();
			
			while(data.length() == 32)
			{
				try
				{
					// Each body line holds two 16-digit numbers, and the first must be strictly
					// less than the second. An inverted or empty range, such as 0000000000000200
					// followed by 0000000000000100, rejects the file, and so does any non-numeric
					// half.
					if(Long.parseLong(data.substring(0, 16)) >= Long.parseLong(data.substring(16)))
					{
						try
						{
							if(null != raf) raf.close();
						}
						catch(Exception e)
						{
							Debug.setLog(DebugItem.CARD,e);
						}
						
						return false;						
					}
				}
				catch(Exception e)
				{
					Debug.setLog(DebugItem.CARD,e);
					
					try
					{
						if(null != raf) raf.close();
					}
					catch(Exception ee)
					{
						Debug.setLog(DebugItem.CARD,ee);
					}
					
					return false;
				}
				
				records--;
				
				// A body that ends without a trailer line rejects the file.
				data = raf.readLine();
				
				if(null == data)
				{
					try
					{
						if(null != raf) raf.close();
					}
					catch(Exception e)
					{
						Debug.setLog(DebugItem.CARD,e);
					}
					
					return false;					
				}
			}
			
			// Same 16-character trailer rule as verifyBin.
			if(data.length() == 16 && raf.getFilePointer() == raf.length())
			{
				try
				{
					if(null != raf) raf.close();
				}
				catch(Exception e)
				{
					Debug.setLog(DebugItem.CARD,e);
				}
				
				Debug.setLog(DebugItem.CARD,1,newBlkFile.getName()+" Checksum:"+data+" MissingRecords:"+records);
				
				return (0 == records);
			}
		}
		catch(Exception e)
		{
			Debug.setLog(DebugItem.CARD,e);
		}
		
		try
		{
			if(null != raf) raf.close();
		}
		catch(Exception e)
		{
			Debug.setLog(DebugItem.CARD,e);
		}
		
		return false;
	}
	
	/**
	 * Checks a HOT update by the same size and version rules, then by total byte length instead of
	 * reading each record. The file must hold the header, the announced records and one trailer
	 * line, each CREDITCARD_ID_LENGTH characters plus a two-byte line ending.
	 */
	public static boolean verifyHot(File oldHotFile,File newHotFile,int minFileSize)
	{
		if(!newHotFile.exists()) return false;
		if(newHotFile.isDirectory()) return false;
		if(newHotFile.length() < minFileSize) return false;
		
		if(oldHotFile.exists() && (newHotFile.length() <= oldHotFile.length()*CreditCard.DAT_FILE_SIZE_LOWER_MARGIN)) 
		{
			return false;
		}
		
		int records = 0;
		boolean startWithF = false;
		RandomAccessFile raf = null;		
		int oldVersion = -1;
		int newVersion = -1;		
		
		if(oldHotFile.exists())
		{
			try
			{
				raf = new RandomAccessFile(oldHotFile,"r");
					
				String data = raf.readLine();
									
				oldVersion = Integer.parseInt(data.substring(8, 10)+data.substring(6, 8)+data.substring(4, 6));
				
				Debug.setLog(DebugItem.CARD,1,oldHotFile.getName()+" Version(yymmdd):"+oldVersion);
			}
			catch(Exception e)
			{
				oldVersion = -1;
			}
			
			try
			{
				raf.close();
			}
			catch(Exception e)
			{
				Debug.setLog(DebugItem.CARD,e);
			}
		}
		
		try
		{
			raf = new RandomAccessFile(newHotFile,"r");
				
			String data = raf.readLine();
				
			startWithF = data.startsWith("FFFF");
			records = Integer.parseInt(data.substring(10));
				
			Debug.setLog(DebugItem.CARD,1,newHotFile.getName()+" initFFFF:"+startWithF+" Version(yymmdd):"+data.substring(8, 10)+data.substring(6, 8)+data.substring(4, 6)+" Records:"+records);
			
			if(oldVersion != -1)
			{
				try
				{
				    newVersion = Integer.parseInt(data.substring(8, 10)+data.substring(6, 8)+data.substring(4, 6));	
					
				    if(oldVersion > newVersion)
				    {
				    	Debug.setLog(DebugItem.CARD,1,"Expired version found! skipping update...");
						
						try
						{
							if(null != raf) raf.close();
						}
						catch(Exception e)
						{
							Debug.setLog(DebugItem.CARD,e);
						}
						
						return false;
				    }
				}
				catch(Exception e)
				{
					newVersion = -1;
				}			
			}
			
			// For example, with an ID length of 16 and a header count of 100, the file must be
			// exactly 102*18 = 1836 bytes. Single-byte line endings or one extra line make it
			// fail.
			if(raf.length() == (records+2)*(CardReaderParameter.CREDITCARD_ID_LENGTH+2))
			{
				// The final line is read only for the log; its content does not affect acceptance.
				raf.seek(raf.length()-(CardReaderParameter.CREDITCARD_ID_LENGTH+2));
				
				data = raf.readLine();	
								
				Debug.setLog(DebugItem.CARD,1,newHotFile.getName()+" Checksum:"+data+" FileSizeMatch=true");
				
				try
				{
					if(null != raf) raf.close();
				}
				catch(Exception e)
				{
					Debug.setLog(DebugItem.CARD,e);
				}
				
				return true;
			}
		}
		catch(Exception e)
		{
			Debug.setLog(DebugItem.CARD,e);
		}
		
		try
		{
			if(null != raf) raf.close();
		}
		catch(Exception e)
		{
			Debug.setLog(DebugItem.CARD,e);
		}
		
		return false;		
	}
	
	/** 方法 : 检查DAT更新文件 */
	
	public static int fastCheckMasterUpdate()
	{
		// Returns how many of the three MASTER update files are present as non-empty regular
		// files, from 0 to 3. updateDatFiles compares this count across checks.
		int hasUpdate = 0;
		
		try
		{
			if(
					CardReaderPath.MASTER_BIN_UPDATE.exists()
					&& !(CardReaderPath.MASTER_BIN_UPDATE).isDirectory()
					&& CardReaderPath.MASTER_BIN_UPDATE.length() > 0
					) hasUpdate++;
					
			if(
					CardReaderPath.MASTER_BLK_UPDATE.exists()
					&& !(CardReaderPath.MASTER_BLK_UPDATE).isDirectory()
					&& CardReaderPath.MASTER_BLK_UPDATE.length() > 0
					) hasUpdate++;
					
			if(
					CardReaderPath.MASTER_HOT_UPDATE.exists()
					&& !(CardReaderPath.MASTER_HOT_UPDATE).isDirectory()
					&& CardReaderPath.MASTER_HOT_UPDATE.length() > 0
					) hasUpdate++;
		}
		catch(Exception e)
		{
			Debug.setLog(DebugItem.CARD,e);
		}
		
		return hasUpdate;
	}

	public static int fastCheckVisaUpdate()
	{
		// Same count as fastCheckMasterUpdate, for the VISA update files.
		int hasUpdate = 0;
		
		try
		{
			if(
					CardReaderPath.VISA_BIN_UPDATE.exists()
					&& !(CardReaderPath.VISA_BIN_UPDATE).isDirectory()
					&& CardReaderPath.VISA_BIN_UPDATE.length() > 0
					) hasUpdate++;
					
			if(
					CardReaderPath.VISA_BLK_UPDATE.exists()
					&& !(CardReaderPath.VISA_BLK_UPDATE).isDirectory()
					&& CardReaderPath.VISA_BLK_UPDATE.length() > 0
					) hasUpdate++;
					
			if(
					CardReaderPath.VISA_HOT_UPDATE.exists()
					&& !(CardReaderPath.VISA_HOT_UPDATE).isDirectory()
					&& CardReaderPath.VISA_HOT_UPDATE.length() > 0
					) hasUpdate++;
		}
		catch(Exception e)
		{
			Debug.setLog(DebugItem.CARD,e);
		}
		
		return hasUpdate;
	}
	
	/**
	 * Installs update as the live file, passed here as temp, and keeps the previous live file as
	 * backup. Nothing happens unless update is a non-empty regular file.
	 */
	private static void updateDat(File backup,File update,File temp)
	{		
		if(update.exists() && !update.isDirectory() && update.length() > 0)
		{
			if(temp.exists() )
			{
				// The old backup is deleted first so the live file can be renamed onto its path.
				// If that rename fails, both the live file and the update stay where they are.
				if (backup.exists()) FileOperation.delFile(backup);
				
				if ( temp.renameTo(backup) ) 
				{ 
					Debug.setLog(DebugItem.CARD,1,temp+" backup success");
					
					// The update is renamed onto the live path only after the live file has moved
					// to backup. On failure, the backup is moved back so that a live file remains.
					if( update.renameTo(temp) ) 
					{ 
						Debug.setLog(DebugItem.CARD,1,temp+" update success");
					}
					else
					{
						Debug.setLog(DebugItem.CARD,1,temp+" update failed");
						
						if (backup.exists())
						{
							if( backup.renameTo(temp) ) 
							{ 
								Debug.setLog(DebugItem.CARD,1,temp+" backup restore success");
							}
							else
							{
								Debug.setLog(DebugItem.CARD,1,temp+" backup restore failed");
							}
						}
					}
				}
			}
			else
			{
				// With no live file there is nothing to back up. A failed rename still tries to
				// restore any backup left from an earlier run.
				if( update.renameTo(temp) )			
				{
					Debug.setLog(DebugItem.CARD,1,temp+" update success");
				}
				else
				{
					Debug.setLog(DebugItem.CARD,1,temp+" update failed");
										
					if (backup.exists())
					{
						if( backup.renameTo(temp) ) 
						{ 
							Debug.setLog(DebugItem.CARD,1,temp+" backup restore success");
						}
						else
						{
							Debug.setLog(DebugItem.CARD,1,temp+" backup restore failed");
						}
					}
				}
			}	
		}		
	}

	/**
	 * Moves a rejected update to the error path, replacing whatever is there. If the rename fails,
	 * the update is deleted so it is not checked again.
	 */
	private static void errorDat(File update,File error)
	{		
		if(update.exists() && !update.isDirectory()) 
		{
			FileOperation.delFile(error);			
			
			if ( !update.renameTo(error) ) FileOperation.delFile(update);
		}
	}
	
	/** 方法 : DAT文件最新的更新 */
	
	public static void updateDatFiles()
	{
		// Returns at once if the flag is already set. Every later return path clears the flag
		// again.
		if(checkingUpdating) return;
		
		checkingUpdating = true;
		
		boolean changing = false;
		
		// Throttles checks: nothing is examined until more than 30000 upMillis have passed since
		// lastCheck. A skipped call leaves lastCheck unchanged.
		if(lastCheck + 30000 >= VM.upMillis())
		{
			Debug.setLog(DebugItem.CARD,8,"Credit Card DAT files check skipped");
			
			checkingUpdating = false;
			
			return;
		}
		
		try
		{
			int master = fastCheckMasterUpdate();			
			
			if(master > 0)
			{
				changing = true;
				
				// Updates are applied only when the count of pending files is unchanged since the
				// previous check. For example, a check finding 2 files stores 2 and waits. If the
				// next check finds 2 again, they are verified and installed and the count resets
				// to 0; if it finds 3, it stores 3 and waits again.
				if(master == lastMasterUpdate)
				{
					// Each of the three files is handled on its own. A verified file is installed
					// with a backup, and a failing one is renamed aside with the current
					// millisecond time in its name. An absent update fails verification, and
					// errorDat then does nothing with it.
					if(verifyMasterBin()) updateDat(CardReaderPath.MASTER_BIN_BACKUP,CardReaderPath.MASTER_BIN_UPDATE,CardReaderPath.MASTER_BIN); else errorDat(CardReaderPath.MASTER_BIN_UPDATE,new File("creditcard","MQPS/TEMP_BIN.DAT.ERROR_"+System.currentTimeMillis()));
					if(verifyMasterBlk()) updateDat(CardReaderPath.MASTER_BLK_BACKUP,CardReaderPath.MASTER_BLK_UPDATE,CardReaderPath.MASTER_BLK); else errorDat(CardReaderPath.MASTER_BLK_UPDATE,new File("creditcard","MQPS/TEMP_BLK.DAT.ERROR_"+System.currentTimeMillis()));
					if(verifyMasterHot()) updateDat(CardReaderPath.MASTER_HOT_BACKUP,CardReaderPath.MASTER_HOT_UPDATE,CardReaderPath.MASTER_HOT); else errorDat(CardReaderPath.MASTER_HOT_UPDATE,new File("creditcard","MQPS/TEMP_HOT.DAT.ERROR_"+System.currentTimeMillis()));
					
					lastMasterUpdate = 0;
				}
				else
				{
					lastMasterUpdate = master;
				}
			}
			else
			{
				// When no files are pending the stored count is reset, so a later batch needs two
				// sightings of its own.
				lastMasterUpdate = 0;
			}
			
			int visa = fastCheckVisaUpdate();
			
			if(visa > 0)
			{
				changing = true;
				
				if(visa == lastVisaUpdate)
				{
					if(verifyVisaBin()) updateDat(CardReaderPath.VISA_BIN_BACKUP,CardReaderPath.VISA_BIN_UPDATE,CardReaderPath.VISA_BIN); else errorDat(CardReaderPath.VISA_BIN_UPDATE,new File("creditcard","VEPS/TEMP_BIN.DAT.ERROR_"+System.currentTimeMillis()));
					if(verifyVisaBlk()) updateDat(CardReaderPath.VISA_BLK_BACKUP,CardReaderPath.VISA_BLK_UPDATE,CardReaderPath.VISA_BLK); else errorDat(CardReaderPath.VISA_BLK_UPDATE,new File("creditcard","VEPS/TEMP_BLK.DAT.ERROR_"+System.currentTimeMillis()));
					if(verifyVisaHot()) updateDat(CardReaderPath.VISA_HOT_BACKUP,CardReaderPath.VISA_HOT_UPDATE,CardReaderPath.VISA_HOT); else errorDat(CardReaderPath.VISA_HOT_UPDATE,new File("creditcard","VEPS/TEMP_HOT.DAT.ERROR_"+System.currentTimeMillis()));
					
					lastVisaUpdate = 0;
				}
				else
				{
					lastVisaUpdate = visa;
				}
			}
			else
			{
				lastVisaUpdate = 0;
			}
		}
		catch(Exception e)
		{
			Debug.setLog(DebugItem.CARD,e);
		}
		
		// Stamped after the work is done, so the next 30000 window starts from the end of this
		// check.
		lastCheck = VM.upMillis();
		
		if(changing)	
		{
			// changing is set whenever pending files were seen, whether or not they were installed
			// in this pass.
			Debug.setLog(DebugItem.CARD,8,"Credit Card DAT files changing M"+lastMasterUpdate+",V"+lastVisaUpdate+" , checked at "+VM.toString(lastCheck));
		}
		else
		{
			Debug.setLog(DebugItem.CARD,8,"Credit Card DAT files no change , checked at "+VM.toString(lastCheck));
		}
		
		checkingUpdating = false;
		
		return;
	}	
	
	/** 方法 : 判断文本是否信用卡磁道数据 */
	
	public static boolean isCreditCard(String trackdata,int trackNumber)
	{
		// Track 1 must start with B or %B followed by 4, 5 or 6, and must contain two '^'
		// separators. Any other trackNumber is treated as track 2, which must start with 4, 5 or 6
		// and contain '='. A null trackdata throws inside the try and yields false.
		if(trackNumber == 1)
		{
			try
			{
				if (
						!trackdata.startsWith("B4") 
						&& !trackdata.startsWith("B5")
						&& !trackdata.startsWith("B6")
						&& !trackdata.startsWith("%B4") 
						&& !trackdata.startsWith("%B5")
						&& !trackdata.startsWith("%B6")
						)
				{
					Debug.setLog(DebugItem.CARD,8,"CreditCard Checking : Track 1 not starts with B or %B");
					return false;
				}
				
				int check = trackdata.indexOf("^");
				
				if (-1 == check) 
				{
					Debug.setLog(DebugItem.CARD,8,"CreditCard Checking : Track 1 index of first ^ not found");
					return false;
				}
				
				check = trackdata.indexOf("^",check+1);
				
				if (-1 == check)
				{
					Debug.setLog(DebugItem.CARD,8,"CreditCard Checking : Track 1 index of second ^ not found");
					return false;
				}
					
				return true;
			}
			catch(Exception e)
			{
				return false;
			}
		}
		else
		{
			try
			{
				if (
						!trackdata.startsWith("4") 
						&& !trackdata.startsWith("5")
						&& !trackdata.startsWith("6")
						) 
				{
					Debug.setLog(DebugItem.CARD,8,"CreditCard Checking : Track 2 not starts with credit card initial");
					return false;
				}
				
				int check = trackdata.indexOf("=");
				
				if (-1 == check) 
				{
					Debug.setLog(DebugItem.CARD,8,"CreditCard Checking : Track 2 index of = not found");
					return false;
				}
					
				return true;
			}
			catch(Exception e)
			{
				return false;
			}
		}
	}

	/** 方法 : 查找信用卡BIN库是否存在 */
	
	public static BigDecimal inBIN(CardReader reader,File list,CreditCard card) throws CardReaderException
	{
		// Only the two live BIN files are accepted as list. Any other file is rejected before it
		// is opened.
		if(!list.equals(CardReaderPath.VISA_BIN) && !list.equals(CardReaderPath.MASTER_BIN)) throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200006);
		
		if(!list.exists()) throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200005);

		RandomAccessFile raf;
		
		try
		{
			raf = new RandomAccessFile(list,"r");
		}
		catch(FileNotFoundException fnfe)
		{
			throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200005);
		}
		
		try
		{
			// Skips the header, then measures the first body line to get the record length, line
			// ending included. Every record is assumed to have this same length.
			raf.readLine();
			
			long startIndex = raf.getFilePointer();
			
			raf.readLine();
			
			long lineLength = raf.getFilePointer()-startIndex;
			
			// File length divided by record length, minus one line, gives the number of searchable
			// records. For example, 1000 bytes with 20-byte lines gives 49.
			long totalLine = raf.length()/lineLength - 1;
			
			if(DebugItem.CARD.accept(8)) reader.log(8,"BIN","start:"+startIndex+", linelength:"+lineLength+", totalline:"+totalLine+", filelength:"+raf.length());
			
			// Exclusive bounds for a binary search over records sorted ascending by their first
			// six digits. Each probe moves one bound to the midpoint until the bounds are
			// adjacent. With 49 records the first probe is record (-1+49)/2 = 24.
			long testStart = -1;
			long testEnd = totalLine;
			// Only the card's first six digits are compared, parsed as a number, against each
			// record's first six.
			long cardFirst6digits = Long.parseLong(card.getTextID().substring(0, 6));
			
			do
			{
				long testLine = (testStart + testEnd)/2;
				long pointer = testLine*lineLength+startIndex;
				
				raf.seek(pointer);
				
				String line = raf.readLine();
				
				// A non-numeric record throws NumberFormatException, which is not an IOException,
				// so it leaves the method unconverted.
				long lineFirst6digits = Long.parseLong(line.substring(0, 6));
				
				if(DebugItem.CARD.accept(8)) reader.log(8,"BIN","search white list : "+(testLine+1)+" --> "+cardFirst6digits+" vs "+lineFirst6digits);
				
				if(cardFirst6digits == lineFirst6digits)
				{
					raf.close();
					
					// The rest of the matched record is read as a count of hundredths: a record
					// ending in 001500 returns 15.
					return (new BigDecimal(line.substring(6)).divide(new BigDecimal(100)));
				}
				else if(cardFirst6digits > lineFirst6digits)
				{
					testStart = testLine;
				}
				else
				{
					testEnd = testLine;
				}
			}
			while(!(testStart == testEnd || testStart+1 == testEnd));
			
			raf.close();
			
			// The bounds met without a match, so the prefix is not in the file. This is reported
			// by throwing rather than by returning a value.
			throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100019);
		}
		catch(IOException ioe)
		{
			throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200006);
		}
	}
	
	/** 方法 : 查找信用卡BLK库是否存在 */
	
	public static boolean inBLK(CardReader reader,File list,CreditCard card) throws CardReaderException 
	{
		// Only the two live BLK files are accepted as list.
		if(!list.equals(CardReaderPath.VISA_BLK) && !list.equals(CardReaderPath.MASTER_BLK)) throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200006);
		
		if(!list.exists()) throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200005);

		RandomAccessFile raf;
		
		try
		{
			raf = new RandomAccessFile(list,"r");
		}
		catch(FileNotFoundException fnfe)
		{
			throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200005);
		}
		
		try
		{
			// The header is skipped, and the ranges are then checked one line at a time, in file
			// order, rather than searched.
			raf.readLine();

			int testLine = 1;
			
			if(DebugItem.CARD.accept(8)) reader.log(8,"BLK","start:"+raf.getFilePointer()+", filelength:"+raf.length());
			
			// Stops once fewer than two bytes remain, so a trailing line ending alone is not read
			// as a record.
			while(raf.getFilePointer() < raf.length() - 1)
			{
				testLine++;
				
				String range = raf.readLine();
				
				// Only lines exactly twice the ID length are treated as ranges. The trailer and
				// any other line are skipped without error.
				if(range.length() == CardReaderParameter.CREDITCARD_ID_LENGTH*2)
				{
					long start = Long.parseLong(range.substring(0, CardReaderParameter.CREDITCARD_ID_LENGTH));
					long end = Long.parseLong(range.substring(range.length()-CardReaderParameter.CREDITCARD_ID_LENGTH));
					
					if(DebugItem.CARD.accept(8)) reader.log(8,"BLK","search black list : "+(testLine-1)+" --> "+start+" to "+end);

					// Both ends are inclusive, and the first range that contains the card number
					// ends the scan with true.
					if( card.getID() >= start && card.getID() <= end )
					{
						raf.close();
						
						return true;
					}
				}
			}
				
			raf.close();
		}
		catch(IOException ioe)
		{
			throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200006);
		}
		
		return false;
	}
	
	/** 方法 : 查找信用卡HOT库是否存在 */
	
	public static boolean inHOT(CardReader reader,File list,CreditCard card) throws CardReaderException
	{
		// Only the two live HOT files are accepted as list.
		if(!list.equals(CardReaderPath.VISA_HOT) && !list.equals(CardReaderPath.MASTER_HOT)) throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200006);
		
		if(!list.exists()) throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200005);

		RandomAccessFile raf;
		
		try
		{
			raf = new RandomAccessFile(list,"r");
		}
		catch(FileNotFoundException fnfe)
		{
			throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200005);
		}
		
		try
		{
			// Same fixed-length binary search as inBIN, but each record is a whole card number and
			// the full number must match. A number that is absent returns false instead of
			// throwing.
			raf.readLine();
			
			long startIndex = raf.getFilePointer();
			
			raf.readLine();
			
			long lineLength = raf.getFilePointer()-startIndex;
			
			long totalLine = raf.length()/lineLength - 1;
			
			if(DebugItem.CARD.accept(8)) reader.log(8,"HOT","start:"+startIndex+", linelength:"+lineLength+", totalline:"+totalLine+", filelength:"+raf.length());
			
			long testStart = -1;
			long testEnd = totalLine;
			long cardAlldigits = card.getID();
			
			do
			{
				long testLine = (testStart + testEnd)/2;
				long pointer = testLine*lineLength+startIndex;
				
				raf.seek(pointer);
				
				String line = raf.readLine();
				
				// The whole line must parse as a number, so records can carry nothing besides
				// their digits and the line ending.
				long lineAlldigits = Long.parseLong(line);
				
				if(DebugItem.CARD.accept(8)) reader.log(8,"HOT","search block list : "+(testLine+1)+" --> "+cardAlldigits+" vs "+lineAlldigits);
				
				if(cardAlldigits == lineAlldigits)
				{
					raf.close();
					
					return true;
				}
				else if(cardAlldigits > lineAlldigits)
				{
					testStart = testLine;
				}
				else
				{
					testEnd = testLine;
				}
			}
			while(!(testStart == testEnd || testStart + 1 == testEnd));
			
			raf.close();
			
			return false;
		}
		catch(IOException ioe)
		{
			throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200006);
		}
	}
	
	/** 字段 : 部分原始信息*/
	
	private BigDecimal limit = BigDecimal.ZERO;
	/**
	 * isContactless is true only when this holds CONTACTLESS. The constructors in this class leave
	 * the MAGSTRIPE default.
	 */
	protected String method = "MAGSTRIPE";
		
	/** 构造 */
	
	/** 磁条卡 - 刷卡使用 */
	
	public CreditCard(String[] trackData,DeviceType readerType) throws CardReaderException
	{
		// Starts as generic CREDITCARD, so exceptions thrown before the scheme is known carry that
		// type.
		this.type = CardType.CREDITCARD;
		
		int startName = trackData[0].indexOf( "^" );		
		// The card number starts right after the first 'B' in track 1. With no 'B' present,
		// startCard is 0.
		int startCard = trackData[0].indexOf( "B" ) + 1;
		int statrtDate = trackData[0].indexOf( "^", startName + 1 );
		
		// only read text id
		
		try
		{
			// Track 1 is used only if the number fills exactly the span from after 'B' to the
			// first '^'. Any mismatch or parse failure falls back to track 2, where the number is
			// everything before '='.
			if(startCard != startName - CardReaderParameter.CREDITCARD_ID_LENGTH ) throw new CardReaderException(readerType,this.type,300001);
			
			this.textid =  trackData[0].substring( startCard, startName );
			
			if (this.textid.length() != CardReaderParameter.CREDITCARD_ID_LENGTH ) throw new CardReaderException(readerType,this.type,300001);
			
			this.id = Long.parseLong(this.textid,10);
		}
		catch(Exception e)
		{
			try
			{
				this.textid = trackData[1].substring(0, trackData[1].indexOf("=") );
				
				if (this.textid.length() != CardReaderParameter.CREDITCARD_ID_LENGTH ) throw new CardReaderException(readerType,this.type,300001);
				
				this.id = Long.parseLong(this.textid, 10);
			}
			catch(Exception ee)
			{
				throw new CardReaderException(readerType,this.type,300001);
			}
		}
		
		// The scheme comes from the first digit: 4, 5 and 6 map to the three credit-card types,
		// and any other digit rejects the card.
		if(this.textid.startsWith("4"))
		{
			this.type = CardType.VISA_CREDITCARD;
		}
		else if(this.textid.startsWith("5"))
		{
			this.type = CardType.MASTER_CREDITCARD;
		}
		else if(this.textid.startsWith("6"))
		{
			this.type = CardType.UNION_CREDITCARD;
		}
		else
		{
			throw new CardReaderException(readerType,this.type,100024);
		}		
		
		try
		{
			// The holder name is the text between the two '^' of track 1.
			this.name = trackData[0].substring( startName + 1,trackData[0].indexOf( "^", startName + 1 ) );
			
			// A name with '/' and a double space is reordered. For AAA/BBB followed by spaces, the
			// part after '/' up to the first double space comes first, then a space, then the part
			// before '/', giving BBB AAA. A name ending in '/' keeps only the part before it, and
			// any substring failure leaves the name empty.
			if( this.name.contains("/") && this.name.contains("  ") )
			{
				String givenName = this.name.substring( 0, this.name.indexOf("/"));
				
				if(!this.name.endsWith("/"))
				{
					this.name = this.name.substring( this.name.indexOf("/")+1, this.name.indexOf("  ") );
					
					this.name += " ";
				}
				else
				{
					this.name = "";
				}
				
				this.name += givenName;
				this.name = this.name.replaceAll("  ", "");
				
			}			
		}
		catch (Exception e)
		{
			this.name = "";
		}
		
		// Get expiration date
		
		try
		{
			// Expiry is the four YYMM digits after the second '^' of track 1, or after '=' on
			// track 2 if that fails. The century is taken from the first two digits of the current
			// year.
			String additionalData = trackData[0].substring(statrtDate + 1);
			
			this.expiryDate = Calendar.getInstance();
			// Later set(year, month, day, h, m, s) calls do not touch milliseconds, so the 999 set
			// here survives into the final value.
			this.expiryDate.set(Calendar.MILLISECOND,999);
			
			String expiry = ""+this.expiryDate.get(Calendar.YEAR);
			
			expiry = expiry.substring(0,2);			
			expiry += additionalData.substring(0,4);			
			
			// Months are zero-based, hence the minus one. The date is first placed on day 1 of the
			// target month so getActualMaximum reports that month's length; MM of 02 gives index 1
			// and then 28 or 29.
			this.expiryDate.set(Integer.parseInt(expiry.substring(0,4)),Integer.parseInt(expiry.substring(4,6))-1,1,23,59,59);
			int maxDay = this.expiryDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		
			this.expiryDate.set(Integer.parseInt(expiry.substring(0,4)),Integer.parseInt(expiry.substring(4,6))-1,maxDay,23,59,59);
		}
		catch (Exception e)
		{
			try
			{
				String additionalData = trackData[1].substring(trackData[1].indexOf("=")+1);
				
				this.expiryDate = Calendar.getInstance();	
				this.expiryDate.set(Calendar.MILLISECOND,999);	
				
				String expiry = ""+this.expiryDate.get(Calendar.YEAR);			

				expiry = expiry.substring(0,2);		
				expiry += additionalData.substring(0,4);		
					
				this.expiryDate.set(Integer.parseInt(expiry.substring(0,4)),Integer.parseInt(expiry.substring(4,6))-1,1,23,59,59);
				int maxDay = this.expiryDate.getActualMaximum(Calendar.DAY_OF_MONTH);
					
				this.expiryDate.set(Integer.parseInt(expiry.substring(0,4)),Integer.parseInt(expiry.substring(4,6))-1,maxDay,23,59,59);
			}
			catch (Exception ee)
			{
				// Failing on both tracks rejects the card, even though its number was read.
				throw new CardReaderException(readerType,this.type,300001);
			}
		}
	}
	
	/** 以掩码卡号构造 */
	
	CreditCard(CardType type,String maskedPan)
	{
		this.type = type;
		
		this.textid = maskedPan;
		
		// The masking letters F and X are stripped before parsing, so 1234XXXXXXXX5678 yields the
		// id 12345678, while textid keeps the masked form.
		this.id = Long.parseLong(this.textid.replaceAll("F","").replaceAll("X",""),10);
		
		// No expiry is set here, so isExpired returns false for such cards.
		this.name = "";
	}
	
	/** 以卡号、有效期数据、持卡人及限额构造 */
	
	CreditCard(CardType type,String cardNumber,String additionalData,String name,BigDecimal limit)
	{
		// additionalData must start with YYMM. The expiry is built as in the track constructor and
		// ends at 23:59:59.999 on the month's last day.
		this.type = type;
		
		// only read text id		
		
		this.textid =  cardNumber;		
		this.id = Long.parseLong(this.textid,10);		
		
		this.expiryDate = Calendar.getInstance();
		// Milliseconds are zeroed first and set to 999 only after the date is placed, which gives
		// the same final value as the track constructor.
		this.expiryDate.set(Calendar.MILLISECOND,0);
		
		String expiry = ""+this.expiryDate.get(Calendar.YEAR);
		
		expiry = expiry.substring(0,2);			
		expiry += additionalData.substring(0,4);			
		
		this.expiryDate.set(Integer.parseInt(expiry.substring(0,4)),Integer.parseInt(expiry.substring(4,6))-1,1,23,59,59);
		int maxDay = this.expiryDate.getActualMaximum(Calendar.DAY_OF_MONTH);
	
		this.expiryDate.set(Integer.parseInt(expiry.substring(0,4)),Integer.parseInt(expiry.substring(4,6))-1,maxDay,23,59,59);
		
		this.expiryDate.set(Calendar.MILLISECOND,999);
		
		Debug.setLog(DebugItem.CARD,8,this.expiryDate.getTime());
		
		this.name = name;
		this.limit = limit;
	}
	
	/** 读卡日志打印函数 */
	
	void printDetails(CardReader reader)
	{
		reader.log(7,"Card ID : "+this.getID());
		reader.log(7,"Holder  : "+this.getCardHolder());
		reader.log(7,"Expiry  : "+this.getExpiryDate().getTime());		
	}
	
	public String getReceiptCardID()
	{
		// Shows only the last four characters of textid behind a fixed mask.
		return "XXXX XXXX XXXX "+this.textid.substring(this.textid.length()-4);
	}
	
	public String getCardTypeString()
	{
		// Contactless types map to the same names as their stripe counterparts, and any other type
		// gives an empty string.
		switch(this.type)
		{
		case VISA_CREDITCARD:
		case VISA_PAYWAVE:
			return "VISA";
		case MASTER_CREDITCARD:
		case MASTER_PAYPASS:
			return "Master";
		case UNION_CREDITCARD:
			return "UnionPay";
		default:
			return "";
		}
	}
	
	public boolean isContactless()
	{
		return "CONTACTLESS".equals(this.method);
	}
	
	// Get the name of the card holder
	
	public String getCardHolder()
	{
		return this.name;
	}
	
	// Get the expiry date
	
	public Calendar getExpiryDate()
	{
		return this.expiryDate;
	}
	
	// Check expired
	
	public boolean isExpired()
	{
		// A missing expiry counts as not expired.
		if(null == this.expiryDate) return false;
		
		// A card is expired only once the current time passes the stored instant, that is, after
		// the last millisecond of the expiry month.
		return ((this.expiryDate).getTime()).getTime() < System.currentTimeMillis();
	}

	// Get the remaining limit
	
	public BigDecimal getCardLimit()
	{
		return this.limit;
	}
	
	// Set the remaining limit
	
	public void setCardLimit(BigDecimal limit)
	{
		this.limit = limit;
	}
	
}
