#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aars/NAME/classes.jar (the path its system dependency names)
# in place: classes.jar for the class paths, res/ for aapt;
# then has Debian's aapt make R for the app and the libraries whose code reads their own R,
# and pack the resource table that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aars
framework=${ANDROID_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
res_args=(-S src/main/res)
packages=()
for dir in "$aars"/*; do
  if unzip -Z1 "$dir/classes.jar" classes.jar > /dev/null 2>&1; then   # still the AAR
    mv "$dir/classes.jar" "$dir.aar"
    find "$dir" -mindepth 1 -delete
    unzip -q -o "$dir.aar" -d "$dir" && rm "$dir.aar"
    # aapt reads ids declared as <item type="id">, not the newer <id> tag
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" -I "$framework" \
  -J target/generated-sources/r -F target/resources.ap_
