/*
 * Shows how many slots are ready while samples load, as a whole percentage in loadingProgress. The
 * value is recomputed on entry and on each message 1140, counting the slots in the model's slot
 * list whose state is Slot.STATE_READY under the model's read lock. Message 1170 pops the state,
 * and onReturn posts that message when the slot store reports it is no longer loading.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;

import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.model.slots.Slot;

import java.util.Iterator;
import java.util.List;

public class SampleLoadingState extends BaseState {

   public static class Data extends BaseStateData {

      private static final long serialVersionUID = 1L;

      int loadingProgress;

      public ControlMode getControlMode() {
         return ControlMode.PADS;
      }

      public int getEngineStateCode() {
         return STATE_SAMPLE_LOADING;
      }

      public int getLoadingProgress() {
         return loadingProgress;
      }
   }

   private static final long serialVersionUID = 1L;

   private static final String TAG = SampleLoadingState.class.getSimpleName();

   public SampleLoadingState( final Engine engine ) {
      super( engine, new Data() );
   }

   /**
    * Integer arithmetic rounds down: 3 ready slots out of 8 give 3 * 100 / 8 = 37. The data update
    * is fired only after the read lock is released.
    */
   private void updateProgress() {
      final ModelStore modelStore = engine.getEngineModel();
      modelStore.lockRead();
      try {
         final List slots = modelStore.getModel().getSlotList();
         final int slotSize = slots.size();
         int loadedCount = 0;
         for( Iterator iter = slots.iterator(); iter.hasNext(); ) {
            Slot slot = (Slot) iter.next();
            if( slot.getState() == Slot.STATE_READY ) {
               loadedCount++;
            }
         }

         ((Data) data()).loadingProgress = loadedCount * 100 / slotSize;
      } finally {
         modelStore.unlockRead();
      }
      fireDataUpdate();
   }

   private void leave() {
      engine.popState();
   }

   public boolean handleMessage( Message message ) {
      boolean handled = true;
      if( !super.handleMessage( message ) ) {
         switch( message.what ) {
         case 1140:
            updateProgress();
            break;

         case 1170:
            leave();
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
      updateProgress();
   }

   @Override
   public void onReturn(EngineState previousState) {
      super.onReturn(previousState);
      // On return, if the slot store is not loading, 1170 is posted, and that message pops this
      // state.
      if( !engine.getSlotStore().isLoading() ) {
         engine.postEmptyMessage( 1170 );
      }
   }
}
