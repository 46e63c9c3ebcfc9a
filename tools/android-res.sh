#!/usr/bin/env bash
# Runs from Maven (exec-maven-plugin, phase generate-sources), after
# maven-dependency-plugin:copy-dependencies has copied the AARs into target/aar/main/ (compile
# scope) and target/aar/all/ (test scope, i.e. all of them).
#  1. unzips each AAR into target/aar/exploded/<name>/ and puts its classes.jar (and libs/*.jar)
#     on the class paths: those of compile-scope AARs are extracted into target/classes, those of
#     test-only AARs (androidx.test:monitor...) into target/test-classes;
#  2. runs aapt over the app's res/ plus every AAR's res/: R.java for the app package and for every
#     library package (--extra-packages), and a binary resources apk for Robolectric;
#  3. writes com/android/tools/test_config.properties onto the test class path for Robolectric.
# Usage: android-res.sh BASEDIR TARGET_DIR APP_PACKAGE FRAMEWORK_RES_APK
set -euo pipefail
base=$1 target=$2 app_pkg=$3 framework=$4

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

main_aars=$target/aar/main all_aars=$target/aar/all
out=$target/android gen=$target/generated-sources/r
classes=$target/classes test_classes=$target/test-classes
mkdir -p "$out" "$classes" "$test_classes/com/android/tools"
rm -rf "$gen"; mkdir -p "$gen"

unzip_to() { # archive dir
  local a=$1 d=$2
  if command -v unzip >/dev/null; then unzip -qo "$a" -d "$d"
  else (cd "$d" && jar xf "$a"); fi
}
explode() { # aar -> prints its exploded dir
  local dir=$target/aar/exploded/$(basename "$1" .aar)
  if [ ! -d "$dir" ] || [ "$1" -nt "$dir" ]; then rm -rf "$dir"; mkdir -p "$dir"; unzip_to "$1" "$dir"; fi
  echo "$dir"
}
extract_classes() { # exploded-aar-dir dest-dir
  local jar
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip_to "$jar" "$2"; fi
  done
}

# 1. classes
main_dirs=()
for f in "$main_aars"/*.aar; do
  d=$(explode "$f"); main_dirs+=("$d"); extract_classes "$d" "$classes"
done
for f in "$all_aars"/*.aar; do
  [ -f "$main_aars/$(basename "$f")" ] || extract_classes "$(explode "$f")" "$test_classes"
done

# ExFilePicker's Glide 3.7 moved out of Glide 4.8's way (see tools/RelocateGlide3.java)
g3=$target/glide3
java -cp "$g3/asm.jar:$g3/asm-commons.jar" "$base/tools/RelocateGlide3.java" "$g3/glide.jar" "$classes"

# 2. aapt: app res/ first (it wins), then the support library AARs' res/, then the other AARs';
#    R.java for every AAR whose R.txt is not empty
res_dirs=("$base/src/main/res") extra=()
for d in "${main_dirs[@]}"; do
  if [ -d "$d/res" ] && [[ $(basename "$d") == com.android.support.* ]]; then res_dirs+=("$d/res"); fi
done
for d in "${main_dirs[@]}"; do
  if [ -d "$d/res" ] && [[ $(basename "$d") != com.android.support.* ]]; then res_dirs+=("$d/res"); fi
done
for d in "${main_dirs[@]}"; do
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -n "$p" ] && [ "$p" != "$app_pkg" ]; then extra+=("$p"); fi
  fi
done
extra_csv=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
res_args=()
for d in "${res_dirs[@]}"; do res_args+=(-S "$d"); done

assets_args=()
[ -d "$base/src/main/assets" ] && assets_args=(-A "$base/src/main/assets")
cp "$base/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$out/AndroidManifest.xml" \
  "${assets_args[@]}" \
  -I "$framework" \
  "${res_args[@]}" \
  -J "$gen" \
  --extra-packages "$extra_csv" \
  -F "$out/resources.ap_"
{ set +x; } 2>/dev/null

# 3. Robolectric (binary resources) finds the app through this file on the test class path.
#    4.18.1 reads android_merged_manifest, android_resource_apk and android_custom_package only;
#    assets are read from the apk (aapt -A above), android_merged_assets is written for completeness.
cat > "$test_classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-res: ${#main_dirs[@]} AARs, R packages: $app_pkg:$extra_csv"
