/*
 * Maps file content to a fixed location under a global folder. The content's thumbprint is hashed
 * with SHA-256, and the hex digest becomes a two-level directory path. It also derives where that
 * global folder sits for a backup or a local copy.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.common.Thumbprint;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class GlobalContainerFunctions {
	public static final String GLOBAL_FOLDER_NAME = ".global";

	/**
	 * Digests the thumbprint's hash bytes and then its size as an 8-byte big-endian long, so equal
	 * hashes with different sizes give different paths.
	 */
	private byte[] computeGlobalHash(Thumbprint thumbprint) {
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new PayloadProduceException(e);
		}

		messageDigest.update(thumbprint.getHash().getData());

		ByteBuffer bytes = ByteBuffer.allocate(8);
		bytes.putLong(thumbprint.getSize());
		messageDigest.update(bytes.array());

		return messageDigest.digest();
	}

	private Path computeGlobalPath(Path globalPath, byte[] hash) {
		// Guava's base16 gives 64 uppercase hex characters for the 32-byte digest. A digest
		// starting AB CD EF becomes globalPath/AB/CD/EF… with the last 60 characters as the file
		// name.
		String hashString = BaseEncoding.base16().encode(hash);
		return globalPath.resolve(hashString.substring(0, 2))
						 .resolve(hashString.substring(2, 4))
						 .resolve(hashString.substring(4));
	}

	public Path computeGlobalPath(Path globalPath, Thumbprint thumbprint) {
		return computeGlobalPath(globalPath, computeGlobalHash(thumbprint));
	}

	public Path computeGlobalPathRelativeToBackupPath(Path backupPath) {
		// For example, /b/acct/backup1 gives /b/acct/.global, so all backups in the same parent
		// folder share one global folder.
		return backupPath.resolveSibling(GLOBAL_FOLDER_NAME);
	}

	public Path computeGlobalPathFromLocalCopyPath(Path localCopyPath, UUID accountId) {
		// For example, localCopyPath/<accountId>/.global.
		return localCopyPath.resolve(accountId.toString()).resolve(GLOBAL_FOLDER_NAME);
	}
}
