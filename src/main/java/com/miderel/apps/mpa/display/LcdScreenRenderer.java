/*
 * Draws the engine's current screen onto an LcdMatrix. render clears the matrix inside a begin/end
 * batch, picks a private renderer by the data's engine state code, and that renderer writes text
 * rows with write or writeCentered. Several states share a layout. Both sequence playback states
 * go through renderBaseSequencePlayback. The keyboard, pad test and grid states all go through
 * renderStatusWithRoll, which varies only the fourth row. Helper methods turn quantization, roll
 * and active-field state into text pieces with the backtick, tilde and underscore markers embedded
 * in the strings.
 */
package com.miderel.apps.mpa.display;

import android.util.FloatMath;

import com.miderel.apps.mpa.engine.BaseSequencePlaybackState;
import com.miderel.apps.mpa.engine.ConfirmationState;
import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineState;
import com.miderel.apps.mpa.engine.EngineStateData;
import com.miderel.apps.mpa.engine.FullSequencePrepareState;
import com.miderel.apps.mpa.engine.GridState;
import com.miderel.apps.mpa.engine.KeyboardSequencePlaybackState;
import com.miderel.apps.mpa.engine.KeyboardState;
import com.miderel.apps.mpa.engine.ModeSelectionState;
import com.miderel.apps.mpa.engine.PadTestState;
import com.miderel.apps.mpa.engine.ProgramActivationState;
import com.miderel.apps.mpa.engine.ProgramSelectionState;
import com.miderel.apps.mpa.engine.SampleDeckState;
import com.miderel.apps.mpa.engine.SampleListState;
import com.miderel.apps.mpa.engine.SampleLoadingState;
import com.miderel.apps.mpa.engine.SequencePlaybackState;
import com.miderel.apps.mpa.engine.SlotAssignState;
import com.miderel.apps.mpa.engine.SlotEditState;
import com.miderel.apps.mpa.engine.StatusData;
import com.miderel.apps.mpa.engine.TrackManageState;
import com.miderel.apps.mpa.engine.TrackRecordPrepareState;
import com.miderel.apps.mpa.engine.TrackRecordingState;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.model.streamer.TempoUtil;
import com.miderel.apps.mpa.ui.views.lcd.LcdMatrix;
import com.miderel.libs.math.TimeFormatter;

import java.util.List;

public final class LcdScreenRenderer {
	private LcdMatrix lcd;

	public LcdScreenRenderer(LcdMatrix lcd) {
		this.lcd = lcd;
	}

	/**
	 * Quantization uses -1 for off, so -1 gives "OFF" and 16 gives "1/16"; formatRoll differs,
	 * using 0 for off.
	 */
	private static String formatQuantization(int quantization) {
		return quantization == -1 ? "OFF" : "1/" + quantization;
	}
	/**
	 * Returns a backtick only when field is the active one. renderTrackManage puts this on both
	 * sides of every field, so only the active field ends up wrapped, e.g. `03` for an active
	 * sequence index 3, while other fields get empty strings.
	 */
	private static String activeFieldMarker(TrackManageState.Data data,
			TrackManageState.Data.ActiveField field) {
		return data.getActiveField() == field ? "`" : "";
	}

	private void renderBaseSequencePlayback(BaseSequencePlaybackState.Data data) {
		// While preparing, only the progress line is drawn; the cast truncates, so 42.7 shows as
		// 42%.
		if (data.isPreparing()) {
			lcd.writeCentered(1, String.format("~Rendering..~ %02d%%",
					(int) data.getPrepareProgressPercent()));
		}
		else {
			lcd.writeCentered(
					0,
					String.format("SEQ %02d %s", data.getSequenceIndex(),
							data.getSequenceName()));
			if (data.isRestorePrompt()) {
				lcd.writeCentered(1, "~`DO IT` to save~");
				lcd.writeCentered(2, "~`BACK` to undo~");
			}
			// The position moves from row 2 to row 3 when the restore prompt takes rows 1 and 2.
			lcd.writeCentered(data.isRestorePrompt() ? 3 : 2, "`"
					+ TempoUtil.formatPosition(data.getPulse()) + "`");
		}
	}

	private void renderConfirmation(ConfirmationState.Data data) {
		lcd.writeCentered(0, data.getMessage());
		lcd.writeCentered(1, "~Are you sure?~");
		lcd.writeCentered(3, "`DO IT` or `BACK`");
	}

	private void renderFullSequencePrepare(FullSequencePrepareState.Data data) {
		// When canceled, rows 0 and 3 both show the wait text and the cancel hint goes away, while
		// the two counter rows keep updating.
		lcd.writeCentered(0, data.isCanceled() ? "~Please wait~" : "~Preparing...~");
		lcd.write(1, 0, "Sequences: " + data.getTotalSequencesProcessed() + "/" + data.getTotalNonEmptySequences());
		lcd.write(2, 0, "Current: " + data.getCurrentSequenceProgress() + "%");
		lcd.writeCentered(3, data.isCanceled() ? "~Please wait~" : "BACK to cancel");
	}

	private void renderGrid(GridState.Data data) {
		// Grid passes false, so its fourth row shows swing instead of roll.
		renderStatusWithRoll(data, false);
	}

	private void renderKeyboardSequencePlayback(KeyboardSequencePlaybackState.Data data) {
		renderBaseSequencePlayback(data);
	}

	private void renderKeyboard(KeyboardState.Data data) {
		renderStatus(data);
	}

	private void renderModeSelection(ModeSelectionState.Data data) {
		lcd.writeCentered(
				0,
				"`Supreme MPA v"
						+ com.miderel.apps.mpa.engine.Engine.buildNumber + "`");
		lcd.writeCentered(2, "Choose mode");
	}

	private void renderPadTest(PadTestState.Data data) {
		renderStatus(data);
	}

	private void renderProgramActivation(ProgramActivationState.Data data) {
		lcd.writeCentered(1, "Activating program");
		lcd.writeCentered(2, "~Please wait...~");
	}

	private void renderProgramSelection(ProgramSelectionState.Data data) {
		lcd.write(0, 0, "_Program:_ " + data.getChosenProgram().getName());
		lcd.writeCentered(2, "Use wheel to choose prg");
		lcd.writeCentered(3, "Hit `BACK` when done");
	}

	private void renderSampleDeck(SampleDeckState.Data data) {
		if (data.isRemoving()) {
			lcd.writeCentered(0, "~Remove sample?~");
			lcd.writeCentered(2, "Hit `REMOVE` again");
			lcd.writeCentered(3, "`BACK` to cancel");
		} else {
			int loadingCount = 0;
			for (Slot slot : (List<Slot>) data.getSlots()) {
				// a slot that is not ready yet is still loading
				if (slot.getState() == Slot.STATE_NOT_READY) {
					loadingCount++;
				}
			}
			// The loading count replaces the total whenever any slot is not ready; an empty slot
			// list shows a total of 0.
			if (loadingCount > 0) {
				lcd.writeCentered(1, "_Loading:_ ~" + loadingCount + "~ samples");
			} else {
				lcd.writeCentered(1, "_Total samples:_ " + data.getSlots().size());
			}
		}
	}

	private void renderSampleList(SampleListState.Data data) {
		if (data.isScanning()) {
			lcd.writeCentered(0, "~Scan in progress..~");
			// Until a current directory is known, only the header row is drawn during a scan.
			if (data.getCurrentDirectory() != null) {
				lcd.write(2, 0, "_Dir:_ " + data.getCurrentDirectory());
				lcd.write(
						3,
						0,
						data.getTotalScanned() + " out of "
								+ data.getTotalToScan());
			}
		} else {
			lcd.writeCentered(0, data.getAudioFiles().size()
					+ " samples found");

			// Outside search mode, row 2 shows either the rescan hint (nothing selected) or the
			// selection count; in search mode it shows the query followed by a marked space, with
			// a hint on row 4.
			if (!data.isSearching()) {
				if (data.getSelectedAudioFiles().size() == 0) {
					lcd.writeCentered(2, "Hit `RESCAN` to scan");
				} else {
					lcd.writeCentered(2, data.getSelectedAudioFiles().size()
							+ " selected");
				}
			} else {
				String searchQuery = data.getSearchQuery();
				lcd.write(2, 1, "Search: " + searchQuery + "~_ _~");
				lcd.writeCentered(4, "type 3 or more letters");
			}
		}
	}

	private void renderSampleLoading(SampleLoadingState.Data data) {
		lcd.writeCentered(1, "~Loading samples..~");
		lcd.writeCentered(2, data.getLoadingProgress() + "% done");
	}

	private void renderSequencePlayback(SequencePlaybackState.Data data) {
		renderBaseSequencePlayback(data);
	}

	private void renderSlotAssign(SlotAssignState.Data data) {
		lcd.writeCentered(0, "~Hit pad or KEYB~");
		lcd.write(1, 0, "_Program:_ " + data.getCurrentProgram().getName());
		lcd.write(2, 0, "Use wheel to choose prg");
		lcd.write(3, 0, "Use `BACK` to unassign");
	}

	private void renderSlotEdit(SlotEditState.Data data) {
		// Computed once and shared by both duration fields. The start duration gets it unchanged
		// (0 to 2 for its parts), and the length duration gets it shifted by 3. LENGTH_SEC (4)
		// becomes 1 and LENGTH_MS (5) becomes 2, and a start field or no field gives -1.
		int activeFieldPosition = activeFieldPosition(data);
		lcd.write(0, 0, "_NAME_ " + data.getSlotName());
		// Volume and pitch are scaled by 100 and truncated, then zero-padded to three digits, e.g.
		// 0.755 gives 075. Each is wrapped in backticks only when that field is active.
		lcd.write(
				1,
				0,
				String.format(
						"_STRT_ %s _VOL_ %s%03d%s",
						TimeFormatter.formatDuration(data.getSlotSettings().getStartMs(), activeFieldPosition, "`"),
						SlotEditState.Data.ActiveField.VOLUME.equals(data.getActiveField()) ? "`"
								: "",
						(int) (data.getSlotVolume() * 100f),
						SlotEditState.Data.ActiveField.VOLUME.equals(data.getActiveField()) ? "`"
								: ""));
		lcd.write(
				2,
				0,
				String.format(
						"_LNGT_ %s _PIT_ %s%03d%s",
						TimeFormatter.formatDuration(data.getSlotSettings().getLengthMs(), activeFieldPosition > 2 ? activeFieldPosition-3: -1, "`"),
						SlotEditState.Data.ActiveField.PITCH.equals(data.getActiveField()) ? "`"
								: "",
						(int) (data.getSlotPitch() * 100f),
								SlotEditState.Data.ActiveField.PITCH.equals(data.getActiveField()) ? "`"
										: ""));
		// Cut group -1 shows OFF. Any other value is zero-padded to two digits and then
		// left-aligned in three columns, e.g. 3 gives "03 ".
		lcd.write(
				3,
				0,
				String.format(
						" _CUT_ %s%-3s%s",
						SlotEditState.Data.ActiveField.CUT_GROUP
								.equals(data.getActiveField()) ? "`" : "",
						data.getSlotCutGroup() != -1 ? String.format("%02d",
								data.getSlotCutGroup()) : "OFF",
								!SlotEditState.Data.ActiveField.CUT_GROUP.equals(data
										.getActiveField()) ? "" : "`"));
	}

	private void renderStatus(StatusData data) {
		renderStatusWithRoll(data, true);
	}

	/**
	 * showRoll picks the tail of the fourth row: roll for keyboard and pad test, swing for grid.
	 * BPM is rounded first, so 119.6 shows 120; swing is scaled by 10 with no decimals, so 0.5
	 * shows 05.
	 */
	private void renderStatusWithRoll(StatusData data, boolean showRoll) {
		lcd.write(0, 0, String.format("_SEQ_ %02d %s",
				data.getActiveSequenceIndex(), data.getActiveSequenceName()));
		lcd.write(1, 0, String.format("_TRK_ %02d %s",
				data.getActiveTrackIndex(), data.getActiveTrackName()));
		lcd.write(2, 0, String.format("_PRG_ %s _BPM_ %03d _QUA_ %-4s",
				data.getActiveProgramName(),
				Math.round(data.getBpm()),
				formatQuantization(data.getQuantization())));
		String position = TempoUtil.formatPosition(data
				.getPositionPulses());
		lcd.write(
				3,
				0,
				"_POS_ "
						+ position
						+ (showRoll ? (" _ROLL_ " + formatRoll(data
								.getRoll())) : (String
								.format("  _SWI_ %02.0f", data.getSwing() * 10))));
		lcd.write(4, 0, "_PRJ_ " + data.getProjectName());
	}

	/**
	 * Every field is bracketed by two activeFieldMarker calls for the same field, so the format
	 * arguments must stay in triples; row 2 is left empty. Track volume 0.8 rounds to 080, whereas
	 * renderSlotEdit truncates.
	 */
	private void renderTrackManage(TrackManageState.Data data) {
		lcd.write(
				0,
				0,
				String.format("_SEQ_ %s%02d%s %s%03dbars%s %s%s%s",
						activeFieldMarker(data,
								TrackManageState.Data.ActiveField.SEQUENCE_INDEX),
						data.getActiveSequenceIndex(),
						activeFieldMarker(data,
								TrackManageState.Data.ActiveField.SEQUENCE_INDEX),
						activeFieldMarker(data,
								TrackManageState.Data.ActiveField.SEQUENCE_LENGTH),
						data.getSequenceLengthBars(),
						activeFieldMarker(data,
								TrackManageState.Data.ActiveField.SEQUENCE_LENGTH),
						activeFieldMarker(data,
								TrackManageState.Data.ActiveField.SEQUENCE_NAME),
						data.getActiveSequenceName(), activeFieldMarker(data,
								TrackManageState.Data.ActiveField.SEQUENCE_NAME)));
		lcd.write(
				1,
				0,
				String.format("_TRK_ %s%02d%s %svol:%03d%s %s%s%s",
						activeFieldMarker(data,
								TrackManageState.Data.ActiveField.TRACK_INDEX),
						data.getActiveTrackIndex(),
						activeFieldMarker(data,
								TrackManageState.Data.ActiveField.TRACK_INDEX),
						activeFieldMarker(data,
								TrackManageState.Data.ActiveField.TRACK_VOLUME),
						Math.round(data.getActiveTrackVolume() * 100f),
						activeFieldMarker(data,
								TrackManageState.Data.ActiveField.TRACK_VOLUME),
						activeFieldMarker(data,
								TrackManageState.Data.ActiveField.TRACK_NAME),
						data.getActiveTrackName(), activeFieldMarker(data,
								TrackManageState.Data.ActiveField.TRACK_NAME)));
		// BPM is formatted from the raw float with %03.0f, so 119.6 shows 120 here too.
		// Quantization and roll are left-aligned in four columns, so "OFF" and "1/16" take the
		// same width.
		String quantizationText = formatQuantization(data.getQuantization());
		String rollText = formatRoll(data.getRoll());
		lcd.write(
				3,
				0,
				String.format(
						"_BPM_ %s%03.0f%s _QUA_ %s%-4s%s _SWI_ %s%02.0f%s",
						activeFieldMarker(data,
								TrackManageState.Data.ActiveField.BPM), data.getBpm(),
						activeFieldMarker(data,
								TrackManageState.Data.ActiveField.BPM), activeFieldMarker(
								data, TrackManageState.Data.ActiveField.QUANTIZATION), quantizationText,
    				  activeFieldMarker(data,
    						  TrackManageState.Data.ActiveField.QUANTIZATION),
    						  activeFieldMarker(data,
    								  TrackManageState.Data.ActiveField.SWING),
    								  data.getSwing() * 10,
    								  activeFieldMarker(data,
    										  TrackManageState.Data.ActiveField.SWING)));
		lcd.write(
				4,
				0,
				String.format("_ROLL_ %s%-4s%s", activeFieldMarker(data,
						TrackManageState.Data.ActiveField.ROLL), rollText,
  				  activeFieldMarker(data,
  						  TrackManageState.Data.ActiveField.ROLL)));
	}

	private void renderTrackRecordPrepare(TrackRecordPrepareState.Data data) {
		lcd.writeCentered(1, "~Preparing..~");
		// Ceiling rounds up, so 42.1 shows 43% and any progress above 99 shows 100%.
		lcd.writeCentered(2, (int) FloatMath.ceil(data.getProgressPercent()) + "%");
	}

	private void renderTrackRecording(TrackRecordingState.Data data) {
		lcd.write(0, 0, String.format("~`R`~   _SEQ_ %02d %s",
				data.getSequenceIndex(), data.getSequenceName()));
		lcd.write(1, 0, String.format("    _TRK_ %02d %s",
				data.getTrackIndex(), data.getTrackName()));
		lcd.writeCentered(3, "Hit `REC` to cancel");
	}

	/**
	 * Returns -1, meaning no part is marked, unless a field is active and being selected or
	 * edited. Start parts map to 0 through 2 and length parts to 4 and 5; any other field also
	 * stays -1.
	 */
	private int activeFieldPosition(SlotEditState.Data data) {
		int position = -1;
		if (data.getActiveField() != null
				&& (data.isSelectingField() || data.isEditingField())) {
			switch (data.getActiveField()) {
			case START_MIN:
				position = 0;
				break;
			case START_SEC:
				position = 1;
				break;
			case START_MS:
				position = 2;
				break;
			case LENGTH_SEC:
				position = 4;
				break;
			case LENGTH_MS:
				position = 5;
				break;
			}
		}
		return position;
	}

	/**
	 * Roll uses 0 for off: 0 gives OFF and 8 gives 1/8.
	 */
	private static String formatRoll(int roll) {
		return roll == 0 ? "OFF" : "1/" + roll;
	}
  
	public void render(EngineStateData data) {
		// The batch is opened before clearing and closed in finally, so the matrix leaves batch
		// mode even if a cast in the switch throws. Clearing first stops rows that a state leaves
		// unwritten from keeping text from the previous screen.
		lcd.beginBatch();
		try
		{
			lcd.clear();
			// Each code must match the data's concrete type, or the cast throws
			// ClassCastException. Codes with no case here, such as STATE_PROGRAM, STATE_SONG and
			// STATE_SAMPLE_LIBRARY, fall through to the build banner.
			switch (data.getEngineStateCode()) {
			case EngineState.STATE_PAD_TEST:
				renderPadTest((PadTestState.Data) data);
				break;
			case EngineState.STATE_MODE_SELECTION:
				renderModeSelection((ModeSelectionState.Data) data);
				break;
			case EngineState.STATE_SAMPLE_LIST:
				renderSampleList((SampleListState.Data) data);
				break;
			case EngineState.STATE_SAMPLE_DECK:
				renderSampleDeck((SampleDeckState.Data) data);
				break;
			case EngineState.STATE_SLOT_ASSIGN:
				renderSlotAssign((SlotAssignState.Data) data);
				break;
			case EngineState.STATE_PROGRAM_ACTIVATION:
				renderProgramActivation((ProgramActivationState.Data) data);
				break;
			case EngineState.STATE_PROGRAM_SELECTION:
				renderProgramSelection((ProgramSelectionState.Data) data);
				break;
			case EngineState.STATE_SAMPLE_LOADING:
				renderSampleLoading((SampleLoadingState.Data) data);
				break;
			case EngineState.STATE_TRACK_RECORD_PREPARE:
				renderTrackRecordPrepare((TrackRecordPrepareState.Data) data);
				break;
			case EngineState.STATE_TRACK_RECORDING:
				renderTrackRecording((TrackRecordingState.Data) data);
				break;
			case EngineState.STATE_SEQUENCE_PLAYBACK:
				renderSequencePlayback((SequencePlaybackState.Data) data);
				break;
			case EngineState.STATE_TRACK_MANAGE:
				renderTrackManage((TrackManageState.Data) data);
				break;
			case EngineState.STATE_CONFIRMATION:
				renderConfirmation((ConfirmationState.Data) data);
				break;
			case EngineState.STATE_SLOT_EDIT:
				renderSlotEdit((SlotEditState.Data) data);
				break;
			case EngineState.STATE_KEYBOARD:
				renderKeyboard((KeyboardState.Data) data);
				break;
			case EngineState.STATE_KEYBOARD_SEQUENCE_PLAYBACK:
				renderKeyboardSequencePlayback((KeyboardSequencePlaybackState.Data) data);
				break;
			case EngineState.STATE_FULL_SEQUENCE_PREPARE:
				renderFullSequencePrepare((FullSequencePrepareState.Data) data);
				break;
			case EngineState.STATE_GRID:
				renderGrid((GridState.Data)data);
				break;
			default:
				lcd.writeCentered(1, "Supreme MPA");
				lcd.writeCentered(2, "Build #" + Engine.buildNumber);
				break;
			}
		} finally {
			lcd.endBatch();
		}
	}
}
