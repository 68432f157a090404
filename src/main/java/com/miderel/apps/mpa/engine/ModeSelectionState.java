/*
 * Settings-mode menu that turns each message it handles into a push of another state, a pop or a
 * reply. Message 1670 replies with a ProjectExportInfo listing every sequence, built under the
 * model read lock. Messages 1690 and 1710 reply with a null payload, and 1700 pushes
 * FullSequencePrepareState.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.streamer.Sequence;
import com.miderel.apps.mpa.project.ProjectExportInfo;
import com.miderel.apps.mpa.project.SequenceInfo;

import java.util.List;

public class ModeSelectionState extends BaseState {
    public static final class Data extends BaseStateData {
        private static final long serialVersionUID = 1;

        @Override
        public ControlMode getControlMode() {
            return ControlMode.SETTINGS;
        }

        @Override
        public int getEngineStateCode() {
            return STATE_MODE_SELECTION;
        }
    }

    private static final long serialVersionUID = 1;

    public ModeSelectionState(Engine engine) {
        super(engine, new Data());
    }

    private void openFullSequencePrepare() {
        // Pushed with false as the second argument, while the other menu entries pass true.
        engine.pushState(new FullSequencePrepareState(engine), false);
    }

    /**
     * Reads the directory, bpm and slot list once, then adds one SequenceInfo per sequence in
     * model order, with the sequence's index and the exported file name derived from those values.
     * The lock is released in finally after the return value is computed.
     */
    private ProjectExportInfo createExportInfo() {
        ProjectExportInfo info = new ProjectExportInfo();
        engine.getEngineModel().lockRead();
        try {
            Model model = engine.getEngineModel().getModel();
            String rootDirName = engine.getSequencesDirectory();
            float bpm = model.getBpm();
            List slots = model.getSlotList();
            for (Sequence sequence : (List<Sequence>) model.getSequences()) {
                String exportedFileName = sequence.getExportedFileName(rootDirName, slots, bpm);
                info.addSequence(new SequenceInfo(sequence.getId(), model.getSequenceIndex(sequence), sequence.getName(), exportedFileName));
            }
            return info;
        } finally {
            engine.getEngineModel().unlockRead();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        // MODE closes the menu here, before the base state would open a fresh one.
        if (msg.what == 1050 || !super.handleMessage(msg)) {
            switch (msg.what) {
                case 1050:
                    engine.popState();
                    break;
                case 1080:
                    engine.pushState(new ProgramSelectionState(engine), true);
                    break;
                case 1100:
                    engine.pushState(new SampleListState(engine), true);
                    break;
                case 1380:
                    engine.pushState(new TrackManageState(engine), true);
                    break;
                case 1670:
                    engine.sendReply(EngineMessages.obtain(2240, 0, createExportInfo()));
                    break;
                case 1690:
                    engine.sendReply(EngineMessages.obtain(2250, 0, null));
                    break;
                case 1700:
                    openFullSequencePrepare();
                    break;
                case 1710:
                    engine.sendReply(EngineMessages.obtain(2270, 0, null));
                    break;
                case 1720:
                    engine.pushState(new GridState(engine), true);
                    break;
                // Only messages that neither the base state nor this switch handle return false.
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }
}
