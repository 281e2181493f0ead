package solrafen.frameworks.remote;

import solrafen.frameworks.transfer.TransferConfig;

import java.util.Properties;

/**
 * Settings of a storage connection.
 */
public interface StorageConfig
{
	TransferConfig getTransferConfig();

	/**
	 * The effective settings, transfer settings included.
	 */
	Properties toProperties();
}
