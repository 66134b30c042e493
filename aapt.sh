#!/usr/bin/env bash
# Rozbalí AAR knihovny (třídy do target/classes, resp. target/test-classes), slinkuje zdroje aplikace
# s jejich zdroji přes aapt, vytvoří třídy R a nastavení, podle kterého Robolectric zdroje najde.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() balicky=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  [ -e "$aar" ] || continue
  d=$t/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in */main/*) cil=$t/classes ;; *) cil=$t/test-classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$cil"
  if [ -d "$d/res" ]; then
    # aapt zná id jen jako <item type="id" .../>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    balicky+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$t/aar/android-aapt.jar" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${balicky[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<KONEC
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.eltalor.taxi
KONEC
