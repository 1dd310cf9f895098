#!/usr/bin/env bash
# Unpacks each AAR (target/aar-files/*.aar) to target/aar/<name>/ and its classes.jar into
# target/classes, then links src/main/res and each AAR's res/ with Debian's aapt:
# writes the R classes (the app's and one per library package) and the resource package.
set -euo pipefail
target=${1:-target}
mkdir -p "$target/classes" "$target/aar"
for aar in "$target"/aar-files/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" -d "$target/classes" && rm -rf "$target/classes/META-INF"; }
  fi
done
out=$target/generated-sources/r
rm -rf "$out"; mkdir -p "$out"
args=(); pkgs=()
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out" -F "$target/resources.ap_" "${assets[@]}"
# The project keeps its own Manifest class.
rm -f "$out"/seesaw/shadowpuppet/co/seesaw/Manifest.java
