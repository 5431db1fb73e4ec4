#!/bin/sh
# Unpacks the AARs' classes into target/classes; aapt makes R and the resource APK for Robolectric.
set -e
cd target
mkdir -p classes generated-sources/r test-classes/com/android/tools
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf $d
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
  -F resources.ap_ --extra-packages ${pkgs#:}
cat > test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$OLDPWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.lorneza.myrpd20Umat
P
