/*
 * Static helpers that split ints and shorts into single bytes, rebuild them from little-endian
 * buffers, write them into a caller's buffer, and encode strings with a shared UTF-16LE charset.
 * The put methods return the index just past the bytes they wrote, so a caller can chain writes
 * through one buffer. The two readers return 0 when too few bytes remain. The writers do no bounds
 * check, so an index past the end throws ArrayIndexOutOfBoundsException.
 */
package com.solbetor.system;

import java.nio.charset.Charset;

/*
 * In order to send data to the SolbeTor controller, must be converted as UNICODE (UTF16LE)
 */
public class ByteHelper
{
    /**
     * Assigned once in the static initializer below; while it is null, convertAsUnicode returns an
     * empty array.
     */
    public static Charset s_ControllerCharset = null;
    static
    {
        s_ControllerCharset = Charset.forName( "UTF-16LE" );
    }

    /**
     * Each getter masks one byte of v, e.g. 0x12345678 gives 0x78 here, 0x56, 0x34 and 0x12 from
     * the next three.
     */
    public static byte getLowWordLowByte(int v)
    {
        return (byte) (v & 0xFF);
    }

    public static byte getLowWordHighByte(int v)
    {
        return (byte) ((v >> 8) & 0xFF);
    }

    public static byte getHighWordLowByte(int v)
    {
        return (byte) ((v >> 16) & 0xFF);
    }

    public static byte getHighWordHighByte(int v)
    {
        return (byte) ((v >> 24) & 0xFF);
    }

    public static int getIntFromByteArrayLittleEndian(byte[] data, int startIndex)
    {
        int result = 0;

        // With fewer than four bytes from startIndex to the end, the method returns 0.
        if (data.length >= (startIndex + 4))
        {
            // Builds from the most significant byte down; each & 0xFF stops sign extension, so a
            // byte of -1 adds 255. Bytes 78 56 34 12 give 0x12345678.
            result += data[startIndex + 3] & 0xFF; result <<=8;
            result += data[startIndex + 2] & 0xFF; result <<=8;
            result += data[startIndex + 1] & 0xFF; result <<=8;
            result += data[startIndex + 0] & 0xFF;
        }

        return result;
    }

    public static short getShortFromByteArrayAsLittleEndian(byte[] data, int startIndex)
    {
        short result = 0;

        if (data.length >= (startIndex + 2))
        {
            // The compound assignments narrow back to short, so bytes 0x34, 0x12 give 0x1234 and
            // bytes FF FF give -1.
            result += data[startIndex + 1] & 0xFF; result <<= 8;
            result += data[startIndex + 0] & 0xFF;
        }

        return result;
    }

    public static byte getHighByte( short v )
    {
        // The arithmetic shift keeps the sign, e.g. -2 (0xFFFE) gives a high byte of 0xFF.
        return (byte)(v >> 8);
    }

    public static byte getLowByte( short v )
    {
        return (byte)v;
    }

    //make me BIG ENDIAN!!!
    public static byte[] getBigEndian( short v )
    {
        // High byte first, e.g. 0x1234 gives 12 34.
        final byte[] result = { getHighByte( v ), getLowByte( v ) };
        return result;
    }

    public static byte[] getLittleEndian( short v )
    {
        final byte[] result = { getLowByte( v ), getHighByte( v ) };
        return result;
    }

    public static byte[] getBigEndian( int v )
    {
        final byte[] result = { getHighWordHighByte( v ), getHighWordLowByte( v ), getLowWordHighByte( v ), getLowWordLowByte( v ) };
        return result;
    }

    public static byte[] getLittleEndianInt( int v )
    {
        final byte[] result = { getLowWordLowByte( v ), getLowWordHighByte( v ), getHighWordLowByte( v ), getHighWordHighByte( v ) };
        return result;
    }

    public static byte[] getLittleEndianShort( short v )
    {
        // The short is widened to int, and the two low bytes match getLittleEndian(short) for
        // negative values as well.
        final byte[] result = { getLowWordLowByte( v ), getLowWordHighByte( v ) };
        return result;
    }

    /******************************************************************************************************************
     * Called internally to see if we need numerics or unicode for the string
     *
     * @param s - String
     * @return True - unicode yes, False = all ascii, numerics can be used
     ******************************************************************************************************************/
    public static boolean isUnicode(String s )
    {
        // Any char above 127 makes the result true; an empty string gives false.
        for (int i = 0; i < s.length(); i++)
        {
            int ch = s.charAt(i);
            if ( ch < 0 || ch > 127 )
                return true;
        }

        return false;
    }

    public static byte[] convertAsUnicode( String s )
    {
        if ( s_ControllerCharset == null )
            return new byte[0];

        // Two bytes per UTF-16 code unit, low byte first and with no byte-order mark, e.g. "A"
        // gives 0x41 0x00.
        return s.getBytes( s_ControllerCharset );
    }

    //PUT DATA IN THE BUFFER AND THEN RETURN THE NEW INDEX TO USE
    public static int putInteger( byte[] data, int startIndex, int val )
    {
        // For example, writing 1 at index 10 fills data[10..13] with 01 00 00 00 and returns 14.
        final byte[] temp = getLittleEndianInt( val );
        data[ startIndex + 0 ] = temp[ 0 ];
        data[ startIndex + 1 ] = temp[ 1 ];
        data[ startIndex + 2 ] = temp[ 2 ];
        data[ startIndex + 3 ] = temp[ 3 ];

        return startIndex + 4;
    }

    public static int putShort( byte[] data, int startIndex, short val )
    {
        final byte[] temp = getLittleEndianShort( val );
        data[ startIndex + 0 ] = temp[ 0 ];
        data[ startIndex + 1 ] = temp[ 1 ];

        return startIndex + 2;
    }
}
