#!/usr/bin/env bash
# Does for the Maven build what Gradle's Android plugin would: puts the AARs' classes on the class
# paths (the app's in target/classes, the tests' in target/test-classes), has aapt make R for the
# app and the libraries, and the compiled resources that Robolectric reads.
# Usage: android-resources.sh TARGET_DIR (the Maven build directory; the AARs copied to aar/main
# for the app and aar/all for the app and its tests).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/unpacked/$name/
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    out=$target/test-classes
    if [ -f "$target/aar/main/$name.aar" ]; then
        out=$target/classes
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        if [ -f "$jar" ]; then
            (cd "$out" && unzip -qqo "$jar")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.garnerex.estudio
PROPS
