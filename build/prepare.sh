#!/usr/bin/env bash
# Puts the AARs' classes on the class path, makes R with Debian's aapt and points Robolectric at the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
rm -rf $t/aar-x && mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
extra=com.melvarex.fcad:com.melvarex.viewer.core
res=()
for aar in $t/aars/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || true
  if [ -s "$d/R.txt" ]; then
    extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
printf 'android_resource_apk=%s\nandroid_custom_package=com.melvarex.pourlascience\n' "$(cd "$t" && pwd)/resources.ap_" \
  > $t/test-classes/com/android/tools/test_config.properties
# The native stand-ins (stubs/native) for java.library.path, against the JDK's JNI headers and poppler-glib.
jni=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/include
mkdir -p $t/native
gcc -shared -fPIC -O2 -I"$jni" -I"$jni/linux" stubs/native/native_utils.c -o $t/native/libnative_utils.so
gcc -shared -fPIC -O2 -I"$jni" -I"$jni/linux" $(pkg-config --cflags poppler-glib) stubs/native/pdf_viewer.c \
  -o $t/native/libpdf_viewer.so $(pkg-config --libs poppler-glib cairo)
