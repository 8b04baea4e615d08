#!/bin/bash
# Unpacks every AAR that Maven copied into <build dir>/aar: its classes go into <build dir>/classes, its
# resources are linked with the app's into R.java for each package (the app's own three R packages
# included) and the resource table the tests load.
set -e
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
args=(-S src/main/res)
[ -d src/main/assets ] && args+=(-A src/main/assets)
pkgs=(com.meltevia.nueecore com.meltevia.loadcell.prod)
mkdir -p "$T/classes" "$T/generated-sources/r"
for f in "$T"/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$f")
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "$d/classes.jar")
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/resources.ap_"
