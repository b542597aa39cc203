#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar and target/aar-test (their classes go to the
# class path, the main ones' res/ to aapt), then has Debian's aapt make R for the app and each
# library package, and the resource package with the assets that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
unpack() { # aar, classes dir
  local dir="${1%.aar}"
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"; }
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
  done
  return 0
}
res_args=() packages=()
for aar in "$out"/aar-test/*.aar; do unpack "$aar" "$out/test-classes"; done
for aar in "$out"/aar/*.aar; do
  unpack "$aar" "$out/classes"
  dir="${aar%.aar}"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
