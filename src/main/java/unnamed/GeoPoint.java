/*
 * Parcelable metadata entry holding a latitude and longitude as floats, with value equality.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;

public final class GeoPoint implements Metadata.Entry {
  public static final Parcelable.Creator<GeoPoint> CREATOR = new IndexedParcelCreator();
  public final float latitude;
  public final float longitude;

  public GeoPoint(float latitude, float longitude) {
    // Latitude must be between -90 and 90 and longitude between -180 and 180, inclusive; anything
    // else fails checkArgument.
    Assertions.checkArgument(
        latitude >= -90.0f && latitude <= 90.0f && longitude >= -180.0f && longitude <= 180.0f,
        "Invalid latitude or longitude");
    this.latitude = latitude;
    this.longitude = longitude;
  }

  /**
   * Reads the floats in the order writeToParcel writes them, latitude first. Unlike the other
   * constructor, it does not check the ranges.
   */
  public GeoPoint(Parcel parcel) {
    this.latitude = parcel.readFloat();
    this.longitude = parcel.readFloat();
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || GeoPoint.class != other.getClass()) {
      return false;
    }
    GeoPoint geoPoint = (GeoPoint) other;
    return this.latitude == geoPoint.latitude && this.longitude == geoPoint.longitude;
  }

  @Override
  public final int hashCode() {
    // Equals 31*(527+hash(latitude))+hash(longitude), so equal coordinates always give equal
    // hashes.
    return Float.valueOf(this.longitude).hashCode()
        + ((Float.valueOf(this.latitude).hashCode() + 527) * 31);
  }

  @Override
  public final String toString() {
    return "xyz: latitude=" + this.latitude + ", longitude=" + this.longitude;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    dest.writeFloat(this.latitude);
    dest.writeFloat(this.longitude);
  }
}
