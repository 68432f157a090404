package com.miderel.apps.mpa.engine;

/**
 * Carries no details; showError only logs the throwable.
 */
public final class SampleLibraryState$ErrorData extends SampleLibraryState$Data {

   private static final long serialVersionUID = 1L;
}
