/*
 * Detects a byte stream's encoding from its byte order mark and maps it to one of three UTF kinds,
 * each with a short and a long charset name. fromStream consumes up to four leading bytes to pick
 * the type. It then pushes back every byte that is not part of the mark, so a reader built
 * afterwards starts at the text.
 */
package vue.exam.core.util;

import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * UTFFileType represents the possible UTF encoded files that are supported
 * to be parsed.
 * 
 */
public enum UTFFileType 
{

	UTF8("UTF-8", "UTF-8"),
	UTF16BE("UTF-16", "UTF-16BE"),
	UTF16LE("UTF-16", "UTF-16LE");
	
	
	/**
	 * Bytes read ahead to look for a mark; up to this many may be unread, so the caller's pushback
	 * buffer needs this much room.
	 */
	private static final int BYTE_ORDER_MARK_SIZE = 4;
	private String longName;
	private String shortName;
	
	private UTFFileType(String shortName, String longName) 
	{
		if (shortName == null) {
			throw new IllegalArgumentException("Null: shortName");
		}
		if (longName == null) {
			throw new IllegalArgumentException("Null: longName");
		}
		
		this.shortName = shortName;
		this.longName = longName;
	}
	
	public static UTFFileType fromStream(PushbackInputStream initialStream) 
			throws IOException 
	{
		UTFFileType utfFileType = UTF8;
		byte [] initialBytes = new byte[BYTE_ORDER_MARK_SIZE];
		int bytesRead = initialStream.read(initialBytes, 0, initialBytes.length);

		
		//default encoding
		utfFileType = UTF8;
	   
		int bytesUnread = 0;
	   
		//BOM checking UTF-8, UTF-16BE, UTF-16LE
	   if (initialBytes[0] == (byte )0xEF && initialBytes[1] == (byte )0xBB 
			   && initialBytes[2] == (byte ) 0xBF) 
	   {
		   // Example: EF BB BF plus one more byte gives 4 - 3 = 1, so only the byte at offset 3 is
		   // pushed back.
		   bytesUnread = bytesRead - 3;
		   utfFileType = UTF8;
	   } 
	   else if (initialBytes[0] == (byte )0xFE 
			   && initialBytes[1] == (byte )0xFF) 
	   {
	   	   bytesUnread = bytesRead - 2;	   
	   	   utfFileType = UTF16BE;
	   } 
	   else if (initialBytes[0] == (byte )0xFF 
			   && initialBytes[1] == (byte )0xFE)
	   {
		   bytesUnread = bytesRead - 2;	   
		   utfFileType = UTF16LE;
	   } 
	   else 
	   {
		   // With no mark every byte read is returned. On an empty stream read gives -1, the
		   // zeroed buffer matches no mark, and nothing is pushed back.
		   bytesUnread = bytesRead;
	   }
	
	   if (bytesUnread > 0) 
	   {
		   initialStream.unread(initialBytes, (bytesRead - bytesUnread), bytesUnread);
	   } 
	   else if (bytesUnread < -1) 
	   {
		   initialStream.unread(initialBytes, 0, 0);
	   }
	   
	   return utfFileType;
	}

	public String getLongName() 
	{
		return longName;
	}
	
	public String getShortName() 
	{
		return shortName;
	}
}
