/*
 * Lists audio files found by a background scan and lets the user select them, playing each newly
 * selected file when autoplay is on. The list can be filtered with a short search query, and the
 * selection can be added to the sample deck. The constructor reads the stored files and the
 * autoplay flag from the engine model under its read lock, and saveToModel writes them back under
 * the write lock when the state is left. Scanning runs a FileScanner on its own thread with this
 * state as its listener. Progress, finish and fatal errors are posted to the engine as runnables,
 * and cancelling only sets a flag exposed through isScanCanceled. Returning to the state with no
 * stored files starts a scan.
 */
package com.miderel.apps.mpa.engine;

import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.model.audioscan.AudioFile;
import com.miderel.apps.mpa.model.audioscan.AudioFileException;
import com.miderel.apps.mpa.model.audioscan.AudioFiles;
import com.miderel.apps.mpa.model.audioscan.FileScanner;
import com.miderel.apps.mpa.model.audioscan.ScanListener;

import java.io.FileNotFoundException;
import java.util.Date;

public class SampleListState extends BaseState implements ScanListener {

   public static final class Data extends BaseStateData {

      private static final long serialVersionUID = 1L;

      private Date lastScanDate = null;

      AudioFiles audioFiles = new AudioFiles();

      /**
       * toggleScan reads it to choose between starting and cancelling a scan.
       */
      boolean scanning = false;

      String currentDirectory = null;

      int totalToScan = 0;

      int totalScanned = 0;

      Throwable error = null;

      boolean autoplay = true;

      /**
       * Files chosen for the deck; toggleSelection adds or removes one file at a time, and
       * startScan replaces it with an empty AudioFiles.
       */
      AudioFiles selectedAudioFiles = new AudioFiles();

      boolean searching = false;

      /**
       * Holds at most six upper-case letters or digits, built by appendSearchChar and trimmed by
       * deleteSearchChar; leaving search mode resets it to empty.
       */
      private String searchQuery = "";

      final void clearSearchQuery() {
         searchQuery = "";
      }

      /**
       * Returns whether the query changed so the caller fires an update only then. Example: query
       * AB plus 'c' becomes ABC, while a seventh character or a symbol such as '-' is refused.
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
       * Returns false on an empty query, so a delete key then sends no update.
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
       * Copies no fields itself, unlike SampleDeckState.Data.clone, which copies its lists.
       */
      public Data clone() {
         return (Data) super.clone();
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
         return STATE_SAMPLE_LIST;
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

   /**
    * Class version for serialization.
    */
   private static final long serialVersionUID = 1L;

   static final String TAG = SampleListState.class.getSimpleName();

   /**
    * Thread running the current FileScanner; toggleScan treats a non-null thread while scanning is
    * false as a scan still in progress.
    */
   Thread seekerThread = null;

   FileScanner seeker = null;

   /**
    * Written by cancelScan and startScan and read through isScanCanceled, the callback the
    * FileScanner receives as its listener.
    */
   private volatile boolean scanCanceled = false;

   /**
    * Initialize this state.
    * 
    * @param engine
    *           The audio engine that holds this state.
    */
   public SampleListState( final Engine engine ) {
      // Reads the copy() of the model's found files and the autoplay flag under the read lock,
      // which is released in finally.
      super( engine, new Data() );

      final ModelStore modelStore = engine.getEngineModel();
      modelStore.lockRead();
      try {
         ((Data) data()).audioFiles = modelStore.getModel().getFoundAudioFiles().copy();
         ((Data) data()).autoplay = modelStore.getModel().isAudioFileAutoplay();
      } finally {
         modelStore.unlockRead();
      }
   }

   /**
    * Entering search sends reply 2190; leaving it clears the query and sends 2200, the same code
    * that ENTER sends from onSearchKey.
    */
   private void toggleSearch() {
      if( !((Data) data()).searching ) {
         ((Data) data()).searching = true;
         fireDataUpdate();
         engine.sendReply( Message.obtain( null, 2190 ) );
      } else {
         ((Data) data()).searching = false;
         ((Data) data()).clearSearchQuery();
         fireDataUpdate();
         engine.sendReply( Message.obtain( null, 2200 ) );
      }
   }

   /**
    * Keys are ignored unless searching. DEL removes the last character, and ENTER sends 2200 while
    * searching stays true. Any other key is offered to appendSearchChar using the char taken from
    * message arg2.
    */
   private void onSearchKey( int keyCode, char code ) {
      if( ((Data) data()).searching ) {
         switch( keyCode ) {
         case KeyEvent.KEYCODE_DEL:
            if( ((Data) data()).deleteSearchChar() ) {
               fireDataUpdate();
            }
            break;
         case KeyEvent.KEYCODE_ENTER:
            engine.sendReply( EngineMessages.obtain( 2200, 0 ) );
            break;
         default:
            if( ((Data) data()).appendSearchChar( code ) ) {
               fireDataUpdate();
            }
            break;
         }
      }
   }

   /**
    * Selecting a file plays it if autoplay is on, and deselecting stops the player. The update is
    * fired before playback, so the view shows the new selection even if play fails.
    */
   private void toggleSelection( AudioFile file ) {
      boolean addToSelection;
      if( ((Data) data()).selectedAudioFiles.contains( file ) ) {
         ((Data) data()).selectedAudioFiles.remove( file );
         addToSelection = false;
      } else {
         ((Data) data()).selectedAudioFiles.add( file );
         addToSelection = true;
      }

      fireDataUpdate();

      if( addToSelection ) {
         autoplayFile( file );
      } else {
         engine.getAudioPlayer().stop();
      }
   }

   /**
    * Called from startScan and from onFatalError; in both cases the report goes through
    * engine.postRunnable rather than changing data here.
    */
   private void onScanError( Throwable error ) {
      engine.postRunnable( new ErrorReportRunnable( this, error ) );
   }

   /**
    * Playback stops first. With an empty selection nothing else happens. If addAudioFiles fails, the
    * selection is kept and 2220 is sent; on success it is cleared before the deck state is pushed.
    */
   private void addSelectionToDeck() {
      engine.getAudioPlayer().stop();
      final AudioFiles selected = ((Data) data()).selectedAudioFiles;
      if( !selected.isEmpty() ) {
         if( !engine.getSlotStore().addAudioFiles( selected ) ) {
            engine.sendReply( EngineMessages.obtain( 2220, 0 ) );
         } else {
            selected.clear();
            fireDataUpdate();
            engine.pushState( new SampleDeckState( engine ), true );
         }
      }
   }

   /**
    * Play errors are logged and posted as message 2090 carrying the exception, so the caller never
    * sees them thrown.
    */
   private void autoplayFile( final AudioFile file ) {
      if( ((Data) data()).autoplay ) {
         try {
            engine.getAudioPlayer().play( file );
         } catch( AudioFileException e ) {
            Log.w( TAG, "Audio file error", e );
            final Message message = EngineMessages.obtain( 2090, 0, e );
            engine.postMessage( message );
         }
      }
   }

   /**
    * Turning autoplay off stops current playback; turning it on starts nothing.
    */
   private void toggleAutoplay() {
      ((Data) data()).autoplay = !((Data) data()).autoplay;
      fireDataUpdate();
      if( !((Data) data()).autoplay ) {
         engine.getAudioPlayer().stop();
      }
   }

   private void stopPlayback() {
      engine.getAudioPlayer().stop();
   }

   /**
    * Three cases: not scanning with no thread starts a scan; not scanning with a thread still set
    * only marks scanning true and logs; scanning requests a cancel.
    */
   private void toggleScan() {
      if( !((Data) data()).scanning ) {
         if( seekerThread != null ) {
            ((Data) data()).scanning = true;
            Log.w( TAG, "data().scanning was false but seekerThread was not null" );
         } else {
            startScan();
         }
      } else {
         cancelScan();
      }
   }

   /**
    * Stops playback and clears the cancel flag before the thread starts, so a cancel left over
    * from an earlier scan is not reported to the new one. The found and selected files are
    * replaced with empty AudioFiles only after the thread has started.
    */
   private synchronized void startScan() {
      engine.getAudioPlayer().stop();
      scanCanceled = false;
      try {
         // keeps the FileNotFoundException handler reachable
         if( false ) {
            throw (FileNotFoundException) null;
         }
         seeker = new FileScanner( engine, getScanPaths(), this );
         seekerThread = new Thread( seeker, "AudioFileSeeker" );
         seekerThread.start();
         ((Data) data()).scanning = true;
         ((Data) data()).audioFiles = new AudioFiles();
         ((Data) data()).selectedAudioFiles = new AudioFiles();
         fireDataUpdate();
      } catch( FileNotFoundException e ) {
         onScanError( e );
      }
   }

   /**
    * Four roots: the samples folder under the engine root directory and three folders under
    * external storage.
    */
   private synchronized String[] getScanPaths() {
      return new String[] { Engine.getRootDirectory() + "/samples",
         Environment.getExternalStorageDirectory().getAbsolutePath() + "/MPA-BETA/samples",
         Environment.getExternalStorageDirectory().getAbsolutePath() + "/music",
         Environment.getExternalStorageDirectory().getAbsolutePath() + "/download" };
   }

   /**
    * Only sets the flag; seekerThread and the scanning field are left as they are.
    */
   private synchronized void cancelScan() {
      scanCanceled = true;
   }

   /**
    * Writes the copied file list and the autoplay flag under the write lock, released in finally,
    * then calls scheduleSave outside the lock.
    */
   final void saveToModel() {
      final ModelStore modelStore = engine.getEngineModel();
      modelStore.lockWrite();
      try {
         modelStore.getModel().setFoundAudioFiles( ((Data) data()).audioFiles.copy() );
         modelStore.getModel().setAudioFileAutoplay( ((Data) data()).autoplay );
      } finally {
         modelStore.unlockWrite();
      }
      modelStore.scheduleSave();
   }

   /**
    * Message 1490 carries the key code in arg1 and the typed character in arg2; 1110 carries the
    * AudioFile in obj.
    */
   public boolean handleMessage( Message message ) {
      boolean handled = true;
      if( !super.handleMessage( message ) ) {
         switch( message.what ) {
         case 1090:
            toggleScan();
            break;

         case 1110:
            toggleSelection( (AudioFile) message.obj );
            break;

         case 1130:
            toggleAutoplay();
            break;

         case 1120:
            stopPlayback();
            break;

         case 1150:
            addSelectionToDeck();
            break;

         case 1085:
            toggleSearch();
            break;

         case 1490:
            this.onSearchKey( message.arg1, (char) message.arg2 );
            break;

         default:
            handled = false;
         }
      }

      return handled;
   }

   /**
    * @see ScanListener#isScanCanceled()
    */
   public synchronized boolean isScanCanceled() {
      return this.scanCanceled;
   }

   /**
    * @see ScanListener#onDirectoryError(String, Throwable)
    */
   public synchronized void onDirectoryError( String dir, Throwable error ) {
      // ignore these for now
   }

   /**
    * @see ScanListener#onFatalError(Throwable)
    */
   public synchronized void onFatalError( Throwable error ) {
      // report the error to the engine thread using a runnable so
      // that we can imediately release the lock on this
      onScanError( error );
   }

   /**
    * @see ScanListener#onFileError(String, Throwable)
    */
   public synchronized void onFileError( String file, Throwable error ) {
      // ignore these for now
   }

   /**
    * @see BaseState#onLeave()
    */
   public void onLeave() {
      // cancel a scan if one is running
      cancelScan();

      // stop playback
      engine.getAudioPlayer().stop();

      // save changes to model
      saveToModel();

      super.onLeave();
   }

   /**
    * @see ScanListener#onProgress(String, int, int)
    */
   public void onProgress( String dir, int numToScan, int numScanned ) {
      // Not synchronized, unlike the other listener callbacks; it only posts a runnable carrying
      // the directory and both counts.
      engine.postRunnable( new ScanProgressRunnable( this, numToScan, numScanned, dir ) );
   }

   /**
    * @see BaseState#onReturn(EngineState)
    */
   public void onReturn( EngineState previousState ) {
      // Checks the model's stored files, not this state's audioFiles, reading them under the read
      // lock; an empty list starts a scan through toggleScan.
      super.onReturn( previousState );

      // if we have no audio files here, scan for new ones
      engine.getEngineModel().lockRead();
      final boolean hasNoAudio;
      try {
         hasNoAudio = engine.getEngineModel().getModel().getFoundAudioFiles().isEmpty();
      } finally {
         engine.getEngineModel().unlockRead();
      }

      if( hasNoAudio ) {
         toggleScan();
      }
   }

   /**
    * @see ScanListener#onScanFinished()
    */
   public synchronized void onScanFinished() {
      // Posts SeekerFinishRunnable so the finish is handled through the engine's runnable queue
      // rather than inside this synchronized callback.
      engine.postRunnable( new SeekerFinishRunnable( this ) );
   }
}
