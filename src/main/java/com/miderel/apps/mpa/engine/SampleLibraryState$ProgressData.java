package com.miderel.apps.mpa.engine;

/**
 * Holds only the waiting label, e.g. "Please wait..." before the first load.
 */
public final class SampleLibraryState$ProgressData extends SampleLibraryState$Data {

   private static final long serialVersionUID = 1L;

   private String progressLabel;

   public SampleLibraryState$ProgressData( String label ) {
      this.progressLabel = label;
   }

   public String getProgressLabel() {
      return progressLabel;
   }
}
