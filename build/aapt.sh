#!/usr/bin/env bash
# Links the app's resources with those of the libraries (Debian's aapt v1), generates the
# libraries' R classes and puts each AAR's classes on the class path (target/classes).
# Run by Maven in generate-sources; see README.md.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
target=$top/target
aars=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$target/classes"; done
done

# aapt v1 can't read some constructs of newer library resources: rewrite the unpacked copies.
python3 "$top/build/rewrite_library_res.py" "$aars"

args=()
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"

# The first commit's R.java is the app's R; its ids are pinned by res/values/public.xml.
rm -f "$gen/de/tordanix/dzb_app/R.java"
# core 1.9+ inflates colour state lists with its own styleable, which names android:lStar.
sed -i 's/^\(\s*\)public static int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' \
  "$gen/androidx/core/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=de.tordanix.dzb_app
PROPS
