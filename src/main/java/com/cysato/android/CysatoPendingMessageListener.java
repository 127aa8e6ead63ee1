/*
 * Callbacks reporting either the pending message count or that the lookup failed.
 */
package com.cysato.android;

/**
 * Answer of CysatoRemoteConnection.checkPendingMessages.
 */
public interface CysatoPendingMessageListener {
	public void pendingMessageCount(int count);

	public void pendingMessageLookupFailed();
}
