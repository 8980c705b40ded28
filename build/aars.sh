#!/bin/bash
# Gathers the unpacked AARs' classes into target/aar-classes.jar (on the class path) and links the app's
# resources with theirs through Debian's aapt, writing R.java and the resources apk that
# Robolectric loads (through com/android/tools/test_config.properties).
set -e
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes/com/android/tools" "$T/generated-sources/r"
RES=(-S "$B/src/main/res"); PKGS=()
mkdir -p "$T/aars" "$T/aar-classes"; NEW=
for a in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$a" .aar)"; [ -d "$d" ] || unzip -o -q "$a" -d "$d"
done
for d in "$T"/aars/*/; do
  if [ ! -f "$d/.unpacked" ]; then
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -o -q "$j" -d "$T/aar-classes" || true; }; done
    touch "$d/.unpacked"; NEW=1
  fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # AndroidX pieces come only with Play services' and the gestures library's classes, and
  # their attributes clash with the support library's, which the app's views use.
  case "$p" in androidx.*|"") continue ;; esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  PKGS+=("$p")
done
if [ -n "$NEW" ]; then
  # The stand-in in stubs/ takes the place of the real Play services availability check.
  rm -f "$T"/aar-classes/com/google/android/gms/common/GoogleApiAvailability*.class
  rm -f "$T/aar-classes.jar"; (cd "$T/aar-classes" && zip -q -r ../aar-classes.jar .)
fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=io.gallafen.android.client
PROPS
