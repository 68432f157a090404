package com.miderel.apps.mpa.engine;

import com.miderel.apps.mpa.model.slots.Slot;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the slot list, a parallel list of assignment texts, the selected slot and the removal
 * flag.
 */
public class SampleDeckState$Data extends BaseStateData {

   private static final long serialVersionUID = 1L;

   List slots = new ArrayList();

   List assignmentInfo = new ArrayList();

   Slot activeSlot = null;

   boolean removing = false;

   /**
    * Both lists are copied so the clone and the original do not share them. activeSlot is not
    * copied by this method.
    */
   protected EngineStateData clone() {
      final SampleDeckState$Data data = (SampleDeckState$Data) super.clone();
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
      return 4;
   }

   public List getSlots() {
      return slots;
   }

   public boolean isRemoving() {
      return removing;
   }
}
