#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes) and runs aapt over the app's and the AARs' resources to make R.java.
set -euo pipefail
root=${1:-$(cd "$(dirname "$0")/.." && pwd)}
target="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar-unpacked" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            # exit code 11: the jar holds nothing but META-INF
            unzip -q -o "$jar" -d "$target/classes" -x "META-INF/*" >/dev/null || [ $? -eq 11 ]
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -I "$framework" \
    -F "$target/resources.apk" \
    --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.obdarix.pos.teatime
PROPS
