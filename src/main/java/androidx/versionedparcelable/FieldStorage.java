/*
 * Declares an abstract field store for writing values into numbered fields and reading them back.
 * setOutputField opens a field, typed writes fill it, and closeField ends it. readField positions
 * before typed reads, and createSubParcel yields a nested store.
 */
package androidx.versionedparcelable;

import android.os.Parcelable;

/**
 * Field reader and writer over some storage; ParcelFieldStorage implements it over a Parcel.
 */
abstract class FieldStorage
{
  public abstract void closeField();

  public abstract boolean readField(int fieldId);

  protected abstract FieldStorage createSubParcel();

  public abstract void setOutputField(int fieldId);

  public abstract void writeInt(int value);

  public abstract void writeParcelable(Parcelable parcelable);

  public abstract void writeString(String value);

  public abstract void writeByteArray(byte[] bytes);

  public abstract byte[] readByteArray();

  public abstract int readInt();

  public abstract <T extends Parcelable> T readParcelable();

  public abstract String readString();
}
