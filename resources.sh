#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aars and
# target/test-aars, links the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/resources.apk, writes the libraries' R classes and tells Robolectric where all of it is.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/unpacked $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/unpacked/$name
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d $t/classes
  for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d $t/classes; done
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -d "$dir/res/values" ]; then
    # aapt v1 reads neither aapt2's <id name="…"/> nor android:lStar, which its framework (API 29) lacks.
    sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$dir"/res/values/values.xml
    res+=(-S "$dir/res")
  fi
done
for aar in $t/test-aars/*.aar; do
  if [ ! -e "$t/aars/$(basename "$aar")" ]; then
    unzip -p "$aar" classes.jar > $t/test.jar && unzip -q -o $t/test.jar -d $t/test-classes
  fi
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -F $t/resources.apk -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$packages"
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.seldelin.app
EOF
