package com.miderel.apps.mpa.engine;

public class SampleLoadingState$Data extends BaseStateData {

   private static final long serialVersionUID = 1L;

   /**
    * Whole percentage from 0 to 100, since the loaded count never exceeds the slot count.
    */
   int loadingProgress;

   public ControlMode getControlMode() {
      return ControlMode.PADS;
   }

   public int getEngineStateCode() {
      return 8;
   }

   public int getLoadingProgress() {
      return loadingProgress;
   }
}
