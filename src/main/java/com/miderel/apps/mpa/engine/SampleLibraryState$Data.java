package com.miderel.apps.mpa.engine;

/**
 * Base of the three library views. All of them share state code 18 and the settings control mode.
 */
public abstract class SampleLibraryState$Data extends BaseStateData {

   private static final long serialVersionUID = 1L;

   public ControlMode getControlMode() {
      return ControlMode.SETTINGS;
   }

   public int getEngineStateCode() {
      return 18;
   }
}
