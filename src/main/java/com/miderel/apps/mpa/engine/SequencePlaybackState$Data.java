package com.miderel.apps.mpa.engine;

/**
 * State data for the sequence playback state.
 */
public final class SequencePlaybackState$Data extends BaseSequencePlaybackState.Data {
  private static final long serialVersionUID = 1L;

  @Override
  public ControlMode getControlMode() {
    return ControlMode.PADS;
  }

  @Override
  public int getEngineStateCode() {
    // Reports pad controls and state code 11.
    return 11;
  }
}
