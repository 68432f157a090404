/*
 * Holds a song as an ordered list of sequence instances, changed by index or by instance.
 * getSequences returns a read-only view that is created lazily. Because that view is backed by the
 * list, later inserts and removals show through it.
 */
package com.miderel.apps.mpa.model.song;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Song implements Serializable {

	private static final long serialVersionUID = 1L;

	private List sequences = new LinkedList();
	/**
	 * The view is transient, so after deserialization it is null and getSequences builds it again.
	 */
	private transient List sequencesView;

	public void clear() {
		sequences.clear();
	}

	/** Returns a list of {@link SequenceInstance}s. */
	public List getSequences() {
		// Only the creation of the view is synchronized, so concurrent callers get the same view
		// object.
		synchronized (this) {
			if (sequencesView == null) {
				sequencesView = Collections.unmodifiableList(sequences);
			}
			return sequencesView;
		}
	}

	public void insert(SequenceInstance seqi, int idx) {
		sequences.add(idx, seqi);
	}

	public void remove(int idx) {
		sequences.remove(idx);
	}

	public void remove(SequenceInstance seqi) {
		sequences.remove(seqi);
	}

}
