#!/usr/bin/env bash
# Called by pom.xml before compile: unpacks each AAR that Maven copied under AARS, puts its classes
# into CLASSES, and runs Debian's aapt over the app's and the AARs' resources, writing R into GEN
# and the resource APK (Robolectric's android_resource_apk) to APK.
# Usage: aapt.sh AARS CLASSES GEN APK
set -e
aars=$1 classes=$2 gen=$3 apk=$4
mkdir -p "$classes" "$gen"
res='' pkgs=''
for f in $(find "$aars" -name '*.aar' | sort); do
  aar=${f%.aar}
  [ -d "$aar" ] || { mkdir -p "$aar"; (cd "$aar" && jar xf "$f"); }
  for j in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$j" ] && (cd "$classes" && jar xf "$j")
  done
  [ -d "$aar/res" ] && res="$res -S $aar/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  # android.support.transition's R is in src/main/java from the first commit.
  if [ -s "$aar/R.txt" ] && [ "$pkg" != android.support.transition ]; then pkgs="$pkgs:$pkg"; fi
done
rm -rf "$classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" --extra-packages "${pkgs#:}"
