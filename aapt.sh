#!/bin/sh
# Unpacks each AAR of target/aar, then builds with Debian's aapt the resource apk that
# Robolectric reads and R for the app's packages and for each AAR's package.
set -e
T=target
for a in "$T"/aar/*.aar; do
  d="${a%.aar}"
  [ -d "$d" ] || { mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$a")"); }
done
pkgs=com.garralix.android.common:com.garralix.android.emojicon
S=""
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] || continue
  S="$S -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$pkgs" \
  > "$T/aapt.log" 2>&1 || { grep -v "nothing matches\|skipping" "$T/aapt.log"; exit 1; }
