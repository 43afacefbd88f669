package com.ez.eclient.configuration.synchro.service.impl.vfile;

/**
 * A failed VersionableFile operation. The code and arguments name the failure and the files
 * concerned; the message says both.
 */
public class VersionableFileException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public VersionableFileException(int code, String msg, Object[] args) {
		this(code, msg, args, null);
	}

	public VersionableFileException(int code, String msg, Object[] args, Throwable cause) {
		super(msg, cause);
	}
}
