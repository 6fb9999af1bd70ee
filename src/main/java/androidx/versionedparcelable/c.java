package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

/**
 * Reads and writes fields in a Parcel. Each field is a size int, an id int, then the payload. The
 * size counts both header ints.
 */
class c
  extends b_2
{
  private int g;
  private final int d;
  private int f;
  private final SparseIntArray a;
  private final Parcel b;
  private final String e;
  private final int c;
  
  c(Parcel parcel)
  {
    this(parcel, parcel.dataPosition(), parcel.dataSize(), "");
  }
  
  /**
   * Reading is limited to [start, end). The prefix is only passed on, and gains two spaces per
   * nested b().
   */
  c(Parcel parcel, int start, int end, String prefix)
  {
    this.a = new SparseIntArray();
    this.f = -1;
    this.g = 0;
    this.b = parcel;
    this.c = start;
    this.d = end;
    this.g = this.c;
    this.e = prefix;
  }
  
  // Walks the field headers (size, id) until the requested id is found
  private int d(int fieldId)
  {
    while (this.g < this.d)
    {
      int position = this.g;
      this.b.setDataPosition(position);
      int size = this.b.readInt();
      int id = this.b.readInt();
      this.g += size;
      if (id == fieldId) {
        // The position just after the id, which is where the field's payload starts.
        return this.b.dataPosition();
      }
    }
    return -1;
  }
  
  @Override
  public void a()
  {
    // f stays -1 until the first b(int) call, so no size is patched before a field has been
    // opened.
    int key = this.f;
    if (key >= 0)
    {
      int start = this.a.get(key);
      int end = this.b.dataPosition();
      this.b.setDataPosition(start);
      // Writes the real size over the placeholder. A header at 100 and an end at 120 give 20,
      // which includes the two 4-byte header ints.
      this.b.writeInt(end - start);
      this.b.setDataPosition(end);
    }
  }
  
  @Override
  public boolean a(int fieldId)
  {
    int position = d(fieldId);
    if (position == -1) {
      return false;
    }
    this.b.setDataPosition(position);
    return true;
  }
  
  @Override
  protected b_2 b()
  {
    Parcel parcel = this.b;
    int position = parcel.dataPosition();
    int end = this.g;
    int start = this.c;
    // If no header has been walked yet (g is still at start), the child reads up to this reader's
    // end.
    if (end == start) {
      end = this.d;
    }
    return new c(parcel, position, end, this.e + "  ");
  }
  
  @Override
  public void b(int fieldId)
  {
    // Closes the previous field first, so its size is written before the next header starts.
    a();
    this.f = fieldId;
    this.a.put(fieldId, this.b.dataPosition());
    // Placeholder size that a() overwrites once the field's end is known.
    c(0);
    c(fieldId);
  }
  
  @Override
  public void c(int value)
  {
    this.b.writeInt(value);
  }
  
  @Override
  public void a(Parcelable parcelable)
  {
    this.b.writeParcelable(parcelable, 0);
  }
  
  @Override
  public void a(String value)
  {
    this.b.writeString(value);
  }
  
  @Override
  public void a(byte[] bytes)
  {
    if (bytes != null)
    {
      this.b.writeInt(bytes.length);
      this.b.writeByteArray(bytes);
      return;
    }
    // -1 stands for a null array. d() turns any negative length back into null.
    this.b.writeInt(-1);
  }
  
  @Override
  public byte[] d()
  {
    int length = this.b.readInt();
    if (length < 0) {
      return null;
    }
    byte[] bytes = new byte[length];
    this.b.readByteArray(bytes);
    return bytes;
  }
  
  @Override
  public int e()
  {
    return this.b.readInt();
  }
  
  @Override
  public <T extends Parcelable> T f()
  {
    return this.b.readParcelable(getClass().getClassLoader());
  }
  
  @Override
  public String g()
  {
    return this.b.readString();
  }
}
