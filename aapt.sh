#!/bin/bash
# Links src/main/res with the resources of every unpacked AAR through Debian's aapt into target/resources.ap_,
# writes R (constant ids) for the manifest package and the other packages that import R, and the
# test_config.properties through which Robolectric finds the resources and the assets (with the bundled
# add-ons that src/main/addons/build.py builds).
set -e
cd "$(dirname "$0")"
for a in target/aars/*.aar; do
  d=target/aar/$(basename "$a" .aar)
  [ "$d/.unpacked" -nt "$a" ] && continue
  mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d target/classes -x 'META-INF/*'
  # aapt 1 reads only the older form of an id item
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' {} +
  touch "$d/.unpacked"
done
S=(-S src/main/res); P=(com.lannora.dictroid com.lannora.dictroid.lang.zh com.lannora.lib.common)
for d in target/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S+=(-S "$d/res"); P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
# assets: src/main/assets (if any) plus the bundled add-ons built from src/main/addons (README: "Bundled add-ons")
G=target/generated-assets
if [ ! -f $G/.built ] || [ -n "$(find src/main/addons src/main/assets -newer $G/.built 2>/dev/null)" ]; then
  rm -rf $G; mkdir -p $G; [ -d src/main/assets ] && cp -r src/main/assets/. $G/
  python3 src/main/addons/build.py $G; touch $G/.built
fi
A=(-A $G)
rm -rf target/generated-sources/r; mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" "${A[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
{
  echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$PWD/target/resources.ap_"
  echo "android_custom_package=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | cut -d'"' -f2)"
  echo "android_merged_assets=$PWD/$G"
} > target/test-classes/com/android/tools/test_config.properties
