/*
 * Manages two record stores: a save store with three settings records (sound flag, vibrate flag,
 * download id) and a data store whose record 1 holds a newline-separated file list and whose later
 * records hold one resource file each. InitRecordStore opens both stores and seeds the settings.
 * InitResources either maps the stored files by name through FillRecordMap, or downloads the list
 * and a packed data file over HTTP and splits that file into records. LoadFileList must run before
 * GetNextFileName, because it fills fileList and si, which GetNextFileName walks with
 * fileListIndex. Download progress goes to totalRetrieved, totalToRetrieve and downloadState, with
 * repaints through Globals.
 */
package mwnw.sg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class ResMgr {

	/**
	 * Count of newline-terminated lines parsed by LoadFileList; GetNextFileName stops at it, and
	 * expectedRecordCount becomes si + 1 (the list record plus one record per file).
	 */
	private int si = 0;

	// save records
	private RecordStore rsData = null;
	private RecordStore rsSave = null;
	private String dataStoreName = "sgdata";
	private String saveStoreName = "sgsave";
	private static final int MAX_FILELIST_LINES = 40;
	private ByteArrayOutputStream byteStream = null;
	private DataOutputStream doStream = null;
	/**
	 * Static target that DownloadComplete compares with the data store's record count; set after a
	 * successful mapping or download.
	 */
	private static int expectedRecordCount = 0;
	// buffer for serialized save records
	private byte[] record = null;

	private String resserver = "http://res.example/mw/sg40/data";
	
	private Hashtable recordMap = null; // contains names and ids of res rms records
	/**
	 * Next save-store record id that AddByte and AddBoolean expect; FillRecordMap also reuses it
	 * as its data record counter.
	 */
	int addIndex = 3; // index to next save record to add
	private String[] fileList = null; // fills with list of resource files to download from server
	private int fileListIndex = 0; // points to next file name in fileList
	public long totalToRetrieve = 0;
	public long totalRetrieved;
	/**
	 * Evaluated once at construction from the static expectedRecordCount.
	 */
	public long totalToSave = expectedRecordCount - 2;
	public long totalSaved = 0;
	public int downloadId = 0;
	public int downloadState = 0;

	/**
	 * Writes the current settings first so they survive, clears all counters, deletes only the
	 * data store, then reopens both stores; the save store keeps its three records, so
	 * InitRecordStore does not re-add them.
	 */
	public boolean ResetRecordStore()
	{
		SaveSettings();
		
		// clear all mem
		recordMap = null;
		addIndex = 3;
		fileList = null;
		fileListIndex = 0;
		totalToRetrieve = 0L;
		totalRetrieved = 0L;
		expectedRecordCount = 0;
		// Evaluates to -2 here, since expectedRecordCount was just zeroed.
		totalToSave = expectedRecordCount - 2;
		totalSaved = 0L;
		si = 0;
		System.gc();

		// close record stores and delete the data store
		Close();

		try {
			if (rsData != null)
			{
				// RMS refuses to delete an open store, which is why Close() runs first.
				RecordStore.deleteRecordStore(dataStoreName);
				rsData = null;
			}
		} catch (Exception e) {}

		rsSave = null;
		
		// create mem & init
		recordMap = new Hashtable();	
		System.gc();

		return InitRecordStore();
	}
	public void Close()
	{
		try {
			if (rsData != null)
				rsData.closeRecordStore();
		} catch (Exception e) {}
		try {
			if (rsSave != null)
				rsSave.closeRecordStore();
		} catch (Exception e) {}
	}
	public ResMgr()
	{
		recordMap = new Hashtable();	
		byteStream = new ByteArrayOutputStream();
		doStream = new DataOutputStream(byteStream);
	}
	/**
	 * Returns false on any RecordStoreException while opening or seeding.
	 */
	public boolean InitRecordStore()
	{
		try {
			// open record stores
			rsSave = RecordStore.openRecordStore(saveStoreName, true);
			rsData = RecordStore.openRecordStore(dataStoreName, true);

			// init if bad read
			int numRecords = rsSave.getNumRecords();
			// The save store must hold exactly 0 or 3 records; any other count is recreated empty
			// so the settings are rewritten as ids 1 to 3.
			if (numRecords != 0 && numRecords != 3)
			{
				rsSave.closeRecordStore();
				RecordStore.deleteRecordStore(saveStoreName);
				rsSave = RecordStore.openRecordStore(saveStoreName, true);
				numRecords = rsSave.getNumRecords();
			}

			// init save data records
			if (numRecords == 0)
			{
				// On a new store these get ids 1, 2 and 3 in this order, the ids SaveSettings and
				// LoadSettings use; each call adds because the store has fewer records than
				// addIndex.
				AddBoolean(Globals.soundActive);
				AddBoolean(Globals.vibrateActive);
				AddByte((byte)downloadId);
			}
		} catch (RecordStoreException e) {
			return false;
		}

		Globals.statusMessage = "";

		return true;
	}
	/**
	 * Any exception, including a null store, yields 0.
	 */
	public int GetFileCount(RecordStore rsTest)
	{
		try {
			return rsTest.getNumRecords();
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * Assigns ids 2, 3, … to the names in list order, so it relies on the files having been added
	 * right after the list record. Example: 3 names leave addIndex at 4, which must equal the data
	 * store's record count or the method fails.
	 */
	private boolean FillRecordMap()
	{
		try {

			// check if filelist load was successful
			if (LoadFileList(downloadId))
			{
				// add files to recordmap
				addIndex = 1;
				String strFileName = GetNextFileName();
				while (strFileName != "" && strFileName != null)
				{
					addIndex++;
					recordMap.put(strFileName, new Integer(addIndex));
					strFileName = GetNextFileName();
				}
				if (addIndex != rsData.getNumRecords())
					return false;

				// free mem
				for (int i = 0; i < fileList.length; i++)
					fileList[i] = null;
				System.gc();
			}
		} catch (Exception e) {
			return false;
		}

		// Example: a list of 5 names gives si 5 and an expected count of 6.
		expectedRecordCount = si + 1;

		return true;
	}
	/**
	 * Values used in this class: 1 while Download reads, 2 while the packed file is split into
	 * records, 0 otherwise.
	 */
	private void ChangeDownloadState(int dlstate)
	{
		downloadState = dlstate;
		
		try {
			Globals.Repaint();
		} catch (Exception e) {}
	}
	/**
	 * If the data store holds more than the list record, mapping succeeds or the store is reset
	 * and rebuilt. With onlyfileList false it stops there; otherwise it downloads the list (when
	 * the store is empty) and the packed file.
	 */
	public boolean InitResources(boolean onlyfileList)
	{
		try {
			// see if file list available
			if (GetFileCount(rsData) > 1)
			{
				// good! bail here
				if (FillRecordMap())
					return true;
				
				// failure, reset and download again; bail on total failure
				if (!ResetRecordStore())
					return false;
			}

			if (!onlyfileList)
				return true;

			try {
				if (!LoadFileList(downloadId))
					return false;

				// prepare to download to rms
				totalToSave = si;
				// Example: downloadId 0 fetches resserver + "/sgp0.dat".
				byte[] downloadedData = Download(resserver + "/sgp" + downloadId + ".dat");
				if (downloadedData == null || downloadedData.length <= 0)
					return false;

				ChangeDownloadState(2);

				// read entries to store them separately
				ByteArrayInputStream byteInputStream = null;
				DataInputStream in = null;
				try {
					byteInputStream = new ByteArrayInputStream(downloadedData);
					in = new DataInputStream(byteInputStream);
					byteInputStream = null;
					if (in == null)
						return false;
				} catch (Exception e) {
					return false;
				}

				// read entries to separate list entries, compare and save to RMS
				Globals.statusMessage = "Saving: ";
				String subStr = "";
				int addedId = 0;
				try
				{
					// Each entry is a big-endian int size, a 32-byte zero-padded name, then size
					// bytes; readInt throwing EOFException after the last entry ends the loop.
					while (true)
					{
						// read length of file; end of data ends the loop (EOF exception)
						int fileSize = in.readInt();
						if (fileSize < 0 || fileSize > in.available())
							return false;

						// read file name (32 bytes, zero padded)
						String strFileName = GetNextFileName();
						subStr = "";
						for (int i = 0; i < 32; i++)
						{
							byte b = in.readByte();
							char chr = (char)b;
							// Zero padding is dropped, and each byte is cast straight to a char,
							// so only single-byte names match.
							if (chr != (char)0)
								subStr += chr;
						}

						// read file data into block
						byte[] fileBlock = new byte[fileSize];
						in.read(fileBlock, 0, fileSize);

						// compare filenames: abandon if they do not match, otherwise add to RMS
						if (strFileName.compareTo(subStr) != 0)
							return false;
						// The id returned by addRecord is mapped rather than assumed.
						addedId = rsData.addRecord(fileBlock, 0, fileSize);
						recordMap.put(strFileName, new Integer(addedId));
						totalSaved++;
						Globals.statusMessage = "Saving: " + totalSaved;
						fileBlock = null;
						System.gc();
						System.gc();
						Globals.Repaint();
					}
				}
				catch (EOFException e) {
					expectedRecordCount = si + 1;
				}
				catch (OutOfMemoryError e)
				{
					// OutOfMemoryError is an Error, so the Exception catch below would not see it;
					// buffers are dropped before failing.
					record = null;
					byteInputStream = null;
					System.gc();
					return false;
				}
				catch (Exception e) {
					return false;
				}
				finally {
					byteInputStream = null;
					System.gc();
				}
			} finally {
				// free mem
				for (int i = 0; i < fileList.length; i++)
					fileList[i] = null;
				System.gc();
			}
		} catch (Exception e) {
			ChangeDownloadState(0);
			return false;
		}
		ChangeDownloadState(0);
		return true;
	}
	/**
	 * Sizes the buffer from getLength and reads chunks of up to 1024 bytes; returns null for zero
	 * length or any exception. An unknown length of -1 makes the allocation throw, which the catch
	 * also turns into null.
	 */
	private byte[] Download(String fileName)
	{
		// get mem for download of content
		byte[] downloadedData = null;

		// download
		ContentConnection c = null;
		InputStream in = null;
		try
		{
			int read_length = 0;

			c = (ContentConnection)Connector.open(fileName, Connector.READ_WRITE, true);
			in = c.openInputStream();
			long length = c.getLength();

			totalRetrieved = 0;
			totalToRetrieve = length;

			ChangeDownloadState(1);
			downloadedData = new byte[(int)totalToRetrieve]; 
			read_length = (int)length;
			// Stays 0; the write position comes from totalRetrieved.
			int offset = 0;
			if (read_length == 0)
				return null;
			while (read_length > 0)
			{
				int read_chunk = 0;
				if (read_length >= 1024)
					read_chunk = in.read(downloadedData, offset + (int)(totalRetrieved), 1024);
				else
					read_chunk = in.read(downloadedData, offset + (int)(totalRetrieved), read_length);
				totalRetrieved += read_chunk;
				read_length -= read_chunk;
				
				Globals.ChangeStatusMessage("Downloading: " + (totalRetrieved/1024) + "/" + (totalToRetrieve/1024) + "KB");
			
				// Repaints only when the total is an exact multiple of 1024, e.g. after whole
				// 1024-byte chunks.
				if (totalRetrieved % 1024L == 0L)
					Globals.Repaint();
			}
			Globals.Repaint();

			// close out
			in.close();
			c.close();
			in = null;
			c = null;
			System.gc();
			System.gc();
		}
		catch (Exception e)
		{
			downloadedData = null;
			
			System.gc();
		}
			
		try
		{
			// On success c is already null, so this only closes after a failure.
			if (c != null)
				c.close();
		}
		catch (Exception e)
		{}
		return downloadedData;
	}
	/**
	 * The list is downloaded and stored only when the data store is empty, so it becomes record 1;
	 * otherwise record 1 is read back.
	 */
	private boolean LoadFileList(int downloadId)
	{

		ChangeDownloadState(0);
		Globals.Repaint();
		byte[] fileListData = null;
		String filename = "/fl" + downloadId + ".txt";

		if (GetFileCount(rsData) == 0)
		{
			fileListData = Download(resserver + filename);
			
			if (fileListData == null)
			{
				return false;
			}
			try {
				rsData.addRecord(fileListData, 0, fileListData.length);
			} catch (Exception e) {
				return false;
			}
			ChangeDownloadState(0);
		}
		else
			fileListData = LoadBytes(1, rsData);

		if (fileListData == null)
			return false;

		// parse filelist
		fileList = null;
		si = 0;
		if (fileList == null)
			fileList = new String[MAX_FILELIST_LINES];
		fileList[si] = "";
		int readByte = 0;
		int pos = 0;
		String subStr = "";

		// '\r' is skipped, '\n' ends a line and a zero byte stops parsing. A last line without
		// '\n' is not counted: "a\nb\nc" gives si 2 and drops "c". Reaching 40 lines fails, so at
		// most 39 names fit.
		while (pos < fileListData.length)
		{
			readByte = fileListData[pos];
			char chthis = (char)readByte;
			if (chthis == '\r' || chthis == '\n' || chthis == (char)0)
			{
				if (chthis == '\n')
				{
					fileList[si] = subStr;
					si++;
					if (si >= fileList.length)
						return false;
					fileList[si] = "";
					subStr = "";
				}
				else if (chthis == (char)0)
					break;
			}
			else
				subStr += chthis;

			pos++;
		}
		fileListData = null;
		System.gc();

		fileListIndex = 0;
		return true;
	}
	/**
	 * Returns null once all si names have been handed out.
	 */
	private String GetNextFileName()
	{
		if (fileList != null && fileListIndex < si)
		{
			String strFileName = fileList[fileListIndex];
			fileListIndex++;
			return strFileName;
		}
		else
			return null;
	}
	/**
	 * True only when the data store is non-empty and its count equals expectedRecordCount.
	 */
	public boolean DownloadComplete()
	{
		try {
			int fileCount = GetFileCount(rsData);
			if (fileCount == 0 || fileCount != expectedRecordCount)
				return false;
			else
				return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Writes only when the store has fewer records than addIndex; otherwise the slot exists and
	 * addIndex just advances. Returns the new record id, -1 if the write failed, or the old
	 * addIndex when skipped.
	 */
	private int AddByte(byte b)
	{
		int addedIndex = addIndex;
		try
		{
			if (rsSave.getNumRecords() < addIndex)
			{
				addedIndex = -1;
				doStream.writeByte(b);
				doStream.flush();
				// byteStream is shared, so it is reset after each record to hold just one value.
				record = byteStream.toByteArray();
				addedIndex = rsSave.addRecord(record, 0, record.length);
				byteStream.reset();
				record = null;
				if (addedIndex > 0)
					addIndex = (addedIndex + 1);
			}
			else
				addIndex++;
		}
		catch (RecordStoreException e)
		{
			byteStream.reset();
		}
		catch (IOException e)
		{
		}
		return addedIndex;
	}
	/**
	 * Same slot logic as AddByte, but stores one boolean byte.
	 */
	private int AddBoolean(boolean b)
	{
		int addedIndex = addIndex;
		try
		{
			if (rsSave.getNumRecords() < addIndex)
			{
				addedIndex = -1;
				doStream.writeBoolean(b);
				doStream.flush();
				record = byteStream.toByteArray();
				addedIndex = rsSave.addRecord(record, 0, record.length);
				byteStream.reset();
				record = null;
				if (addedIndex > 0)
					addIndex = (addedIndex + 1);
			}
			else
				addIndex++;
		}
		catch (RecordStoreException e)
		{
			byteStream.reset();
		}
		catch (IOException e)
		{
		}
		return addedIndex;
	}
	/**
	 * Overwrites record index only when the store has at least that many records; false otherwise.
	 */
	private boolean UpdateByte(int index, byte b)
	{
		try
		{
			if (rsSave.getNumRecords() >= index)
			{
				doStream.writeByte(b);
				doStream.flush();
				record = byteStream.toByteArray();
				rsSave.setRecord(index, record, 0, record.length);
				byteStream.reset();
				record = null;
				
				return true;
			}
		}
		catch (RecordStoreException e)
		{
			byteStream.reset();
		}
		catch (IOException e)
		{
			return false;
		}
		return false;
	}
	private boolean UpdateBoolean(int index, boolean b)
	{
		try
		{
			if (rsSave.getNumRecords() >= index)
			{
				doStream.writeBoolean(b);
				doStream.flush();
				record = byteStream.toByteArray();
				rsSave.setRecord(index, record, 0, record.length);
				byteStream.reset();
				record = null;
				
				return true;
			}
		}
		catch (RecordStoreException e)
		{
			byteStream.reset();
		}
		catch (IOException e)
		{
			return false;
		}
		return false;
	}
	/**
	 * The stream wraps the array before getRecord fills it, and reads that array in place, so it
	 * sees the filled bytes. Any failure, such as a missing record, yields -1.
	 */
	private byte ReadByte(int index)
	{
		try
		{
			byte[] b = new byte[6];
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(b);
			DataInputStream in = new DataInputStream(byteInputStream);
			rsSave.getRecord(index, b, 0);
			return in.readByte();
		}
		catch (Exception e)
		{
		}
		return (byte)-1;
	}
	
	/**
	 * Any failure yields false, so a missing setting reads as off.
	 */
	private boolean ReadBoolean(int index)
	{
		try
		{
			byte[] b = new byte[6];
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(b);
			DataInputStream in = new DataInputStream(byteInputStream);
			rsSave.getRecord(index, b, 0);
			return in.readBoolean();
		}
		catch (Exception e)
		{
		}
		return false;
	}
	
	public static boolean memoryFull = false;
	/**
	 * Any Throwable, including a null store from openStore, marks memory as full; the test store
	 * is closed but not deleted.
	 */
	public static void checkIfSavable() {
		String testWord = "t";
		RecordStore rs = null;
		try {
			memoryFull=false;
			rs = openStore("testRocky123",true);
			rs.addRecord(testWord.getBytes(),0,testWord.getBytes().length);
		} catch (Throwable t) {
			memoryFull=true;
		} finally {
			closeStore(rs);
		}

	}

	/**
	 * Returns null when the store cannot be opened.
	 */
	public static RecordStore openStore(String name, boolean create) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, create);
		} catch (RecordStoreException e) {// recordstore cannot be opened
		}
		return rs;
	} 

	public static void closeStore(RecordStore rs) {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (RecordStoreException e) {}
	}
	/**
	 * Record ids 1 to 3 follow the order InitRecordStore created them in; failures are ignored.
	 */
	public void SaveSettings()
	{
		UpdateBoolean(1, Globals.soundActive);
		UpdateBoolean(2, Globals.vibrateActive);
		UpdateByte(3, (byte)downloadId);
	}
	public void LoadSettings()
	{
		Globals.soundActive = ReadBoolean(1);
		Globals.vibrateActive = ReadBoolean(2);
		// The stored byte is signed, so values above 127 come back negative, and a failed read
		// gives -1.
		downloadId = ReadByte(3);
	}
	
	/**
	 * A null result makes the size print throw, which the catch turns into a null return after
	 * printing the stack trace.
	 */
	public byte [] LoadBytes(String filename) {
		try {
			// reads the whole resource and closes it; null when it is missing
			byte [] b = SoundPlayer.readResource(filename);
			System.out.println("size:"+b.length);
			return b;
		} catch(Exception ex) { ex.printStackTrace();
		return null; }
	}
	
	/**
	 * Returns the open stream for the caller to close, or null when the resource is not found.
	 */
	public InputStream JoonLoadBytes(String filename) {
		try {
			// Get an InputStream to the resource
			Object obj = new Object();
			InputStream is = obj.getClass().getResourceAsStream(filename ) ;
			return is;
		} catch(Exception ex) { ex.printStackTrace();
		return null; }
	}
	
	/**
	 * Returns a copy of the record, or null for an invalid id or a null store.
	 */
	public byte[] LoadBytes(int index, RecordStore rs)
	{
		try {
			GetFileCount(rs);
			return rs.getRecord(index);
		}
		catch (Exception e)
		{
		}
		return null;
	}
}
