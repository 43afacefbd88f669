package com.ez.eclient.configuration.synchro.service.impl.vfile;

/**
 * A failed VersionableFile operation: a numeric code, the message.
 */
public class VersionableFileException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int code;

	public VersionableFileException(int code, String msg, Object[] args) {
		this(code, msg, args, null);
	}

	public VersionableFileException(int code, String msg, Object[] args, Throwable cause) {
		super(msg, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
