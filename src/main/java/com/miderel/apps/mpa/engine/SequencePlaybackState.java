package com.miderel.apps.mpa.engine;

import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.model.streamer.AudioStreamerListener;
import com.miderel.apps.mpa.model.streamer.MixDownProgressListener;

/**
 * Pad presses go through the roller trigger rather than straight to the slot store.
 */
public final class SequencePlaybackState extends BaseSequencePlaybackState
               implements MixDownProgressListener, AudioStreamerListener {

  /**
   * State data for the sequence playback state.
   */
  public static final class Data extends BaseSequencePlaybackState.Data {
    private static final long serialVersionUID = 1L;

    @Override
    public ControlMode getControlMode() {
      return ControlMode.PADS;
    }

    @Override
    public int getEngineStateCode() {
      // Reports pad controls and state code 11.
      return STATE_SEQUENCE_PLAYBACK;
    }
  }

  /**
   * Class version for serialization.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The trigger that handles pad presses for this state.
   */
  private RepeatingPadTrigger roller;

  /**
   * Creates a new sequence playback state.
   *
   * @param engine The audio engine that owns this state.
   * @param restorePrompt Passed on to {@link BaseSequencePlaybackState}.
   */
  public SequencePlaybackState(final Engine engine, final boolean restorePrompt) {
    super( engine, new Data(), restorePrompt );
    // The trigger is given this state so it can call back into it.
    this.roller = new SequencePlaybackTrigger( this, engine );
  }

  /**
   * Pads with no slot are ignored, here and in stopPadSample.
   */
  final void startPadSample( final int padNum ) {
    final Slot slot = PadTestState.getSlot( engine, padNum );
    if( slot != null ) {
      engine.getSlotStore().playSlot( slot );
    }
  }

  final void stopPadSample( final int padNum ) {
    final Slot slot = PadTestState.getSlot( engine, padNum );
    if( slot != null ) {
      engine.getSlotStore().stopSlot( slot );
    }
  }

  /**
   * @see BaseState#onExit()
   */
  public void onExit() {
    // Clears the trigger's last pad before the base exit runs.
    roller.resetLastPad();
    super.onExit();
  }

  @Override
  protected void onPadDown(final int pad) {
    roller.triggerPad( pad );
  }

  @Override
  protected void onPadUp(final int pad) {
    roller.clearLastPad( pad );
  }
}
