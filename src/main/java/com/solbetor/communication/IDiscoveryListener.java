/*
 * Receives SystemLocator's status text and its single- or multi-system result.
 */
package com.solbetor.communication;

public interface IDiscoveryListener
{
	void OnFoundMultiSystem();

	boolean OnFoundSingleSystem();

	void SetStatus(String szMsg);
}
