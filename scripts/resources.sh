#!/usr/bin/env bash
# Run by Maven (generate-sources) on the AARs and the apklib that it copied to target/aar: puts
# their classes on the class path (target/classes), the two ViewPagerIndicator sources the app
# uses under target/apklib/src, and makes R for the app and every library package with Debian's
# aapt, plus the resource package Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/libs" "$target/generated-sources/r"
res_args=(-S src/main/res)
packages=()
for archive in "$target"/aar/*.aar "$target"/aar/*.apklib; do
    dir="$target/libs/$(basename "$archive")"
    rm -rf "$dir" && unzip -qo "$archive" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
        done
    else # the apklib: its own old copy of support-v4 stays out
        mkdir -p "$target/apklib/src/com/viewpagerindicator"
        cp "$dir"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java \
            "$target/apklib/src/com/viewpagerindicator/"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
# The first commit holds Manifest.java (the C2D_MESSAGE permission) itself.
rm -f "$target/generated-sources/r/com/rallatix/datefordate/Manifest.java"
