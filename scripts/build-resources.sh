#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar: their classes go to
# target/classes (main) or target/aar-test-classes (test, which surefire adds to its class path), their resources are linked with the app's
# by Debian's aapt into target/gen/**/R.java and target/resources.ap_, and the file by which
# Robolectric finds the app is written to the test class path.
set -euo pipefail
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
rm -rf $t/aarx $t/gen $t/aar-test-classes
mkdir -p $t/aarx $t/gen $t/classes $t/aar-test-classes $t/test-classes/com/android/tools
res=()
pkgs=()
for kind in main test; do
  for aar in $t/aar/$kind/*.aar; do
    d=$t/aarx/$(basename "$aar" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "../../../$aar")
    if [ -f "$d/classes.jar" ]; then
      out=$t/classes
      [ $kind = test ] && out=$t/aar-test-classes
      (cd $out && jar xf "../../$d/classes.jar")
    fi
    if [ $kind = main ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework_res" -J $t/gen -A src/main/assets --extra-packages "$extra" -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.brivorio.ringtonesdragonballforandroid\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
