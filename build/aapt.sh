#!/usr/bin/env bash
# Build step (run by Maven): unpacks the AARs that copy-dependencies left in TARGET/aars,
# puts their classes on the class paths and links the app's resources with Debian's aapt.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
res_args=() packages=()
for kind in main test; do
  [ "$kind" = main ] && classes=$target/classes || classes=$target/test-aar-classes
  mkdir -p "$classes"
  for aar in "$target"/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
    rm -rf "$classes/META-INF"
    [ "$kind" = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt 1 rejects the short <id name="x"/> form
      find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  done
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
