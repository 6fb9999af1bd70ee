package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

/**
 * Reads and writes fields in a Parcel. Each field is a size int, an id int, then the payload. The
 * size counts both header ints.
 */
class ParcelFieldStorage
  extends FieldStorage
{
  private int nextRead;
  private final int end;
  private int currentField;
  private final SparseIntArray fieldStarts;
  private final Parcel parcel;
  private final String prefix;
  private final int offset;
  
  ParcelFieldStorage(Parcel parcel)
  {
    this(parcel, parcel.dataPosition(), parcel.dataSize(), "");
  }
  
  /**
   * Reading is limited to [start, end). The prefix is only passed on, and gains two spaces per
   * nested createSubParcel().
   */
  ParcelFieldStorage(Parcel parcel, int start, int end, String prefix)
  {
    this.fieldStarts = new SparseIntArray();
    this.currentField = -1;
    this.nextRead = 0;
    this.parcel = parcel;
    this.offset = start;
    this.end = end;
    this.nextRead = this.offset;
    this.prefix = prefix;
  }
  
  // Walks the field headers (size, id) until the requested id is found
  private int readUntilField(int fieldId)
  {
    while (this.nextRead < this.end)
    {
      this.parcel.setDataPosition(this.nextRead);
      int size = this.parcel.readInt();
      int id = this.parcel.readInt();
      this.nextRead += size;
      if (id == fieldId) {
        // The position just after the id, which is where the field's payload starts.
        return this.parcel.dataPosition();
      }
    }
    return -1;
  }
  
  @Override
  public void closeField()
  {
    // currentField stays -1 until the first setOutputField call, so no size is patched before a
    // field has been opened.
    if (this.currentField >= 0)
    {
      int start = this.fieldStarts.get(this.currentField);
      int end = this.parcel.dataPosition();
      this.parcel.setDataPosition(start);
      // Writes the real size over the placeholder. A header at 100 and an end at 120 give 20,
      // which includes the two 4-byte header ints.
      this.parcel.writeInt(end - start);
      this.parcel.setDataPosition(end);
    }
  }
  
  @Override
  public boolean readField(int fieldId)
  {
    int position = readUntilField(fieldId);
    if (position == -1) {
      return false;
    }
    this.parcel.setDataPosition(position);
    return true;
  }
  
  @Override
  protected FieldStorage createSubParcel()
  {
    int position = this.parcel.dataPosition();
    int end = this.nextRead;
    // If no header has been walked yet (nextRead is still at offset), the child reads up to this
    // reader's end.
    if (end == this.offset) {
      end = this.end;
    }
    return new ParcelFieldStorage(this.parcel, position, end, this.prefix + "  ");
  }
  
  @Override
  public void setOutputField(int fieldId)
  {
    // Closes the previous field first, so its size is written before the next header starts.
    closeField();
    this.currentField = fieldId;
    this.fieldStarts.put(fieldId, this.parcel.dataPosition());
    // Placeholder size that closeField() overwrites once the field's end is known.
    writeInt(0);
    writeInt(fieldId);
  }
  
  @Override
  public void writeInt(int value)
  {
    this.parcel.writeInt(value);
  }
  
  @Override
  public void writeParcelable(Parcelable parcelable)
  {
    this.parcel.writeParcelable(parcelable, 0);
  }
  
  @Override
  public void writeString(String value)
  {
    this.parcel.writeString(value);
  }
  
  @Override
  public void writeByteArray(byte[] bytes)
  {
    if (bytes != null)
    {
      this.parcel.writeInt(bytes.length);
      this.parcel.writeByteArray(bytes);
      return;
    }
    // -1 stands for a null array. readByteArray() turns any negative length back into null.
    this.parcel.writeInt(-1);
  }
  
  @Override
  public byte[] readByteArray()
  {
    int length = this.parcel.readInt();
    if (length < 0) {
      return null;
    }
    byte[] bytes = new byte[length];
    this.parcel.readByteArray(bytes);
    return bytes;
  }
  
  @Override
  public int readInt()
  {
    return this.parcel.readInt();
  }
  
  @Override
  public <T extends Parcelable> T readParcelable()
  {
    return this.parcel.readParcelable(getClass().getClassLoader());
  }
  
  @Override
  public String readString()
  {
    return this.parcel.readString();
  }
}
