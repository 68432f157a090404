package com.miderel.apps.mpa.project;

/**
 * One sequence offered for export: its id, its index in the model, its name and the path of its
 * mixed-down file (null when the sequence has not been mixed down with the current settings).
 */
public final class SequenceInfo {

    private final long id;
    private final int index;
    private final String name;
    private final String filePath;

    public SequenceInfo(long id, int index, String name, String filePath) {
        this.id = id;
        this.index = index;
        this.name = name;
        this.filePath = filePath;
    }

    public final long getId() {
        return id;
    }

    public final int getIndex() {
        return index;
    }

    public final String getName() {
        return name;
    }

    public final String getFilePath() {
        return filePath;
    }

    public final boolean isReadyForExport() {
        return filePath != null;
    }

    /**
     * Shown by the sequence spinner of the export dialog.
     */
    @Override
    public final String toString() {
        return String.format("SEQ %02d %s", index, name);
    }

}
