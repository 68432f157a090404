package com.miderel.apps.mpa.engine;

import com.miderel.apps.mpa.model.audioscan.AudioFiles;

import java.util.Date;

/**
 * Fields are package-private so SampleListState writes them directly.
 */
public final class SampleListState$Data extends BaseStateData {

   private static final long serialVersionUID = 1L;

   private Date lastScanDate = null;

   AudioFiles audioFiles = new AudioFiles();

   boolean scanning = false;

   String currentDirectory = null;

   int totalToScan = 0;

   int totalScanned = 0;

   Throwable error = null;

   boolean autoplay = true;

   AudioFiles selectedAudioFiles = new AudioFiles();

   boolean searching = false;

   private String searchQuery = "";

   final void clearSearchQuery() {
      searchQuery = "";
   }

   /**
    * Accepts only letters and digits, upper-cased, up to 6 characters. Example: typing a, b, 1
    * gives "AB1", and a seventh character is refused. false means no update is needed.
    */
   final boolean appendSearchChar( char code ) {
      boolean handled = false;

      if( searchQuery.length() < 6 && Character.isLetterOrDigit( code ) ) {
         searchQuery += Character.toUpperCase( code );
         handled = true;
      }

      return handled;
   }

   /**
    * Returns false when the query is already empty.
    */
   final boolean deleteSearchChar() {
      boolean handled = false;

      if( searchQuery.length() > 0 ) {
         searchQuery = searchQuery.substring( 0, searchQuery.length() - 1 );
         handled = true;
      }

      return handled;
   }

   /**
    * Copies no fields itself, unlike SampleDeckState$Data.clone, which copies its lists.
    */
   public SampleListState$Data clone() {
      return (SampleListState$Data) super.clone();
   }

   public final AudioFiles getAudioFiles() {
      return audioFiles;
   }

   public ControlMode getControlMode() {
      return ControlMode.SETTINGS;
   }

   public String getCurrentDirectory() {
      return currentDirectory;
   }

   public int getEngineStateCode() {
      return 3;
   }

   public final Throwable getError() {
      return error;
   }

   public final Date getLastScanDate() {
      return lastScanDate;
   }

   public String getSearchQuery() {
      return searchQuery;
   }

   public AudioFiles getSelectedAudioFiles() {
      return selectedAudioFiles;
   }

   public int getTotalScanned() {
      return totalScanned;
   }

   public int getTotalToScan() {
      return totalToScan;
   }

   public boolean isAutoplay() {
      return autoplay;
   }

   public final boolean isScanning() {
      return scanning;
   }

   public final boolean isSearching() {
      return searching;
   }
}
