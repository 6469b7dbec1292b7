#!/usr/bin/env bash
# Android build step that Maven lacks: unpacks the AAR dependencies (copied by
# maven-dependency-plugin into TARGET/aar/{main,test}) and builds the resources with Debian's aapt.
#  - each AAR's classes.jar and libs/*.jar go to TARGET/classes (test-only AARs: TARGET/test-classes);
#  - the app's res/ and every library's res/ make TARGET/resources.ap_ (read by Robolectric) and
#    the R classes of the library packages (TARGET/generated-sources/r). The app's own R class is
#    the committed src/main/java/.../R.java; aapt's copy of it is dropped.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RES="$T/aar-res"; GEN="$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes" "$RES" "$GEN"

unpack_classes() { # aar, destination
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' -d "$2" 2>/dev/null || true
  done
  rm -rf "$tmp"
}

packages=() sflags=()
for aar in "$T"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack_classes "$aar" "$T/classes"
  dir="$RES/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  [ -d "$dir/res" ] || continue
  # aapt v1 on the API 29 framework: no android:lStar (API 31), no aapt2 shorthand <id name="x"/>.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<attr name="android:lStar"/>##g' \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages+=("$pkg"); sflags+=(-S "$dir/res")
done

for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" "$T/test-classes"
done

assets=()
[ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${sflags[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -J "$GEN" -F "$T/resources.ap_"
rm -f "$GEN/com/lormevik/dogagunlugu/R.java"
