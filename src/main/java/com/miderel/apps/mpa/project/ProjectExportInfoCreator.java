package com.miderel.apps.mpa.project;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ProjectExportInfo from a parcel written by ProjectExportInfo.writeToParcel.
 */
final class ProjectExportInfoCreator implements Parcelable.Creator {
    ProjectExportInfoCreator() {
    }

    /**
     * Reads the count, then id, index, name and file path per sequence, matching the write
     * order. A count of zero yields an empty info.
     */
    public final ProjectExportInfo createInfo(Parcel parcel) {
        ProjectExportInfo info = new ProjectExportInfo();
        int size = parcel.readInt();
        for (int i = 0; i < size; i++) {
            long id = parcel.readLong();
            int index = parcel.readInt();
            String name = parcel.readString();
            String filePath = parcel.readString();
            info.sequences.put(Long.valueOf(id), new SequenceInfo(id, index, name, filePath));
        }
        return info;
    }

    public final ProjectExportInfo[] newInfoArray(int size) {
        return new ProjectExportInfo[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return createInfo(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return newInfoArray(size);
    }

}
