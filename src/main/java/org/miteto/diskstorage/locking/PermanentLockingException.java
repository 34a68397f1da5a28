package org.miteto.diskstorage.locking;

import org.miteto.diskstorage.BackendException;

/**
 * A lock that can't be had, or whose expected value doesn't match, within its transaction.
 */
public class PermanentLockingException extends BackendException {

    public PermanentLockingException(String message) {
        super(message);
    }

    public PermanentLockingException(String message, Throwable cause) {
        super(message, cause);
    }
}
