/*
 * Parcelable map of SequenceInfo entries keyed by sequence id, which ProjectPresenter reads from
 * the "exportInfo" Intent extra. addSequence fills the map, writeToParcel flattens it, and
 * ProjectExportInfoCreator rebuilds it by writing straight into the package-visible sequences map.
 */
package com.miderel.apps.mpa.project;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ProjectExportInfo implements Parcelable {
    
    public static final Parcelable.Creator CREATOR = new ProjectExportInfoCreator();
    
    /**
     * Keys are Long ids, so a second entry with an id already present replaces the first and
     * getSequenceCount counts distinct ids.
     */
    Map sequences;
    
    public ProjectExportInfo() {
        this.sequences = new HashMap();
    }
    
    public final int getSequenceCount() {
        return this.sequences.size();
    }
    
    public final void addSequence(SequenceInfo info) {
        // Overwrites any earlier entry with the same id, as in the map's key rule.
        this.sequences.put(Long.valueOf(info.getId()), info);
    }

    /**
     * Array order is the HashMap's iteration order, not id or index order; for ids 7 and 3 either
     * may come first.
     */
    public final SequenceInfo[] getSequences() {
        SequenceInfo[] infos = new SequenceInfo[this.sequences.size()];
        Iterator iterator = this.sequences.entrySet().iterator();
        int i = 0;
        while (iterator.hasNext()) {
            infos[i] = (SequenceInfo) ((Map.Entry) iterator.next()).getValue();
            i++;
        }
        return infos;
    }

    /**
     * Zero because the parcel holds only primitives and strings, no file descriptors.
     */
    public final int describeContents() {
        return 0;
    }

    /**
     * Writes the count, then id, index, name and file path for each entry.
     * ProjectExportInfoCreator reads in exactly this order, so change both together.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.sequences.size());
        for (Map.Entry entry : (Set<Map.Entry>) this.sequences.entrySet()) {
            parcel.writeLong(((Long) entry.getKey()).longValue());
            parcel.writeInt(((SequenceInfo) entry.getValue()).getIndex());
            parcel.writeString(((SequenceInfo) entry.getValue()).getName());
            parcel.writeString(((SequenceInfo) entry.getValue()).getFilePath());
        }
    }

}
