#!/usr/bin/env bash
# Build step before compiling: unpacks the AARs, generates R with aapt, writes Robolectric's
# test_config.properties and builds the native stand-ins of stubs/native.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
classes=$target/classes
mkdir -p "$classes" "$target/generated-sources/r" "$target/native" "$target/aar-x"
res_args=()
packages=(com.facebook.react resources)
[ -d "$base/src/main/assets" ] && res_args+=(-A "$base/src/main/assets")
for f in "$aar"/*; do
  name=$(basename "$f")
  case "$name" in
    *.jar) (cd "$classes" && unzip -qo "$f") ;;
    *.aar)
      dir=$target/aar-x/${name%.aar}
      if [ ! -d "$dir" ] || [ "$f" -nt "$dir" ]; then rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$f" -d "$dir"; fi
      [ -f "$dir/classes.jar" ] && (cd "$classes" && unzip -qo "$dir/classes.jar")
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi ;;
  esac
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
  --auto-add-overlay --extra-packages "$extra"
mkdir -p "$classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" \
  "$base/src/main/AndroidManifest.xml" > "$classes/com/android/tools/test_config.properties"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for src in "$base"/stubs/native/*.c; do
  [ -e "$src" ] || continue
  name=$(basename "$src" .c)
  out=$target/native/lib$name.so
  if [ ! -f "$out" ] || [ "$src" -nt "$out" ]; then
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o "$out" "$src" $(sed -n 's|^// LIBS: ||p' "$src")
  fi
done
