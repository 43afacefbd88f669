/*
 * Writes the new contents of a versioned file and tells the owning VersionableFile when writing
 * ends so it can delete the backup taken beforehand. Close and finalization both lead to
 * ensureClosed, which reports only once.
 */
package com.ez.eclient.configuration.synchro.service.impl.vfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class OuputStreamImpl extends FileOutputStream {
    VersionableFile vf;
    boolean closed;
    boolean hasBackup;

    public OuputStreamImpl(VersionableFile vf, File name, boolean hasBackup) throws FileNotFoundException {
        // Opened in truncate mode, so existing contents are replaced.
        super(name, false);
        this.vf = vf;
        this.hasBackup = hasBackup;
    }

    @Override
    public void close() throws IOException {
        super.close();
        ensureClosed();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        ensureClosed();
    }

    private void ensureClosed() {
        if (!closed) {
            try {
                vf.onStreamClosed(hasBackup);
            } finally {
                closed = true;
                vf = null;
            }
        }
    }
}
