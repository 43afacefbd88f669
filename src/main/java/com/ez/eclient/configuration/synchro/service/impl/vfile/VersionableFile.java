/*
 * Guards writes to a file with a backup copy: createOutputStream copies the current file to the
 * same path plus a tilde before truncating it, and the returned stream deletes that backup when
 * closed. A leftover backup therefore marks a write whose stream never closed, so
 * createOutputStream refuses to start while one exists unless told to ignore it, and recoverBackup
 * copies it back and deletes it. Errors become VersionableFileException carrying a numeric code, a
 * message and the file.
 */
package com.ez.eclient.configuration.synchro.service.impl.vfile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VersionableFile {
    public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Sample Vendor\n5737-B16\n© Copyright Sample Vendor Inc. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Sample Vendor Inc.\n\n";
    public static final int BUF_SIZE = 4096;
    public static final String BACKUP_SUFFIX = "~";
    private File file;
    private File backupFile;

    /**
     * Only an existing path that is not a regular file is rejected; a missing path is allowed so
     * it can be created later. The backup of app.properties is app.properties~.
     */
    public VersionableFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            if (!file.isFile()) {
                throw new VersionableFileException(
                        5, "Not a file: "
                                + file, new Object[] { file });
            }
        }
        this.file = file;
        this.backupFile = new File(filePath + BACKUP_SUFFIX);
    }

    /**
     * @return backup file
     */
    public File getBackupFile() {
        return this.backupFile;
    }

    public boolean create() {
        try {
            // Returns false when the file already exists instead of failing; any error becomes
            // code 8.
            return this.file.createNewFile();
        } catch (Exception ex) {
            throw new VersionableFileException(
                    8, "Can't create: "
                            + this.file, new Object[] { this.file });
        }
    }

    public boolean exists() {
        return this.file.exists();
    }

    /**
     * @return true if has backup
     */
    public boolean hasBackup() {
        // A directory with the backup's name does not count as a backup.
        if (this.backupFile.exists()) {
            if (this.backupFile.isFile()) {
                return true;
            }
        }
        return false;
    }

    public void recoverBackup() {
        // Copies before deleting, so a failed delete (code 3) leaves both files and the call can
        // be repeated.
        if (this.backupFile.exists()) {
            if (this.backupFile.isFile()) {
                copyFile(this.backupFile, this.file);
                if (!this.backupFile.delete()) {
                    throw new VersionableFileException(
                            3,
                            "Can't delete file: " + this.backupFile,
                            new Object[] { this.backupFile });
                }
            } else {
                throw new VersionableFileException(
                        5, "Not a file: "
                                + this.backupFile,
                        new Object[] { this.backupFile });
            }
        } else {
            throw new VersionableFileException(
                    4, "File not found: "
                            + this.backupFile, new Object[] { this.backupFile });
        }
    }

    /**
     * @return file output stream
     */
    public OutputStream createOutputStream() {
        return createOutputStream(false);
    }

    /**
     * @return file output stream
     */
    public OutputStream createOutputStream(boolean ignoreBackup) {
        // Without ignoreBackup, an existing backup blocks writing with code 2 so that unrecovered
        // contents are not overwritten.
        if (!ignoreBackup && hasBackup()) {
            throw new VersionableFileException(
                    2, "File exists: "
                            + this.backupFile,
                    new Object[] { this.backupFile });
        }
        boolean hasBackup = false;
        // Only an existing file is backed up; for a new file the stream gets hasBackup false, so
        // closing it deletes nothing.
        if (this.file.exists()) {
            backupFile(this.file, this.backupFile, null);
            hasBackup = true;
        }
        try {
            return new OuputStreamImpl(this, this.file, hasBackup);
        } catch (FileNotFoundException e) {
            throw new VersionableFileException(
                    4, "File not found: "
                            + this.file, new Object[] { this.file });
        }
    }

    /**
     * Called by the stream after its data is closed; a failed delete throws code 3 to whoever
     * closed it.
     */
    void onStreamClosed(boolean hasBackup) {
        if (hasBackup) {
            if (!this.backupFile.delete()) {
                throw new VersionableFileException(
                        3,
                        "Can't delete file: " + this.backupFile,
                        new Object[] { this.backupFile });
            }
        }
    }

    /**
     * Copies into a temporary file named like ~app.properties~ plus digits and .tmp in the
     * target's own directory, then renames it, so the backup name only appears once the copy is
     * complete; a failed rename throws code 9.
     */
    private static void backupFile(File file, File backupFile, String tmpSuffix) {
        File tmpFile;
        try {
            // The prefix is padded to the three characters createTempFile needs; a bare relative
            // name still gets its own directory, not the system one.
            tmpFile = File.createTempFile(BACKUP_SUFFIX + file.getName() + BACKUP_SUFFIX, tmpSuffix,
                    file.getAbsoluteFile().getParentFile());
        } catch (IOException e) {
            throw new VersionableFileException(
                    8,
                    "Can't create temporary file in directory",
                    new Object[] { file.getParentFile() }, e);
        }
        copyFile(file, tmpFile);
        if (!tmpFile.renameTo(backupFile)) {
            throw new VersionableFileException(
                    9,
                    "Can't rename file", new Object[] { tmpFile });
        }
    }

    /**
     * Both streams are closed in finally blocks, output first, whether or not the copy succeeds.
     */
    private static void copyFile(File ifile, File ofile) {
        FileInputStream is;
        try {
            is = new FileInputStream(ifile);
        } catch (FileNotFoundException e) {
            throw new VersionableFileException(
                    6,
                    "Can't read file: " + ifile, new Object[] { ifile });
        }
        try {
            FileOutputStream os;
            try {
                os = new FileOutputStream(ofile);
            } catch (FileNotFoundException e) {
                throw new VersionableFileException(
                        7,
                        "Can't write file: " + ofile, new Object[] { ofile });
            }
            try {
                copyStream(is, os, ifile, ofile);
            } finally {
                close(os, ofile);
            }
        } finally {
            close(is, ifile);
        }
    }

    private static void copyStream(FileInputStream input,
            FileOutputStream output, File ifile, File ofile) {
        // Copies 4096-byte chunks until read returns -1. A write failure becomes code 7 with its
        // cause and passes the outer IOException catch because it is unchecked; a read failure
        // becomes code 6.
        byte[] buffer = new byte[BUF_SIZE];
        int n = 0;
        try {
            while (-1 != (n = input.read(buffer))) {
                try {
                    output.write(buffer, 0, n);
                } catch (Exception ex) {
                    throw new VersionableFileException(
                            7,
                            "Can't write file: " + ofile, new Object[] { ofile },
                            ex);
                }
            }
        } catch (IOException e) {
            throw new VersionableFileException(
                    6,
                    "Can't read file: " + ifile, new Object[] { ifile });
        }
        try {
            output.flush();
        } catch (IOException e) {
            throw new VersionableFileException(
                    7,
                    "Can't write file: " + ofile, new Object[] { ofile });
        }
    }

    /**
     * Turns a close IOException into code 7, so callers deal with one unchecked exception type.
     */
    private static void close(Closeable c, File file) {
        try {
            c.close();
        } catch (IOException e) {
            throw new VersionableFileException(
                    7,
                    "Can't close file: " + file, new Object[] { file });
        }
    }
}
