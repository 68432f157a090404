package com.miderel.apps.mpa.project;

/**
 * One sequence offered for export: its id, its index in the model (the type written to the
 * parcel), its name (left label) and the path of its mixed-down file (right label, null when the
 * sequence has not been mixed down with the current settings).
 */
public final class SequenceInfo {

    private final long id;
    private final int type;
    private final String leftLabel;
    private final String rightLabel;

    public SequenceInfo(long id, int type, String leftLabel, String rightLabel) {
        this.id = id;
        this.type = type;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }

    public final long getId() {
        return id;
    }

    public final int getType() {
        return type;
    }

    public final String getLeftLabel() {
        return leftLabel;
    }

    public final String getRightLabel() {
        return rightLabel;
    }

    public final String getName() {
        return leftLabel;
    }

    public final String getFilePath() {
        return rightLabel;
    }

    public final boolean isReadyForExport() {
        return rightLabel != null;
    }

    /**
     * Shown by the sequence spinner of the export dialog.
     */
    @Override
    public final String toString() {
        return String.format("SEQ %02d %s", type, leftLabel);
    }

}
