/*
 * Stand-in for a merged Parcelable.Creator; GeoPoint is the only entry it builds here, so it
 * rebuilds a GeoPoint from its two floats.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class IndexedParcelCreator implements Parcelable.Creator<GeoPoint> {
  @Override
  public GeoPoint createFromParcel(Parcel source) {
    return new GeoPoint(source);
  }

  @Override
  public GeoPoint[] newArray(int size) {
    return new GeoPoint[size];
  }
}
