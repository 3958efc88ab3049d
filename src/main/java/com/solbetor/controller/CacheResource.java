/*
 * Entry pairs the stored digest and type with a zero-filled buffer of the requested size, which
 * callers fill in place through Buffer.
 */
package com.solbetor.controller;

/**
 * One entry of ResourceManager's cache: the resource's MD5, its type and its bytes.
 */
public class CacheResource
{
	private byte[]	m_pMD5;
	private int		m_eType;
	private byte[]	m_pBuffer;

	public CacheResource(byte[] pMD5)
	{
		// Gives an unknown type and a zero-length buffer.
		this(pMD5, ResourceManager.RESOURCE_TYPE_UNKNOWN, 0);
	}

	public CacheResource(byte[] pMD5, int eType, int iSize)
	{
		m_pMD5 = pMD5;
		m_eType = eType;
		m_pBuffer = new byte[iSize];
	}

	public byte[] Buffer()
	{
		return m_pBuffer;
	}

	public byte[] MD5()
	{
		return m_pMD5;
	}
}
