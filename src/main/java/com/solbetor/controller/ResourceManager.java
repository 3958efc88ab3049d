/*
 * Keeps binary resources as files in the app's private files directory, each named by the 32
 * lowercase hex digits of its 16-byte MD5 plus ".res". Init creates the shared instance that
 * Instance returns, which is null until Init runs. Read rebuilds the in-memory list of MD5s from
 * the directory, and LoadConfig reports that list in a message. SaveResource writes a header of
 * type and length as 4-byte little-endian ints before the data, and LoadResource reads the same
 * layout back. SaveResourceRaw writes only the data bytes, without that header.
 */
package com.solbetor.controller;

import android.content.Context;

import com.solbetor.communication.HLMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResourceManager
{
	public static final int MAX_RESOURCES       = 256;
	public static final int RESOURCE_TYPE_JPG   = 1;
	public static final int RESOURCE_TYPE_PNG   = 2;
	public static final int RESOURCE_TYPE_WAV   = 3;
	public static final int RESOURCE_TYPE_UNKNOWN = 0;

	/**************************************************************************************************************************************************************
	 * Field Variables
	 **************************************************************************************************************************************************************/
	protected static ResourceManager g_pResourceManager = null;
	protected        Context         m_pCTX              = null;
	protected        List<CacheResource>    m_pResources    = null;

	/**************************************************************************************************************************************************************
	 * Public constructor / Static Methods
	 **************************************************************************************************************************************************************/
	public ResourceManager(Context pCTX)
	{
		m_pCTX       = pCTX;
		m_pResources = new ArrayList<CacheResource>();
	}

	public static void Init(Context pCTX)
	{
		g_pResourceManager = new ResourceManager(pCTX);
	}

	public static ResourceManager Instance()
	{
		return g_pResourceManager;
	}

	/**************************************************************************************************************************************************************
	 * Public Methods
	 **************************************************************************************************************************************************************/
	public void Read()
	{
		// The list is replaced rather than appended to, so entries from an earlier call are
		// dropped.
		m_pResources = new ArrayList<CacheResource>();
		File    dir    = m_pCTX.getFilesDir();
		File [] Files  = dir.listFiles();

		for (File inFile : Files)
		{
			if (!inFile.isDirectory())
			{
				String sName = inFile.getName();
				// 36 characters means 32 hex digits plus ".res", so only names shaped like GetPath
				// output are counted.
				if (sName.length() == 36 && sName.substring(32, 36).equals(".res"))
				{
					// Once 256 entries are listed, each further matching file is deleted. Which
					// files survive follows the order listFiles returns.
					if (m_pResources.size() < MAX_RESOURCES)
					{
						byte [] pMD5 = new byte[16];
						// Each pair of hex characters becomes one byte, for example "ff" gives
						// 255, which the byte cast stores as -1.
						for (int iPos = 0; iPos < 16; iPos++)
							pMD5[iPos] = (byte)Integer.parseInt(sName.substring(2 * iPos, 2 * iPos + 2), 16);

						CacheResource pRes = new CacheResource(pMD5);
						m_pResources.add(pRes);
					}
					else
						m_pCTX.deleteFile(sName);
				}
			}
		}
	}

	public void SaveResource(byte []pMD5, int eType, byte []pArray, int iOffset, int iLen)
	{
		String szPath = GetPath(pMD5);
		FileOutputStream outputStream = null;
		try
		{
			outputStream = m_pCTX.openFileOutput(szPath, Context.MODE_PRIVATE);
			// File layout is 4 bytes of type, 4 bytes of length, then iLen bytes of data. Any
			// exception is swallowed, which can leave a partial file behind.
			WriteInt(outputStream,eType);
			WriteInt(outputStream,iLen);
			outputStream.write(pArray,iOffset,iLen);
			outputStream.close();
		}
		catch (Exception e)
		{
			if (outputStream != null)
				try { outputStream.close(); } catch (IOException eClose) { }
		}
	}

	public void SaveResourceRaw(byte []pMD5, byte []pArray, int iOffset, int iLen)
	{
		String szPath = GetPath(pMD5);
		FileOutputStream outputStream = null;
		try
		{
			outputStream = m_pCTX.openFileOutput(szPath, Context.MODE_PRIVATE);
			outputStream.write(pArray,iOffset,iLen);
			outputStream.close();
		}
		catch (Exception e)
		{
			if (outputStream != null)
				try { outputStream.close(); } catch (IOException eClose) { }
		}
	}

	public CacheResource LoadResource(byte[] pMD5)
	{
		String szPath = GetPath(pMD5);
		FileInputStream inputStream = null;
		try
		{
			inputStream = m_pCTX.openFileInput(szPath);
			if (inputStream == null)
				return null;
			int eType = ReadInt(inputStream);
			int iSize = ReadInt(inputStream);
			// A length outside 1..1000000 marks the file as bad, so it is deleted and null is
			// returned. An empty file reads -1 for both ints and ends up here.
			if (iSize > 0 && iSize <= 1000000)
			{
				CacheResource pRes = new CacheResource(pMD5,eType,iSize);
				// A single read is used. If it returns fewer than iSize bytes, null is returned
				// and the file is kept.
				int iRead = inputStream.read(pRes.Buffer(), 0, iSize);
				inputStream.close();
				if (iRead == iSize)
					return pRes;
			}
			else
			{
				inputStream.close();
				m_pCTX.deleteFile(szPath);
			}
		}
		catch (IOException e)
		{
			if (inputStream != null)
				try { inputStream.close(); } catch (IOException eClose) { }
		}
		return null;
	}

	boolean WriteInt(FileOutputStream pStream, int iVal)
	{
		// Least significant byte first: 0x01020304 is written as 04 03 02 01.
		int iVal0 = iVal & 0x000000FF;
		try
		{
			int iVal1 = (iVal >> 8) & 0x000000FF;
			int iVal2 = (iVal >> 16) & 0x000000FF;
			int iVal3 = (iVal >> 24) & 0x000000FF;

			pStream.write(iVal0);
			pStream.write(iVal1);
			pStream.write(iVal2);
			pStream.write(iVal3);
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	int ReadInt(FileInputStream pStream)
	{
		try
		{
			// At end of stream read returns -1, which the mask turns into 0xFF, so a short file
			// gives bytes of 0xFF rather than an error.
			int iVal0 = pStream.read() & 0x000000FF;
			int iVal1 = pStream.read() & 0x000000FF;
			int iVal2 = pStream.read() & 0x000000FF;
			int iVal3 = pStream.read() & 0x000000FF;
			return (iVal3 << 24) | (iVal2 << 16) | (iVal1 << 8) | iVal0;
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public void LoadConfig(HLMessage pMSG)
	{
		// The count comes first, then each 16-byte MD5 in list order. The list reflects the last
		// Read, because the save methods do not add to it.
		pMSG.putInt(m_pResources.size());
		for(int i=0; i<m_pResources.size(); i++)
		{
			CacheResource pRes = m_pResources.get(i);
			pMSG.putByteArray(pRes.MD5());
		}
	}

	public String GetPath(byte []pMD5)
	{
		String szFileName = "";
		for (int i=0; i<16; i++)
		{
			// The mask maps the signed byte to 0..255, and padding keeps two digits, for example
			// 0x0A becomes "0a".
			int iOctet = pMD5[i] & 0x000000FF;
			String szOctet = Integer.toHexString(iOctet);
			while (szOctet.length() < 2)
				szOctet = "0" + szOctet;
			szFileName += szOctet;
		}
		szFileName += ".res";
		return szFileName;
	}

	public String GetAbsolutePath(byte []pMD5)
	{
		// This is the same name as GetPath, prefixed with the files directory for callers that
		// need a full path.
		String sBase = m_pCTX.getFilesDir().getAbsolutePath();
		return sBase + "/" + GetPath(pMD5);

	}

}
