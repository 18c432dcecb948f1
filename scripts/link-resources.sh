#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to OUT/aar, with their classes in OUT/classes
# (on the compile and test class paths). Compiles src/main/res and every unpacked AAR's res with Debian's aapt2, links them against the
# API 29 framework with the ids of record (the committed R.java files), writes R for the library
# packages and the resource APK and test_config.properties that Robolectric reads.
set -euo pipefail
out=${1:-target}
fw=/usr/share/android-framework-res/framework-res.apk
work=$out/res-build
rm -rf "$work" "$out/generated-sources/r"
mkdir -p "$work/flat" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

# Stable ids: every resource id of the committed R classes, all in the app's table.
for r in src/main/java/net/gartetix/vpn/R.java src/main/java/androidx/*/R.java; do
  awk '/static final class/ { type = $5 }
       /public static int [A-Za-z0-9_]+ = [0-9]+;/ { gsub(";", "", $6);
         if ($6 + 0 >= 2130706432) printf "net.gartetix.vpn:%s/%s = 0x%08x\n", type, $4, $6 }' "$r"
done > "$work/stable-ids.txt"

for aar in "$out"/aar/*.aar; do
  lib=${aar%.aar}
  if [ ! -d "$lib" ]; then
    unzip -qo "$aar" -d "$lib"
    for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
  fi
done

packages=()
overlays=()
for lib in "$out"/aar/*/; do
  name=$(basename "$lib")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
    aapt2 compile --dir "$lib/res" -o "$work/flat/$name.zip"
    overlays+=(-R "$work/flat/$name.zip")
  fi
done
aapt2 compile --dir src/main/res -o "$work/flat/app.zip"

aapt2 link -o "$out/resources.ap_" -I "$fw" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${overlays[@]}" -R "$work/flat/app.zip" \
  --stable-ids "$work/stable-ids.txt" --java "$out/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --no-version-vectors

# The committed R classes are the ids of record: drop aapt2's copies of them.
rm -f "$out"/generated-sources/r/net/gartetix/vpn/R.java \
      "$out"/generated-sources/r/androidx/cardview/R.java \
      "$out"/generated-sources/r/androidx/recyclerview/R.java

root=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$(cd "$out" && pwd)/resources.ap_
android_custom_package=net.gartetix.vpn
PROPS
