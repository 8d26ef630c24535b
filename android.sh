#!/bin/sh
# Unpacks the classes of each aar dependency and builds R and the resource table with aapt (with the
# resources of the support aars and of WorkManager's; androidx.core's would clash with support-compat's).
# The R classes of the code's other packages come from the same res/ (--extra-packages); com.evlato.sdk.loaddex.R
# is a source file of its own, its numbers pinned by res/values/public.xml.
set -e
mkdir -p target/generated-sources/r target/classes target/test-classes/com/android/tools src/main/assets
res=""; pkgs="com.ixtenix.talkingfriends:com.ixtenix.funnetworks:com.bradedex.privacy.agreement:com.ixtenix.soundtouch"
pkgs="$pkgs:com.ixtenix.talkingfriends.view.puzzle:com.ixtenix.talkingfriendslib.roulette:com.ixtenix.talkingfriends.bradedex"
pkgs="$pkgs:org.litepal:com.ixtenix.ads"
for a in target/aars/*.aar; do
  [ -e "$a" ] || continue
  n=$(basename "$a" .aar); d=target/aars/$n
  mkdir -p $d && unzip -q -o "$a" -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d target/classes -x 'META-INF/*'
  case $n in androidx.work.*|androidx.startup.*) ;; androidx.*) continue;; esac
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then res="$res -S $d/res"; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); pkgs="$pkgs:$p"; fi
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages $pkgs -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
{ echo "android_resource_apk=$(pwd)/target/resources.ap_"; echo "android_merged_assets=$(pwd)/src/main/assets"; } \
  > target/test-classes/com/android/tools/test_config.properties
