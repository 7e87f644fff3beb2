package com.norvabex.io;

/**
 * Told when a watched file or folder changes in storage.
 */
public interface IStorageListener {

    void storageChanged(StorageEvent event);
}
