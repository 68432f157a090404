/*
 * Asks the user to confirm a message. onEnter clears the engine result, 1550 sets it to
 * Boolean.TRUE and pops, and 1060 pops leaving it null, so the state below can read the answer
 * through getResult. Back is overridden, so 1060 reaches this switch and hardware back does
 * nothing; being blocking stops the base class opening other states over it.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;

public final class ConfirmationState extends BaseState {

	public final static class Data extends BaseStateData {

		private static final long serialVersionUID = 1L;

		private final String message;

		public Data(String message) {
			this.message = message;
		}

		@Override
		public ControlMode getControlMode() {
			return ControlMode.PADS;
		}

		@Override
		public int getEngineStateCode() {
			return STATE_CONFIRMATION;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Unique ID for serialization
	 */
	private static final long serialVersionUID = 1L;

	public ConfirmationState(Engine engine, String message) {
		super(engine, new Data(message));
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) {
			return true;
		}
		switch (msg.what) {
		case 1060:
			engine.popState();
			return true;
		case 1550:
			engine.setResult(Boolean.TRUE);
			engine.popState();
			return true;
		default:
			return false;
		}
	}

	@Override
	protected boolean isBackOverridden() {
		return true;
	}

	@Override
	protected boolean isBlocking() {
		return true;
	}

	@Override
	public void onEnter() {
		super.onEnter();
		engine.setResult(null);
	}

}
