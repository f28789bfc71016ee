/*
 * Holds one folder's name, type and id plus two boolean flags and an indent level. It can be
 * passed between components in a Parcel or through Java serialization, and two helpers classify
 * folder type strings.
 */
package com.cyvivo.gwlite;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class FolderObject implements Parcelable, Serializable {

    public String folderName;
    public String folderType;
    public String folderId;
	boolean hasCollapse=false;
	boolean hasExpand=false;
	int indentLevel=0;

	FolderObject() {

	}

    FolderObject(Parcel in) {
        folderType = in.readString();
        folderId = in.readString();
        folderName = in.readString();
        // Length 2 must match the array written by writeToParcel; readBooleanArray rejects a
        // length mismatch.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        hasCollapse = flags[0];
        hasExpand = flags[1];
        indentLevel = in.readInt();
    }

       /**
        * Android finds this public static CREATOR field to rebuild FolderObject instances and
        * arrays from a Parcel.
        */
       public static final Parcelable.Creator CREATOR=new Parcelable.Creator()
                                  {
                                             @Override
                                            public FolderObject createFromParcel(Parcel in)
                                             {
                                                    return new FolderObject(in);
                                             }

                                            @Override
                                            public FolderObject[] newArray(int size)
                                             {
                                                   return new FolderObject[size];
                                             }
                                     };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
        // Field order must match the Parcel constructor exactly: type, id, name, the two flags,
        // then indent.
        out.writeString(folderType);
        out.writeString(folderId);
        out.writeString(folderName);
        out.writeBooleanArray(new boolean[]{hasCollapse,hasExpand});
        out.writeInt(indentLevel);
	}


	public boolean isMailboxFolder() {
        // Case-insensitive, so "MLBX" matches too; a null type is not a mailbox.
        if (folderType != null && folderType.equalsIgnoreCase("mlbx")){
            return true;
        }

        return false;
	}

	/**
	 * Static and taking the type as an argument, so it works on a bare type string without an
	 * instance; null gives false.
	 */
	public static boolean isSentFolder(String folderType) {
        if (folderType != null && folderType.equalsIgnoreCase("outbox")){
            return true;
        }

        return false;
	}
}
