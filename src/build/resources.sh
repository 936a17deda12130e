#!/usr/bin/env bash
# Puts the classes of every AAR in target/aar on the class path (target/classes), links the app's and the
# AARs' resources with Debian's aapt2 into target/resources.apk (the apk Robolectric reads) and writes the
# R classes of the library packages to target/generated-sources/r. The app's own R is the hand-written one.
set -euo pipefail
T=target
rm -rf "$T/aar-x" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/flat" "$T/generated-sources/r" "$T/classes"

overlays=()
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$T/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    overlays+=(-R "$T/flat/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

(cd "$T/android14" && rm -f ../android14.apk && zip -q -0 ../android14.apk resources.arsc AndroidManifest.xml)
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$T/android14.apk" --manifest src/main/AndroidManifest.xml \
  "${overlays[@]}" -R "$T/flat/app.zip" --auto-add-overlay "${assets[@]}" \
  --java "$T/generated-sources/r" --extra-packages "$extra" -o "$T/resources.apk"
rm -f "$T/generated-sources/r/com/velsarel/kiosklauncher/R.java"
