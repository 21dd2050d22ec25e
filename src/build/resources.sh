#!/usr/bin/env bash
# Build step run by Maven: unpacks the support library's AARs (their classes join target/classes,
# or target/aar/test-classes for the test AARs), makes R and the resource package with Debian's
# aapt from the app's res and theirs, and writes the file through which Robolectric finds them.
set -euo pipefail
cd "$1"
t=$PWD/target
rm -rf "$t/aar/unpacked" "$t/aar/test-classes"
mkdir -p "$t/aar/unpacked" "$t/aar/test-classes" "$t/classes" "$t/generated-sources/r" "$t/android/assets" \
  "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for scope in main test; do
  for aar in "$t/aar/$scope"/*.aar; do
    dir=$t/aar/unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    classes=$t/classes
    [ "$scope" = test ] && classes=$t/aar/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/android/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/android/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$t/android/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/android/assets
android_custom_package=info.obneto.a2beasy
PROPERTIES
