package com.ez.eclient.configuration.synchro.service.impl.vfile;

/**
 * A failed VersionableFile operation; the message names the file. The callers' code and
 * arguments are not kept, since nothing reads them.
 */
public class VersionableFileException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public VersionableFileException(int code, String msg, Object[] args) {
		this(code, msg, args, null);
	}

	public VersionableFileException(int code, String msg, Object[] args, Throwable cause) {
		// msg is used as given; args are never formatted into it.
		super(msg, cause);
	}
}
