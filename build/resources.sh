#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes go into target/classes) and runs Debian's aapt over the
# app's resources and theirs: R.java for every package, compiled into target/classes, and the resource
# package target/resources.ap_ that Robolectric loads.
set -euo pipefail
target=target
rm -rf "$target/aar-unpacked" "$target/gen"
mkdir -p "$target/aar-unpacked" "$target/gen" "$target/classes"
res_args=() packages=()
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know AAPT2's <id name="x"/> in values.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/gen" \
  ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/gen" -name R.java)
