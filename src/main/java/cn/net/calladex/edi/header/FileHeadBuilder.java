/*
 * Builds a file header: getHeaderKey feeds body-key derivation, and getHeader renders the header
 * bytes, optionally with a file UUID embedded.
 */
package cn.net.calladex.edi.header;

import cn.net.calladex.edi.exception.DrmException;

import java.security.InvalidKeyException;

public interface FileHeadBuilder {

	byte[] getHeaderKey();

	byte[] getHeader(byte[] key, byte algorithm) throws InvalidKeyException, DrmException;

	byte[] getHeader(byte[] fileUUID, byte[] key, byte algorithm) throws InvalidKeyException, DrmException;

}
