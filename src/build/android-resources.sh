#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources):
# unpacks the AARs' classes onto the class paths and runs aapt over the app's
# and the AARs' resources, writing R.java files and the resource APK Robolectric loads.
set -euo pipefail
target=$1
gen=$2
base=$(cd "$(dirname "$0")/../.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/aars" "$gen"

# unpack <aar list file> <classes dir>: prints each unpacked AAR folder
unpack() {
  local list=$1 dest=$2 aar rel dir jar
  [ -s "$list" ] || return 0
  { tr ':' '\n' < "$list"; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    rel=${aar#*/repository/}
    dir="$target/aars/$(dirname "$rel" | tr '/' '_')"
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
      done
      touch "$dir/.done"
    fi
    echo "$dir"
  done
}

unpack "$target/test-aars.txt" "$target/test-classes" > /dev/null
args=()
packages=()
for dir in $(unpack "$target/aars.txt" "$target/classes"); do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")

tmp="$target/r-tmp"
rm -rf "$tmp" && mkdir -p "$tmp"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${args[@]}" ${extra:+--extra-packages "$extra"} \
  -J "$tmp" -F "$target/resources.ap_"
# copy only what changed, so that javac doesn't recompile everything
(cd "$tmp" && find . -name R.java) | while read -r f; do
  if ! cmp -s "$tmp/$f" "$gen/$f"; then
    mkdir -p "$(dirname "$gen/$f")" && cp "$tmp/$f" "$gen/$f"
  fi
done
