package androidx.versionedparcelable;

import android.os.Parcelable;

/**
 * Field reader and writer over some storage; c implements it over a Parcel.
 */
abstract class b_2
{
  public abstract void a();

  public abstract boolean a(int fieldId);

  protected abstract b_2 b();

  public abstract void b(int fieldId);

  public abstract void c(int value);

  public abstract void a(Parcelable parcelable);

  public abstract void a(String value);

  public abstract void a(byte[] bytes);

  public abstract byte[] d();

  public abstract int e();

  public abstract <T extends Parcelable> T f();

  public abstract String g();
}
