/*
 * Stand-in for a merged Parcelable.Creator whose kind picks the entry it builds; GeoPoint's kind 2
 * is the only one here, so it rebuilds a GeoPoint from its two floats.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class IndexedParcelCreator implements Parcelable.Creator<GeoPoint> {
  public final int kind;

  public IndexedParcelCreator(int kind) {
    this.kind = kind;
  }

  @Override
  public GeoPoint createFromParcel(Parcel source) {
    return new GeoPoint(source);
  }

  @Override
  public GeoPoint[] newArray(int size) {
    return new GeoPoint[size];
  }
}
