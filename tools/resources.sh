#!/usr/bin/env bash
# Unpacks the AndroidX aars that Maven copied to target/aars, puts their classes on the class
# path (target/classes) and runs aapt once over the app's and the aars' resources: R.java for
# every package, and target/resources.ap_ (with the assets) for Robolectric.
set -e
cd "$(dirname "$0")/.."
base=$(pwd)
out=target
mkdir -p $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
res_args=()
packages=()
for aar in $out/aars/*.aar; do
  dir=$out/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out/classes -x 'META-INF/*' > /dev/null 2>&1
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $out/generated-sources/r --extra-packages "$extra" -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
PROPS
