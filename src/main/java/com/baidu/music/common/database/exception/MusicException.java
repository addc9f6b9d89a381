/*
 * Unchecked exception type that declares only its serialization version.
 */
package com.baidu.music.common.database.exception;

public class MusicException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
