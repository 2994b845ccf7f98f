/*
 * Holds one boolean config flag, registered once in the static block under the measurement
 * synthetic-data key with default false; isEnabled reads its current value.
 */
package app.measurement.flags;

import android.net.Uri;

public final class SyntheticDataMitigationFlag implements SyntheticDataMitigationConfig {
  public static final ConfigFlag syntheticDataMitigation;

  static {
    Uri uri = FlagUris.contentUri();
    syntheticDataMitigation = (ConfigFlag) new FlagFactory(uri, false, true).createFlag("measurement.collection.synthetic_data_mitigation", false);
  }

  @Override
  public final boolean isEnabled() {
    return (Boolean) syntheticDataMitigation.get();
  }
}
