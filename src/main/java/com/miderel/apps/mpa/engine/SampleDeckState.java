/*
 * Keeps a list of slots and a matching assignment text for each, reads both from the engine model
 * under its read lock, and tracks one selected slot. Engine messages act on the selected slot:
 * select, edit, assign, duplicate, put on the keyboard, play or remove it. Removal takes two
 * steps. The first removal message only sets the removing flag, and a second one removes the slot
 * through the slot store. Back or a new selection clears the flag. Slot updates and assignment
 * changes reload the whole list, and leaving the state passivates the selected sample and
 * schedules a model save.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;
import android.util.Log;

import com.miderel.apps.mpa.model.AudioSystemException;
import com.miderel.apps.mpa.model.slots.Slot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Engine state that lists slots. Every handler casts data() to the Data created in
 * the constructor, so that data object must not be replaced.
 */
public class SampleDeckState extends BaseState {

   /**
    * slots and assignmentInfo are parallel lists: loadSlots adds one assignment string per slot in
    * the same order, so index i of one describes index i of the other.
    */
   public static class Data extends BaseStateData {

      private static final long serialVersionUID = 1L;

      List slots = new ArrayList();

      List assignmentInfo = new ArrayList();

      /**
       * Selected slot; loadSlots sets it to null when the reloaded list no longer contains it.
       */
      Slot activeSlot = null;

      /**
       * True after a first removal request on the selected slot, so that the next removal message
       * deletes it; selectSlot, cancelRemoval and a completed removal reset it.
       */
      boolean removing = false;

      /**
       * Each list gets a new ArrayList holder, so loadSlots clearing and refilling one object's
       * lists leaves the other's alone; the Slot references inside are the same objects in both.
       */
      protected EngineStateData clone() {
         final Data data = (Data) super.clone();
         data.slots = new ArrayList( slots );
         data.assignmentInfo = new ArrayList( assignmentInfo );
         return data;
      }

      public Slot getActiveSlot() {
         return activeSlot;
      }

      public List getAssignmentInfo() {
         return assignmentInfo;
      }

      public ControlMode getControlMode() {
         return ControlMode.SETTINGS;
      }

      public int getEngineStateCode() {
         return STATE_SAMPLE_DECK;
      }

      public List getSlots() {
         return slots;
      }

      public boolean isRemoving() {
         return removing;
      }
   }

   private static final long serialVersionUID = 1L;

   private static final String TAG = SampleDeckState.class.getSimpleName();

   public SampleDeckState( final Engine engine ) {
      super( engine, new Data() );
      // Fills the lists before any message is handled so the first view has data; unlike
      // reloadSlots, no data update is fired here.
      loadSlots();
   }

   /**
    * Duplicates the selected slot; sends message 2220 when no copy comes back. With no selection
    * it does nothing.
    */
   private void duplicateSlot() {
      if( ((Data) data()).activeSlot != null )
         if( engine.getSlotStore().duplicateSlot( ((Data) data()).activeSlot ) == null )
            engine.sendReply( EngineMessages.obtain( 2220, 0 ) );
   }

   /**
    * Passivates the old selection's sample before switching, and drops any pending removal so the
    * newly selected slot is not removed by the next removal message.
    */
   private void selectSlot( Slot slot ) {
      deactivateSample();
      ((Data) data()).activeSlot = slot;
      ((Data) data()).removing = false;
      fireDataUpdate();
   }

   /**
    * Does nothing with no selection; otherwise the edit state is pushed with the selected slot.
    */
   private void editSlot() {
      if( ((Data) data()).activeSlot != null )
         engine.pushStateWithExit( new SlotEditState( engine, ((Data) data()).activeSlot ), true, true );
   }

   private void onSlotUpdated( Slot slot ) {
      // Reloads all slots rather than only the updated one
      reloadSlots();
   }

   private void onAssignmentChanged() {
      reloadSlots();
   }

   private void assignSlot() {
      if( ((Data) data()).activeSlot != null )
         engine.pushStateWithExit( new SlotAssignState( engine, ((Data) data()).activeSlot ), true, true );
   }

   /**
    * Back (message 1060) first cancels a pending removal; only when none is pending does it fall
    * through to the base back handling.
    */
   private void cancelRemoval() {
      if( ((Data) data()).removing ) {
         ((Data) data()).removing = false;
         fireDataUpdate();
      } else {
         super.onBackDown();
      }
   }

   /**
    * With a slot selected, the first call sets removing and updates the view, and the second
    * removes that slot through the slot store and clears the flag. Example: messages 1230 then
    * 1230 remove the selected slot, while 1230 then 1060 only cancels.
    */
   private void toggleRemoving() {
      if( ((Data) data()).removing && ((Data) data()).activeSlot != null ) {
         engine.getSlotStore().removeSlot( ((Data) data()).activeSlot );
         ((Data) data()).removing = false;
      } else if( ((Data) data()).activeSlot != null ) {
         ((Data) data()).removing = true;
         fireDataUpdate();
      }
   }

   private void assignToKeyboard() {
      if( ((Data) data()).activeSlot != null )
         engine.getSlotStore().setKeyboardSlot( ((Data) data()).activeSlot );
   }

   /**
    * Acts only when a slot is selected and its sample is active, so callers can use it with
    * nothing selected or with a passive sample.
    */
   private void deactivateSample() {
      if( ((Data) data()).activeSlot != null && ((Data) data()).activeSlot.isSampleActivated() ) {
         ((Data) data()).activeSlot.passivateSample();
      }
   }

   /**
    * Activates the sample first if it is not active; activation errors are only logged, and
    * playSample is still called afterwards.
    */
   private void playSample() {
      if( ((Data) data()).activeSlot != null ) {
         activateSample();
         ((Data) data()).activeSlot.playSample();
      }
   }

   private void activateSample() {
      if( ((Data) data()).activeSlot != null && !((Data) data()).activeSlot.isSampleActivated() ) {
         try {
            ((Data) data()).activeSlot.activateSample();
         } catch( IOException e ) {
            Log.e( TAG, "Error ", e );
         } catch( AudioSystemException e ) {
            Log.e( TAG, "Error ", e );
         }
      }
   }

   private void refreshSlots() {
      reloadSlots();
   }

   private void reloadSlots() {
      loadSlots();
      fireDataUpdate();
   }

   /**
    * Clears and refills both lists while holding the model read lock, which is released in finally
    * even if reading throws. The keyboard slot gets a fixed text instead of the program set's
    * assignment info.
    */
   private void loadSlots() {
      ((Data) data()).slots.clear();
      ((Data) data()).assignmentInfo.clear();

      // load new ones
      engine.getEngineModel().lockRead();
      try {
         ((Data) data()).slots.addAll( engine.getEngineModel().getModel().getSlotList() );
         final Iterator it = ((Data) data()).slots.iterator();
         while( it.hasNext() ) {
            final Slot slot = (Slot) it.next();
            if( engine.getEngineModel().getModel().getKeyboardSlotId() == slot.getId() )
               ((Data) data()).assignmentInfo.add( "Assigned to keyboard" );
            else {
               final String assignmentInfo = engine.getEngineModel().getModel().getProgramSet()
                  .getAssignmentInfo( slot );
               ((Data) data()).assignmentInfo.add( assignmentInfo );
            }
         }
      } finally {
         engine.getEngineModel().unlockRead();
      }

      // Runs after the lock is released; a selection missing from the new list, such as a
      // just-removed slot, is passivated and cleared, and with no selection deactivateSample does
      // nothing.
      if( !((Data) data()).slots.contains( ((Data) data()).activeSlot ) ) {
         deactivateSample();
         ((Data) data()).activeSlot = null;
      }
   }

   /**
    * The base state sees each message first; only codes it does not handle are matched here, and
    * unknown codes make this return false.
    */
   public boolean handleMessage( Message message ) {
      boolean handled = true;
      if( !super.handleMessage( message ) ) {
         switch( message.what ) {
         case 1140:
            onSlotUpdated( (Slot)message.obj );
            break;

         case 1190:
            refreshSlots();
            break;

         case 1270:
            onAssignmentChanged();
            break;

         case 1200:
            selectSlot( (Slot)message.obj );
            break;

         case 1260:
            assignSlot();
            break;

         case 1560:
            editSlot();
            break;

         case 1630:
            duplicateSlot();
            break;

         case 1220:
            assignToKeyboard();
            break;

         case 1230:
            toggleRemoving();
            break;

         case 1060:
            cancelRemoval();
            break;

         case 1210:
            playSample();
            break;

         default:
            handled = false;
         }
      }
      return handled;
   }

   @Override
   protected boolean isBackOverridden() {
      return true;
   }

   @Override
   public void onLeave() {
      deactivateSample();
      engine.getEngineModel().scheduleSave();
   }
}
