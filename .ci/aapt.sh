#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes.jar on the class path (target/classes), and runs aapt over the app's and the
# libraries' resources: R.java, the resource apk and Robolectric's test_config.properties.
set -e
T="$1"; FW="$2"; B="$3"
mkdir -p "$T/aar-jars" "$T/aar-res" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=(-S "$B/src/main/res"); PKGS=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar-tmp/$n"
  if [ ! -f "$T/aar-jars/$n.jar" ] || [ "$a" -nt "$T/aar-jars/$n.jar" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -o -q "$a" -d "$d"
    cp "$d/classes.jar" "$T/aar-jars/$n.jar"
  fi
  [ "$n" = monitor ] && continue
  unzip -o -q "$T/aar-jars/$n.jar" -x 'META-INF/*' -d "$T/classes" || [ $? -eq 11 ]
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && PKGS+=("$p")
done
PKGS+=(com.facebook.core com.facebook.login com.adobe.android.ui)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=()
[ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M "$B/src/main/AndroidManifest.xml" \
  "${RES[@]}" "${ASSETS[@]}" -I "$FW" -F "$T/resources.ap_" --extra-packages "$EXTRA"
{
  echo "android_merged_manifest=$B/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$T/resources.ap_"
  [ -d "$B/src/main/assets" ] && echo "android_merged_assets=$B/src/main/assets"
  true
} > "$T/test-classes/com/android/tools/test_config.properties"
