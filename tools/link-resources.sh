#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes on the
# class path (target/classes), links all resources with Debian's aapt into target/resources.ap_,
# generates the libraries' R classes and tells Robolectric where the app's resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
gen=$t/generated-sources/r
rm -rf "$t/aar" "$gen"; mkdir -p "$t/aar" "$t/classes" "$gen" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt rejects <id name="..."/> in values; <item type="id"> says the same.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name=\("[^"]*"\)/>#<item type="id" name=\1/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# src/ keeps the app's own R.java.
rm -f "$gen/com/ixvodex/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOP
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ixvodex.app
EOP
