#!/bin/bash
# Unpacks the support library AARs, links all resources with aapt and writes R.java
set -e
t=target; rm -rf $t/aar-x; mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
S=(-S src/main/res); P=()
for a in $t/aar/*.aar; do
  n=$(basename $a .aar); d=$t/aar-x/$n; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -A src/main/assets -0 "" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  ${extra:+--extra-packages $extra} --min-sdk-version 16 --target-sdk-version 28
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.WelbeNex.hitampink.InsuranceCompanies
P
