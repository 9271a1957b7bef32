#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the served AARs that
# copy-dependencies put in target/aar, puts their classes into target/classes, and makes R for the
# app and each AAR, plus the compiled resources target/app.ap_ that Robolectric reads, with
# Debian's aapt (packages aapt and android-framework-res).
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
rm -rf target/aar-x target/generated-sources/r
mkdir -p target/aar-x target/classes target/generated-sources/r
res=()
packages=()
for aar in target/aar/*.aar; do
    dir=$root/target/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$root/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd target/classes && jar xf "$jar"); fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name="..."/> nor the API 31 attribute android:lStar.
        if [ -f "$dir/res/values/values.xml" ]; then
            sed -i -e 's|<id name=|<item type="id" name=|g' -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' \
                "$dir/res/values/values.xml"
        fi
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/app.ap_
