package com.miderel.apps.mpa.model.song;

import com.miderel.apps.mpa.engine.model.IdGenerator;

import java.io.Serializable;

/**
 * Provides a way of citing a sequence within a song. This indirection makes it
 * possible to reference the same sequences within a song at different positions
 * of a song.
 */
public class SequenceInstance implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final long sequenceId;

	public SequenceInstance(IdGenerator idGenerator, long sequenceId) {
		// Each instance gets its own id, so the same sequenceId can appear at several positions
		// and still be told apart.
		this.id = idGenerator.generateNextLongId();
		this.sequenceId = sequenceId;
	}

	public final long getId() {
		return id;
	}

	public final long getSequenceId() {
		return sequenceId;
	}

}
