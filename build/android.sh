#!/usr/bin/env bash
# Android part of the Maven build (pom.xml runs it in generate-sources):
# unpacks each AAR's classes onto the class paths, makes the R classes with Debian's aapt
# and writes Robolectric's test_config.properties.
set -euo pipefail
AAPT=${1:-aapt}
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-x

unpack() { # aar, classes folder
  local n x
  n=$(basename "$1" .aar); x=$T/aar-x/$n
  if [ ! -d "$x" ]; then
    mkdir -p "$x"; unzip -qo "$1" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -f "$j" ]; then
        unzip -qo "$j" -d "$2" -x 'module-info.class' 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 2>/dev/null || [ $? = 11 ]
      fi
    done
    # Debian's aapt (v1) reads neither <id name=../> nor the API 31 attribute android:lStar
    if [ -d "$x/res" ]; then
      find "$x/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#android:lStar#android_lStar#g' {} +
    fi
  fi
}

res=(); pkgs=()
for a in $T/aar/main/*.aar; do
  unpack "$a" $T/classes
  n=$(basename "$a" .aar)
  if [ -d $T/aar-x/$n/res ]; then res+=(-S $T/aar-x/$n/res); fi
  p=$(grep -o 'package="[^"]*"' $T/aar-x/$n/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
for a in $T/aar/all/*.aar; do
  if [ ! -f $T/aar/main/$(basename "$a") ]; then unpack "$a" $T/test-classes; fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
# API 29's framework-res has no "microphone" service type (API 30): aapt gets a copy without it
mkdir -p $T/aapt; sed 's/ android:foregroundServiceType="[a-z|]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
$AAPT package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -I $FW -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.cyvolin.chat
EOF
