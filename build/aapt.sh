#!/bin/sh
# Unpacks each AAR that Maven copied to $T/aar: its classes into the class folder $C (so that
# javac and the tests see them), its res for aapt. Then aapt makes com.catalistapp.mab.R (and
# the R of the AndroidX libraries) and the resources apk that Robolectric loads through
# com/android/tools/test_config.properties.
# Usage: build/aapt.sh TARGET_DIR CLASSES_DIR FRAMEWORK_RES_APK
set -e
T=$1; C=$2; FW=$3
mkdir -p "$C" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=''; PKGS=''
for a in "$T"/aar/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$a")
  if [ -f "$d/classes.jar" ]; then (cd "$C" && unzip -qo "$d/classes.jar"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
ASSETS=''; [ -d src/main/assets ] && ASSETS='-A src/main/assets'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${PKGS#:}"
{ echo "android_resource_apk=$T/resources.ap_"
  echo "android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml"
  if [ -n "$ASSETS" ]; then echo "android_merged_assets=$(pwd)/src/main/assets"; fi
} > "$T/test-classes/com/android/tools/test_config.properties"
