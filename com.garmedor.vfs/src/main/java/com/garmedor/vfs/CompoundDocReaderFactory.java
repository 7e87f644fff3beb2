package com.garmedor.vfs;

import com.garmedor.DocReaderFactory;
import com.garmedor.interfaces.ICompoundDocReader;

/**
 * Registered as com.garmedor.vfs.compoundDocReaderFactory: makes readers of PDF documents.
 */
public class CompoundDocReaderFactory extends DocReaderFactory {

    @Override
    public ICompoundDocReader createReader() {
        return new CompoundDocReader();
    }
}
