#!/usr/bin/env bash
# Run by Maven in generate-sources: the part of an Android build that Maven lacks.
# Arguments: the ASM and ASM commons jars, for Jetify.java.
# Unpacks each AAR's classes into target/classes (jetified, as Android's build does), generates
# the printer's AIDL interfaces from stubs/aidl, runs Debian's aapt once for R (the app's and every
# library's) and the resource apk, and tells Robolectric where that apk and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
gen=$target/generated-sources/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-res" "$gen"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar-res" "$gen"

res_args=() packages=() jars=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$target/aar-res/$name" 2>/dev/null || true
    [ -f "$target/aar-res/$name/classes.jar" ] && jars+=("$target/aar-res/$name/classes.jar")
    [ -d "$target/aar-res/$name/res" ] && res_args+=(-S "$target/aar-res/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar-res/$name/AndroidManifest.xml" | head -n 1)")
done
java -cp "$1:$2" scripts/Jetify.java "$target/classes" "${jars[@]}"

aidl --lang=java -Istubs/aidl -o"$gen" stubs/aidl/woyou/aidlservice/jiuiv5/*.aidl

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galberia.minipos_sunshine
PROPS
