#!/usr/bin/env bash
# Unzips the AARs that Maven copied, puts their classes on the class path and builds R and the
# resource table with aapt, then tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target} debug=${2:-false}
rm -rf $t/aar $t/generated-sources/r && mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --custom-package media.itsme.common --extra-packages "$extra" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=media.itsme.common
P
# The BuildConfig that an Android build generates for a debug build (the code reads DEBUG by reflection).
cat > $t/generated-sources/r/media/itsme/common/BuildConfig.java <<J
package media.itsme.common;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "media.itsme";
  public static final int VERSION_CODE = 170012;
  public static final String VERSION_NAME = "1.7.9";
}
J
# The app's own BuildConfig (<package>.BuildConfig), whose fields the code reads by reflection:
# BUILD_DEBUG from the Maven property buildDebug; DEBUG as above, as this build is not minified.
mkdir -p $t/generated-sources/r/media/itsme
cat > $t/generated-sources/r/media/itsme/BuildConfig.java <<J
package media.itsme;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "media.itsme";
  public static final boolean BUILD_DEBUG = Boolean.parseBoolean("$debug");
}
J
