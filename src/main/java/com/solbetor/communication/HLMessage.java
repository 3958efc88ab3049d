/*
 * Builds and parses framed messages made of an 8-byte little-endian header and a payload. The
 * header holds a sender ID (short), a message ID (short) and a payload byte count (int). The put
 * methods append at the end of the payload and grow the array as needed. After each append they
 * rewrite the header count, so asByteArray and getLength always describe a complete message. The
 * get methods read forward from m_iReadIndex, which the parsing constructors start just past the
 * header. Strings travel as a 4-byte length whose top bit marks UTF-16 content, then the bytes,
 * padded to a multiple of four.
 */
package com.solbetor.communication;

import android.graphics.Color;

import com.solbetor.geometry.RectI;
import com.solbetor.system.ByteHelper;

public class HLMessage 
{
	/**
	 * Header length in bytes; every payload write and read is offset by it.
	 */
	public static int HEADER_SIZE = 8;
	
    /**
     * Next byte to read. Every getter advances it, so reads must follow the order in which the
     * fields were written.
     */
    public  int   m_iReadIndex;
    
	protected int   	m_iPayloadSize;
	/**
	 * Its meaning depends on the constructor. It is the whole received length for the (byte[],
	 * int) form and the array length for the other array forms. For the writing forms it is the
	 * payload capacity excluding the header. getInt checks reads against it.
	 */
	protected int   	m_iBufferSize;
	protected byte[] 	data;
	
	
	public HLMessage() {
		m_iPayloadSize = 0;
		m_iBufferSize  = 0;
	}
	
	public HLMessage(byte[] messageContent) {
		this.data 		= messageContent;
		this.m_iReadIndex 	= HEADER_SIZE;	
		this.m_iBufferSize = messageContent.length;
	}
	
	public HLMessage(byte[] messageContent, int iMsgSize) {
		this.data 		    = messageContent;
		// iMsgSize includes the header, so a 20-byte message has a 12-byte payload.
		this.m_iPayloadSize 	= iMsgSize - HEADER_SIZE;	
		this.m_iReadIndex   	= HEADER_SIZE;	
		this.m_iBufferSize = iMsgSize;
	}
	
	public HLMessage(byte[] messageContent, int iNContent, int iReadIndex) {
		this.data 				= messageContent;
		this.m_iPayloadSize 	= iNContent;	
		this.m_iReadIndex 		= iReadIndex;	
		this.m_iBufferSize = messageContent.length;
	}
	
	// Create a message given the sender and message ID, if desired message payload size is unknown
	// then a default buffer size of 128 bytes is used
	public HLMessage( short senderID, short msgID ) {
		this.m_iBufferSize = 128;
		this.m_iPayloadSize 	= 0;	
		// The array holds the header plus the requested capacity; m_iReadIndex stays 0 for
		// messages built this way.
		this.data = new byte[m_iBufferSize + HEADER_SIZE];
		
		ByteHelper.putShort(data, 0, senderID );
		ByteHelper.putShort(data, 2, msgID );
		ByteHelper.putInteger( data, 4, m_iPayloadSize );
	}
	
	// Create a message given the sender, message ID and payload buffer size
	public HLMessage( short senderID, short msgID, int iBufferSize ) {
		this.m_iBufferSize = iBufferSize;
		this.m_iPayloadSize 	= 0;	
		this.data = new byte[m_iBufferSize + HEADER_SIZE];
		
		ByteHelper.putShort(data, 0, senderID );
		ByteHelper.putShort(data, 2, msgID );
		ByteHelper.putInteger( data, 4, m_iPayloadSize );
	}
		
		
	public HLMessage CreateCopy() {
		// The payload size is re-read from the header, so the copy matches what the header
		// declares; the new array holds exactly header plus payload with no spare room.
		m_iPayloadSize = HLMessage.extractDataSize(data);
		byte[] pNewData = new byte[m_iPayloadSize + HEADER_SIZE];
		System.arraycopy(data, 0, pNewData, 0, m_iPayloadSize + HEADER_SIZE );
		return new HLMessage( pNewData, m_iPayloadSize, HEADER_SIZE );
	}
	
	// Grows the buffer so that iAdd more payload bytes fit
	private void ensureRoom(int iAdd) {
		if (m_iPayloadSize + HEADER_SIZE + iAdd > data.length) {
			// Example: a 136-byte array holding 130 payload bytes that needs 10 more requires 148,
			// so it grows to max(272, 148) = 272; only the used bytes are copied across.
			byte[] pNew = new byte[Math.max(data.length * 2, m_iPayloadSize + HEADER_SIZE + iAdd)];
			System.arraycopy(data, 0, pNew, 0, m_iPayloadSize + HEADER_SIZE);
			data = pNew;
			m_iBufferSize = data.length - HEADER_SIZE;
		}
	}

	public void putShort(short s) {
		ensureRoom(2);
		ByteHelper.putShort(data, m_iPayloadSize + HEADER_SIZE, s);
		m_iPayloadSize += 2;
		ByteHelper.putInteger( data, 4, m_iPayloadSize );
	}
	
	public void putInt(int i) {
		ensureRoom(4);
		ByteHelper.putInteger(data, m_iPayloadSize + HEADER_SIZE, i);
		m_iPayloadSize += 4;
		ByteHelper.putInteger( data, 4, m_iPayloadSize );
	}
	
	public void putString(String string) {
		if ( string == null ) { // empty string
			putInt( 0 );
		} else {
			byte[] stringBuffer; 
			int bufferSize;
			if ( ByteHelper.isUnicode(string)) {
				stringBuffer = ByteHelper.convertAsUnicode( string );
				bufferSize = stringBuffer.length;
				// The top bit flags UTF-16 content; the remaining bits still give the byte count,
				// which getString reads back.
				bufferSize |= 0x80000000;
			} else {
				// getBytes uses the platform default charset for strings that are not flagged as
				// Unicode.
				stringBuffer = string.getBytes();
				bufferSize = stringBuffer.length;
			}
			
			// The length of the string is the number of bytes required.
			putInt( bufferSize );
			putByteArray( stringBuffer );
			// now pad it to DWORD boundary
			int iPad = stringBuffer.length % 4;
			if ( iPad != 0 ) {
				byte[] padding = new byte[ 4 - iPad ];            
				putByteArray( padding );
			}
		}
	}
	
		
	public void putShorts( short[] array, int iNShorts ) {
		for (int i = 0; i < iNShorts; i++) {
			putShort(array[i]);
		}
	}
	
	public void putBytes( byte[] array, int iNBytes ) {
		ensureRoom(iNBytes);
		for (int i = 0; i < iNBytes; i++) {
			data[m_iPayloadSize+HEADER_SIZE] = array[i];
			m_iPayloadSize +=1;
		}
		ByteHelper.putInteger( data, 4, m_iPayloadSize );
	}
	
	public void putByteArray( byte[] array ) {
		ensureRoom(array.length);
		for (int i = 0; i < array.length; i++) {
			data[m_iPayloadSize+HEADER_SIZE] = array[i];
			m_iPayloadSize +=1;
		}
		ByteHelper.putInteger( data, 4, m_iPayloadSize );
	}
	
	public void getByteArray( byte[] array, int iLen ) {
		// Copies iLen bytes but advances the read index by iLen rounded up to a multiple of four,
		// so 6 bytes consume 8.
		System.arraycopy( data, m_iReadIndex, array, 0, iLen );
        while (iLen % 4 != 0) {
        	++iLen;
        }
        m_iReadIndex += iLen;

	}
	
	
	public int getInt() 
	{
	      int value;
		  // With fewer than four bytes left before m_iBufferSize, it returns 0 and leaves the read
		  // index where it is.
		  if ( m_iReadIndex + 4 > m_iBufferSize  ) {
		     value = 0;
		  } else {
		      int b1 = data[m_iReadIndex + 0] & 0xFF;
		      int b2 = data[m_iReadIndex + 1] & 0xFF;
		      int b3 = data[m_iReadIndex + 2] & 0xFF;
		      int b4 = data[m_iReadIndex + 3] & 0xFF;
		      // Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
		      value = ( b4 << 24) | (b3 << 16) | (b2 << 8)| b1;
		      m_iReadIndex += 4;
		  }
	      return value;
	}
	
	public byte getByte()
	{
	      byte result = (byte)( data[m_iReadIndex] & 0xFF );
	      m_iReadIndex++;
	      return result;
	}
	
	public void SkipBytes( int iN ) {
	      m_iReadIndex += iN;
	}
	
	/**
	 * Rounds up to the next multiple of four, so 5 gives 8 and 8 stays 8; the read index is not
	 * touched.
	 */
	public int DWORDAlign( int i ) {
		int iRem = (i % 4);
		if ( iRem != 0 ) {
			i = ( i + ( 4 - iRem) );
		}
		return i;
	}
	
	public int getIntFromByte()
	{
	      int result = data[m_iReadIndex] & 0xFF;
	      m_iReadIndex++;
	      return result;
	}

	public short getShort()
	{
	      int b1 = data[m_iReadIndex + 0] & 0xFF;
	      int b2 = data[m_iReadIndex + 1] & 0xFF;
	      // Little-endian and signed: bytes FF 7F give 32767.
	      short result = (short)((b2 << 8)| b1);
	      m_iReadIndex += 2;
	      return result;
	}
	
	public int getColor()
	{
	      // Reads three bytes as red, green and blue in that order; the result is fully opaque.
	      m_iReadIndex += 3;
	      return Color.rgb( data[m_iReadIndex - 3] & 0xFF, data[m_iReadIndex - 2] & 0xFF, data[m_iReadIndex - 1 ] & 0xFF );
	}


		
	/**
	 * Uses getInt, so any field past the end of the buffer comes back as 0.
	 */
	public RectI getRect()
	{
	      int iX  = getInt();
	      int iY  = getInt();
	      int iDX = getInt();
	      int iDY = getInt();

	      return new RectI( iX, iY, iDX, iDY );
	}
	public RectI getShortRect()
	{
	      int iX  = data[m_iReadIndex + 0] & 0xFF;
		  // Each pair is a little-endian 16-bit value, and the short cast sign-extends it, so
		  // bytes FF FF give -1.
		  iX = (short)(((data[m_iReadIndex + 1] & 0xFF) << 8)| iX );
		  
	      int iY  = data[m_iReadIndex + 2] & 0xFF;
		  iY = (short)(((data[m_iReadIndex + 3] & 0xFF) << 8)| iY );
		  
	      int iDX = data[m_iReadIndex + 4] & 0xFF;
		  iDX = (short)(((data[m_iReadIndex + 5] & 0xFF) << 8)| iDX );
		  
	      int iDY = data[m_iReadIndex + 6] & 0xFF;
		  iDY = (short)(((data[m_iReadIndex + 7] & 0xFF) << 8)| iDY );

	      RectI rect = new RectI( iX, iY, iDX, iDY );
		  
	      m_iReadIndex += 8;
		  
	      return rect;
	}

	// Return the read position of the message
	public int getReadPosition() {
		return m_iReadIndex;
	}
	
	
	public byte[] asByteArray() {
		// Returns the live backing array, not a copy. It may be longer than getLength, and a later
		// put can replace it when the buffer grows.
		return data;
	}
	
	public int getLength() {	
		return m_iPayloadSize + HEADER_SIZE;	
	}
	
	public short getSenderID()
	{
		return ByteHelper.getShortFromByteArrayAsLittleEndian(data, 0);
	}
	
	public short getMessageID()
	{
		return ByteHelper.getShortFromByteArrayAsLittleEndian(data, 2);
	}
	
	public static int extractDataSize(byte[] data)
	{
		return ByteHelper.getIntFromByteArrayLittleEndian(data, 4);
	}
	
	// Used to align the next data chunk on a DWORD boundary
	public void advanceToDWORDAlign() {
		while (m_iReadIndex % 4 != 0) {
			m_iReadIndex++;
		}
	}

	// unicode check bit stripped in this string
	public String getString() {
		// Needs at least the 4-byte length prefix; otherwise it returns "" without moving the read
		// index.
		if ( m_iReadIndex < 0 || m_iReadIndex > data.length - 4 ) {
			return "";
		}
		
	    int iOutIdx = 0;
		StringBuffer szBuffer = new StringBuffer();
		
		final int kMaxStringLength = 30000;
		
	    // is this bit set
	    if ( data[m_iReadIndex+3] < 0 ) {
	    	// Clears the flag in the buffer itself (for example -128 becomes 0) so the length can
	    	// be read as a plain count.
	    	data[m_iReadIndex+3] += 128;
	    	int bufferLength = ByteHelper.getIntFromByteArrayLittleEndian(data, m_iReadIndex);
	    	// Accepts only lengths under 30000 that fit in the remaining data; bufferLength is in
	    	// bytes, two per character.
	    	if ( kMaxStringLength > bufferLength && bufferLength <= data.length - m_iReadIndex - 4 ) {
	    		int iMax = (bufferLength/2);
	    		char szData[] = new char[iMax];
	    		int b2, b1;
	    		m_iReadIndex += 4;
	    		for ( int i = m_iReadIndex; iOutIdx < iMax; i+=2 ) {
	    			b2 = (data[i] & 0xFF);
	    			b1 = (data[i+1] & 0xFF);
	    			// Characters are UTF-16 little-endian, low byte first.
	    			szData[iOutIdx] = (char)(b1 << 8 | b2);
	    			iOutIdx++;
	    		}
	    		
				// we need this advanced to the next DWORD aligned offset on the stream
				int iPad = 4 - bufferLength % 4;
				if ( iPad != 4 ) {
					bufferLength += iPad;
				}
		    	m_iReadIndex += bufferLength;
	    		return new String( szData );
	    	} else if ( bufferLength > 0 ) {
				// skip the oversized string
		    	if ( bufferLength > data.length - m_iReadIndex ) {
		    		m_iReadIndex = data.length;
		    	} else {
		    		m_iReadIndex += bufferLength;
		    	}
	    	}
	    } else {
	    	int bufferLength = ByteHelper.getIntFromByteArrayLittleEndian(data, m_iReadIndex);
	    	// Same bounds as the Unicode branch, except that 30000 itself is allowed. The length
	    	// cannot be negative because its top bit is clear.
	    	if ( bufferLength >= 0 && kMaxStringLength >= bufferLength && bufferLength <= data.length - m_iReadIndex - 4 ) {
	    		char szData[] = new char[bufferLength];
	    		
	    		m_iReadIndex += 4;
	    		for ( int i = m_iReadIndex; i < m_iReadIndex + bufferLength; i++ ) {
	    			// Each byte becomes one char in the range 0 to 255.
	    			szData[iOutIdx] = (char)(data[i] & 0xFF);
	    			iOutIdx++;
	    		}

				// we need this advanced to the next DWORD aligned offset on the stream
				int iPad = 4 - bufferLength % 4;
				if ( iPad != 4 ) {
					bufferLength += iPad;
				}
		    	m_iReadIndex += bufferLength;
	    		return new String( szData );
	    	} else if ( bufferLength > 0 ) {
				// skip the oversized string
		    	if ( bufferLength > data.length - m_iReadIndex ) {
		    		m_iReadIndex = data.length;
		    	} else {
		    		m_iReadIndex += bufferLength;
		    	}
	    	}
	    }        
	 
	    return "";
	}	
	

}
