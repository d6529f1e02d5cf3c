#!/bin/bash
# Build step run by Maven (generate-sources): puts the library AARs' classes on the class paths,
# rewrites their res for Debian's aapt v1, and links R and the resource APK for Robolectric.
set -e
FRAMEWORK="$1"; T=target; X=$T/aar-x; mkdir -p $X $T/classes $T/test-classes $T/generated-sources/r
pkgs=(); resdirs=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  n=$(basename "$aar" .aar); scope=$(basename "$(dirname "$aar")")
  [ "$scope" = test ] && [ -f "$T/aar/main/$n.aar" ] && continue
  d=$X/$n; out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -exec perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
        s/<attr format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g;
        s/<dimen name="([^"]+)">(\d+)%<\/dimen>/<item type="fraction" name="$1">$2%<\/item>/g' {} +
    fi
  fi
  [ "$scope" = main ] && [ -d "$d/res" ] && { resdirs+=(-S "$d/res"); pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")"); }
done
ids=$X/_ids/res/values; mkdir -p $ids
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res $X/*/res 2>/dev/null | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'; echo '</resources>'; } > $ids/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -S $X/_ids/res \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
