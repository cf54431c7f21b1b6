#!/bin/sh
# Run by exec-maven-plugin at generate-sources, right after maven-dependency-plugin copied every
# resolved AAR to target/aars/. Maven puts no AAR on a class path, so this script
#  1. unzips each AAR to target/aars/<name>/ and its classes.jar and libs/*.jar into target/classes,
#     which kotlinc, javac and surefire all have on their class path;
#  2. runs Debian's aapt (framework-res.apk = API 29) over src/main/res plus every AAR's res/ and writes
#     R.java for the app package and for each library package (--extra-packages) under
#     target/generated-sources/r, and the binary resource apk target/resources.ap_ that Robolectric loads
#     (see src/test/resources/com/android/tools/test_config.properties).
set -eu
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r

res="" pkgs=""
for aar in $T/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d $T/classes; fi
  done
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
  if [ -s "$dir/R.txt" ]; then   # a library with resources: its classes use <its package>.R
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done

# aapt 1 is stricter than the aapt2 that built these AARs; rewrite what it rejects:
#   <id name=..> (aapt2 shorthand, lifecycle/savedstate)        -> <item type="id" name=..>
#   <attr format=.. name="android:x"/> in a declare-styleable   -> no format (aapt1: "already defined"; constraintlayout)
#   strings with several %s (osmdroid)                          -> formatted="false" (only turns aapt's check off)
#   "@id/x" used in a layout before its "@+id/x" (material)     -> "@+id/x"
find $T/aars -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
  -e '/formatted=/!s/<string name=/<string formatted="false" name=/g' {} +
find $T/aars -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

# com/github/florent37/singledateandtimepicker/dialog/BottomSheetHelper.kt, a helper copied from that library, reads the library's
# R (R.id.bottom_sheet_background): it is made from the app's own res like the other R classes.
pkgs="$pkgs:com.github.florent37.singledateandtimepicker"

# The app's res comes first: with several -S, the first match wins.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res $res \
  --extra-packages "${pkgs#:}" \
  -J $T/generated-sources/r -F $T/resources.ap_
