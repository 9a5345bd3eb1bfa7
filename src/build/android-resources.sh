#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class paths, resources for aapt), then links the
# app's resources with every library's through Debian's aapt v1 and writes the library R classes and
# Robolectric's test_config.properties. The given src/main/java/.../R.java stays the app's R:
# src/main/res/values/public.xml pins its ids, and aapt's own app R.java is dropped.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
out=$1
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

unpack() {  # $1 aar, $2 classes dir; prints the unpacked folder
  local d="$out/aar/$(basename "$1" .aar)"
  mkdir -p "$d" && (cd "$d" && unzip -qo "$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && unzip -qo "$j")
  done
  echo "$d"
}

res=() pkgs=()
for a in "$out"/aars/main/*.aar; do
  d=$(unpack "$a" "$out/classes")
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name=".."/> in library values.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    case "$a" in */material-*) res=(-S "$d/res" "${res[@]}") ;; *) res+=(-S "$d/res") ;; esac
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in "$out"/aars/all/*.aar; do
  [ -f "$out/aars/main/$(basename "$a")" ] || unpack "$a" "$out/test-classes" >/dev/null
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$fw" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/app.ap_"
rm -f "$out/generated-sources/r/com/zaltalia/videodownloader/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/app.ap_
android_custom_package=com.zaltalia.videodownloader
CFG
