#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes,
# test AARs into target/test-classes) and runs Debian's aapt over the app's res/ and theirs, making
# R.java for the app and each AAR package and the resources package Robolectric reads.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=(-S src/main/res)
pkgs=()
unjar() { unzip -qq -o "$1" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]; }
unpack() { # aar, classes folder
  local aar=$1 out=$2 dir=$T/aar/$(basename "$1" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" "$out"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$out"; done
  if [ "$out" = "$T/classes" ]; then
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
  return 0
}
for a in "$T"/aars/main/*.aar; do [ -f "$a" ] && unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes"; done
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" "${asset_args[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" ${extra:+--extra-packages "$extra"}
