package com.miderel.apps.mpa.model.audioscan;

/**
 * Thrown to interrupt the scan procedure.
 * 
 */
class ScanInterruptedException extends Exception {

	private static final long serialVersionUID = 1L;

}
