/*
 * Holds the whole application state (the sequences and which one is active, sample slots, the
 * program set, the song, tempo and timing settings) as one Serializable object kept in one file
 * per project name under the store directory. A new Model creates 99 sequences and a song.
 * readObject repairs older saves by adding a missing song and topping up the programs to
 * TOTAL_PROGRAMS. The Model is also the IdGenerator, and lastLongId is serialized with the rest,
 * so ids keep counting up across a save and a later load. save serializes into memory first, then
 * writes a ".part" file and renames it over the project file.
 */
package com.miderel.apps.mpa.engine.model;

import android.util.Log;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.model.audioscan.AudioFiles;
import com.miderel.apps.mpa.model.program.ProgramSet;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.model.song.Song;
import com.miderel.apps.mpa.model.streamer.Sequence;
import com.miderel.apps.mpa.ui.views.song.SequenceDefinition;
import com.miderel.apps.mpa.ui.views.song.SongEditorInfo;
import com.miderel.libs.math.IoUtils;
import com.miderel.libs.math.MathUtils;
import com.miderel.libs.math.VersionChecks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class Model represents the global model in the application (the application
 * state).
 * 
 */
public final class Model implements IdGenerator, Serializable {

	/**
	 * Changing this makes saved .bin files fail to deserialize with an InvalidClassException,
	 * which is an IOException, so load throws it like any other read failure.
	 */
	private static final long serialVersionUID = 25L;

	public static final String DEFAULT_MODEL_FILE_NAME = "model__";
	public static final String PROJECT_NAME_PREFERENCE = "projectName";

	public static final int NO_QUANTIZATION = -1;
	public static final int NO_ROLL = 0;

	public static final int TOTAL_SEQUENCES = 99;

	public static final int TRACKS_PER_SEQUENCE = 16;

	public static final int TOTAL_PROGRAMS = 10;

	private static final String TAG = Model.class.getSimpleName();

	/**
	 * Static, so it is never serialized and is read once from Engine when the class initializes.
	 */
	private static String storeDirectory = Engine.getRootDirectory();

	/**
	 * The valid quantizations
	 */
	public static final int[] ALLOWED_QUANTIZATIONS = { NO_QUANTIZATION, 4, 8, 16, 32 };

	/**
	 * The valid rolls
	 */
	public static final int[] ALLOWED_ROLLS = { NO_ROLL, 4, 8, 16, 32 };

	/**
	 * For example, projectName "demo" gives "<storeDirectory>/demo.bin", and null gives
	 * "<storeDirectory>/model__.bin".
	 */
	private static String buildFilePath(String projectName) {
		final StringBuilder sb = new StringBuilder();
		sb.append(storeDirectory).append("/").append(projectName == null ? DEFAULT_MODEL_FILE_NAME : projectName).append(".bin");
		return sb.toString();
	}

	private void initSong() {
		song = new Song();
	}

	private String getProjectFilePath() {
		return buildFilePath(projectName);
	}

	public static int getMaxPads() {
		return 16;
	}

	public static String getStoreDirectory() {
		return storeDirectory;
	}

	/**
	 * Below API 14 only 12 pads are usable, while getMaxPads always reports 16.
	 */
	public static int getTotalPads() {
		return VersionChecks.isAtLeastApi14() ? 16 : 12;
	}

	/**
	 * ClassNotFoundException is rethrown as IOException, so callers handle a single failure type
	 * for missing, corrupt or unreadable files.
	 */
	public static Model load(String projectName) throws IOException {

		final FileInputStream fis = new FileInputStream(buildFilePath(projectName));
		try {
			final ObjectInputStream ois = new ObjectInputStream(fis);
			Model result = (Model) ois.readObject();

			// make sure by default the project name is the one requested
			if (projectName != null) {
				if (!projectName.equals(result.getProjectName())) {
					result.projectName = projectName;
				}
			}

			return result;
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown object stored");
		} finally {
			IoUtils.closeQuietly(fis);
		}
	}

	/* the found audio files */
	private AudioFiles foundAudioFiles = new AudioFiles();

	/* autoplay audio files */
	private boolean audioFileAutoplay = true;

	/** backup of the active sequence */
	private transient Sequence activeSequenceBackup;

	/**
	 * Post-incremented, so the first id is 0; a new Model uses ids 0 to 98 for its sequences.
	 */
	private long lastLongId = 0L;

	private List slotList = new LinkedList();
	/**
	 * Stays -1 until a keyboard slot is set.
	 */
	private long keyboardSlotId = -1;
	private ProgramSet programSet = new ProgramSet();

	private Song song;
	private float bpm = 90;
	private float swing = 0.0F;
	private int roll = NO_ROLL;

	private List sequences = new ArrayList();
	private Sequence activeSequence;
	private int quantization = 16;
	private String projectName;

	public Model(String projectName) {
		this.projectName = projectName;
		// Each sequence takes the next id from this Model, so the ids follow list order.
		for (int i = 0; i < TOTAL_SEQUENCES; i++) {
			sequences.add(new Sequence(generateNextLongId(), 2));
		}
		activeSequence = (Sequence) sequences.get(0);
		initSong();
	}

	/**
	 * After the default read, fills in state that older saves may lack before the Model is used.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();

		// older saves may lack a song
		if (song == null) {
			initSong();
		}

		// keep the program count consistent
		while (programSet.getPrograms().size() < TOTAL_PROGRAMS) {
			programSet.addProgram();
		}
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
	}

	/**
	 * Linear scan of slotList; returns null when no slot has the id.
	 */
	public Slot findSlotById(long slotId) {
		for (Iterator it = slotList.iterator(); it.hasNext();) {
			Slot slot = (Slot) it.next();
			if (slot.getId() == slotId) {
				return slot;
			}
		}

		return null;
	}

    @Override
	public long generateNextLongId() {
		return lastLongId++;
	}

	/**
	 * Appends an increasing counter until no sequence has the name. Example with "Seq" and "Seq1"
	 * taken: the first pass hits "Seq" and tries "Seq1", the next pass hits "Seq1" and tries
	 * "Seq2", and the third pass finds no match and returns "Seq2".
	 */
	public String generateSequenceName(String base) {
		String result = base;

		boolean ok = false;
		int i = 0;
		while (!ok) {
			ok = true;
			for (Iterator it = sequences.iterator(); ok && it.hasNext();) {
				Sequence seq = (Sequence) it.next();
				if (seq.getName().equals(result)) {
					ok = false;
					result = base + (++i);
				}
			}
		}

		return result;
	}

	/**
	 * Empty sequences get a null path. A non-empty sequence must already have an exported file in
	 * the engine's sequences directory, or the whole call fails with IllegalStateException.
	 */
	public SongEditorInfo generateSongEditorInfo(Engine engine) {

		SongEditorInfo result = new SongEditorInfo(getProjectName() == null ? DEFAULT_MODEL_FILE_NAME : getProjectName(), getBpm());
		for (Iterator it = sequences.iterator(); it.hasNext();) {
			Sequence sequence = (Sequence) it.next();
			String sequencePath = null;
			if (!sequence.isEmpty()) {
				sequencePath = sequence.getLastExportedFileName(engine.getSequencesDirectory());
				if (sequencePath == null) {
					throw new IllegalStateException("No sequence file found");
				}
			}
			result.addSequence(new SequenceDefinition(sequence.getId(), sequence.getName(), sequence.getLengthBars(), sequencePath));
		}

		return result;
	}

	public Sequence getActiveSequence() {
		return activeSequence;
	}

	/**
	 * Returns -1 if the active sequence is not in the list.
	 */
	public int getActiveSequenceIndex() {
		return sequences.indexOf(activeSequence);
	}

	public float getBpm() {
		return bpm;
	}

	public AudioFiles getFoundAudioFiles() {
		return foundAudioFiles;
	}

	public long getKeyboardSlotId() {
		return keyboardSlotId;
	}

	public ProgramSet getProgramSet() {
		return programSet;
	}

	public String getProjectName() {
		return projectName;
	}

	public final int getQuantization() {
		return quantization;
	}

	public final int getRoll() {
		return roll;
	}

	public int getSequenceIndex(Sequence seq) {
		return sequences.indexOf(seq);
	}

	/**
	 * Returns the list of sequences
	 */
	public List getSequences() {
		// The live list is returned, so callers' changes alter the model directly.
		return sequences;
	}

	public List getSlotList() {
		return slotList;
	}

	public final float getSwing() {
		return swing;
	}

	public boolean isAudioFileAutoplay() {
		return audioFileAutoplay;
	}

	/**
	 * The backup is transient and is lost on save and load; it is only meant for undo while the
	 * app runs.
	 */
	public void makeActiveSequenceBackup() {
		if (activeSequence != null) {
			activeSequenceBackup = new Sequence(activeSequence);
		}
	}

	public void restoreActiveSequenceFromBackup() {
		if (activeSequence == null || activeSequenceBackup == null) {
			Log.e(TAG, "Either aS or aSB is null");
			return;
		}

		// The backup goes into the existing activeSequence object through pasteFrom, without
		// reassigning the field, so the field and its entry in sequences remain the same object.
		activeSequence.pasteFrom(activeSequenceBackup);

	}

	/**
	 * Serializing into memory first means a serialization error throws before any file is touched.
	 */
	public void save() throws IOException {
		final File f = new File(storeDirectory);
		if (!f.exists()) {
			f.mkdirs();
		}

		// write out the bytes
		final byte[] bytes;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final ObjectOutputStream oos = new ObjectOutputStream(baos);
		try {
			oos.writeObject(this);
			oos.flush();
			bytes = baos.toByteArray();
		} finally {
			IoUtils.closeQuietly(baos);
			IoUtils.closeQuietly(oos);
		}

		// Written under another name and renamed when whole, so a failed write keeps the last save.
		final File part = new File(getProjectFilePath() + ".part");
		final OutputStream os = new FileOutputStream(part);
		try {
			os.write(bytes);
		} finally {
			IoUtils.closeQuietly(os);
		}
		// If the rename fails, the IOException reports it and the ".part" file is left on disk.
		if (!part.renameTo(new File(getProjectFilePath()))) {
			throw new IOException("Failed to rename " + part);
		}
	}

	/**
	 * Only indices 0 to sequences.size() - 1 are accepted.
	 */
	public void setActiveSequenceByIndex(int i) {
		if (i < 0 || i >= sequences.size()) {
			throw new IllegalArgumentException();
		}
		activeSequence = (Sequence) sequences.get(i);
	}

	public void setAudioFileAutoplay(boolean b) {
		this.audioFileAutoplay = b;
	}

	public void setBpm(float bpm) {
		this.bpm = bpm;
	}

	public void setFoundAudioFiles(AudioFiles foundAudioFiles) {
		this.foundAudioFiles = foundAudioFiles;
	}

	public void setKeyboardSlotId(long keyboardSlot) {
		this.keyboardSlotId = keyboardSlot;
	}

	/**
	 * binarySearch is valid because ALLOWED_QUANTIZATIONS is sorted ascending. A value not listed,
	 * such as 12, is rejected.
	 */
	public final void setQuantization(int quantization) {
		if (Arrays.binarySearch(ALLOWED_QUANTIZATIONS, quantization) < 0) {
			throw new IllegalArgumentException("quantization not allowed: " + quantization);
		}
		this.quantization = quantization;
	}

	public final void setRoll(int roll) {
		// Clamps only the range, so 40 becomes 32 and -5 becomes 0.
		this.roll = MathUtils.clamp(roll, 0, 32);
	}

	public final void setSwing(float swing) {
		// Swing is clamped to 0..1, so 1.5 becomes 1.0.
		this.swing = MathUtils.clamp(swing, 0.0f, 1.0f);
	}

	/**
	 * Steps through ALLOWED_QUANTIZATIONS with wraparound. From 32 with +1 the index goes 5 to 0,
	 * giving NO_QUANTIZATION. From -1 with -1 the index goes -1 to 4, giving 32.
	 */
	public void toggleQuantization(int direction) {
		int quantIndex = Arrays.binarySearch(ALLOWED_QUANTIZATIONS, quantization);
		quantIndex += direction;
		if (quantIndex >= ALLOWED_QUANTIZATIONS.length) {
			quantIndex = 0;
		} else if (quantIndex < 0) {
			quantIndex = ALLOWED_QUANTIZATIONS.length - 1;
		}
		quantization = ALLOWED_QUANTIZATIONS[quantIndex];
	}

	/**
	 * Same wraparound stepping as toggleQuantization, applied to ALLOWED_ROLLS.
	 */
	public final void toggleRoll(int direction) {
		int rollIndex = Arrays.binarySearch(ALLOWED_ROLLS, roll);
		rollIndex += direction;
		if (rollIndex >= ALLOWED_ROLLS.length) {
			rollIndex = 0;
		} else if (rollIndex < 0) {
			rollIndex = ALLOWED_ROLLS.length - 1;
		}
		roll = ALLOWED_ROLLS[rollIndex];
	}
}
