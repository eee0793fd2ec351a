#!/usr/bin/env bash
# Unpacks the support library's AARs (Maven puts no AAR on a class path) and makes R and the
# resource apk with Debian's aapt. Run by the pom: "build-res.sh FRAMEWORK_RES_APK" before compiling,
# "build-res.sh --test" before the tests (Robolectric's own AARs).
set -euo pipefail
target=target
unpack_classes() { # $1 = folder of AARs, $2 = class folder
    mkdir -p "$2"
    find "$1" -name '*.aar' | sort | while read -r aar; do
        dir="$target/aar-unpacked/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
        echo "$dir"
    done
}
if [ "${1:-}" = "--test" ]; then
    unpack_classes "$target/test-aars" "$target/test-classes" > /dev/null
    exit 0
fi
res_args=() packages=()
for dir in $(unpack_classes "$target/aars" "$target/classes"); do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
mkdir -p "$target/generated-sources/r" src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$1" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/app.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/app.ap_
android_custom_package=net.mivorio.dev710560.app826776
PROPS
