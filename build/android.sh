#!/usr/bin/env bash
# Android resource step of the Maven build: unpacks the androidx AARs that Maven fetched
# (classes.jar into the class folders, res/ for aapt), runs aapt over src/main/res and the
# AARs' res/ to write R.java and the resource package, and tells Robolectric where they are.
set -euo pipefail
mode=$1 framework=$2
target=target

unpack() { # $1: aar, $2: folder for its classes
    local name dir
    name=$(basename "$1" .aar)
    dir=$target/aars/unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
        # aapt v1 rejects <id name="x"/>
        if [ -d "$dir/res" ]; then
            { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
        fi
    fi
    mkdir -p "$2"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$2"
    fi
}

if [ "$mode" = main ]; then
    res_args=() packages="com.dordelor.android.view.privacy:com.unity3d.player:com.mirotro.sdk.login.aliphone"
    for aar in "$target"/aars/main/*.aar; do
        unpack "$aar" "$target/classes"
        dir=$target/aars/unpacked/$(basename "$aar" .aar)
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        fi
    done
    mkdir -p "$target/generated-sources/r" "$target/android"
    aapt package -f -m --auto-add-overlay \
        -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
        -I "$framework" --extra-packages "$packages" \
        -J "$target/generated-sources/r" -F "$target/android/resources.ap_"
else
    for aar in "$target"/aars/test/*.aar; do
        [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
    done
    mkdir -p "$target/test-classes/com/android/tools"
    cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/android/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
fi
