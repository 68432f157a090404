/*
 * Browses the sample library one group node at a time, swapping the state's data with changeData
 * between a progress, a node-list and an error object. loadNode asks the library for a node's
 * children asynchronously and waits up to 500 ms. A result within that time is shown at once;
 * otherwise a loading screen is shown and the future is kept in loadingFuture for a waiter thread.
 * Message 1680 reads the kept future and clears it. Entering starts at the library root, and
 * exiting cancels a pending load.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;
import android.util.Log;

import com.miderel.apps.mpa.model.samplelibrary.GroupNode;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SampleLibraryState extends BaseState {

   /**
    * Each kind of screen is a distinct Data subclass, so a view can tell progress, node list and
    * error apart by type.
    */
   public static abstract class Data extends BaseStateData {

      private static final long serialVersionUID = 1L;

      public ControlMode getControlMode() {
         return ControlMode.SETTINGS;
      }

      public int getEngineStateCode() {
         return STATE_SAMPLE_LIBRARY;
      }
   }

   public static final class ErrorData extends Data {

      private static final long serialVersionUID = 1L;
   }

   public static final class NodeData extends Data {

      private static final long serialVersionUID = 1L;

      private GroupNode node;

      private List children;

      public NodeData(GroupNode node, List children) {
         this.node = node;
         this.children = children;
      }

      public List getChildren() {
         return children;
      }

      public GroupNode getNode() {
         return node;
      }
   }

   public static final class ProgressData extends Data {

      private static final long serialVersionUID = 1L;

      private String progressLabel;

      public ProgressData( String label ) {
         this.progressLabel = label;
      }

      public String getProgressLabel() {
         return progressLabel;
      }
   }

   private static final long serialVersionUID = 1L;

   static final String TAG = SampleLibraryState.class.getSimpleName();

   /**
    * Set only while a load is still running after the 500 ms wait; showLoadResult resets it to
    * null and onExit cancels it.
    */
   Future loadingFuture;

   /**
    * Node whose children are being loaded; showNodes pairs it with the children list, so loadNode
    * sets it before the load starts.
    */
   private GroupNode currentNode;

   /**
    * Initialize this engine state.
    * 
    * @param engine
    *           The audio engine that holds this state.
    */
   public SampleLibraryState( final Engine engine ) {
      super( engine, new ProgressData( "Please wait..." ) );
   }

   /**
    * get() blocks until the future finishes; any Throwable, including a cancelled or failed load,
    * is shown as ErrorData, and loadingFuture is cleared in every case.
    */
   private void showLoadResult() {
      try {
         final List futureList = (List) loadingFuture.get();
         showNodes( futureList );
      } catch( Throwable e ) {
         showError( e );
      } finally {
         loadingFuture = null;
      }
   }

   /**
    * An exception from the library call or from get, such as an ExecutionException, goes to
    * showError; only a TimeoutException is caught inside and leads to the loading screen.
    */
   private void loadNode( GroupNode node ) {
      currentNode = node;
      final Future future;
      try {
         future = engine.getSampleLibrary().loadChildrenAsync( node );
         if( future.isDone() ) {
            showNodes( (List) future.get() );
            return;
         } else {
            // Wait up to 500ms and then put up the "Loading..." screen if
            // nothing happened in that time.
            boolean loading = true;
            try {
               final List children = (List) future.get( 500, TimeUnit.MILLISECONDS );
               loading = false;
               showNodes( children );
            } catch( TimeoutException e ) {
               // Ok, so time ran out, do the "Loading..." screen
            }

            if( loading ) {
               // The label is built from the node title; a title of Drums gives Loading 'Drums'...
               changeData( new ProgressData( "Loading '" + node.getTitle() + "'..." ) );
               fireDataUpdate();

               // Start the load wait thread
               loadingFuture = future;
               final Thread t = new SampleLoadWaitThread( this, getClass().getSimpleName() + " Waiter" );
               t.start();
            }
         }
      } catch( Throwable e ) {
         showError( e );
      }
   }

   private void showError( Throwable e ) {
      Log.e( TAG, "Sending error to the view", e );
      changeData( new ErrorData() );
      fireDataUpdate();
   }

   private void showNodes( List futureList ) {
      changeData( new NodeData( currentNode, futureList ) );
      fireDataUpdate();
   }

   @Override
   public boolean handleMessage( Message message ) {
      boolean handled = true;
      if( !super.handleMessage( message ) ) {
         switch( message.what ) {
         case 1680:
            showLoadResult();
            break;
         default:
            handled = false;
         }
      }
      return handled;
   }

   @Override
   public void onEnter() {
      super.onEnter();
      final GroupNode root = engine.getSampleLibrary().getRoot();
      loadNode( root );
   }

   @Override
   public void onExit() {
      if( loadingFuture != null ) {
         try {
            loadingFuture.cancel( true );
         } catch( Exception e ) {
            Log.e( TAG, "Failed to cancel the loading future due to " + e );
         }
      }

      super.onExit();
   }
}
