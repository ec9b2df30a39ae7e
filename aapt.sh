#!/bin/sh
# Build step, run by Maven (pom.xml): unpacks the support library's AARs, puts their classes on
# the class path, and has Debian's aapt make R and the resource apk from this app's res and theirs.
# Usage: sh aapt.sh TARGET_DIR
set -e
t=$(cd "$1" && pwd)
res= pkgs=
mkdir -p "$t/classes"
for a in "$t"/aar/*.aar; do
    d=${a%.aar}
    mkdir -p "$d"
    (cd "$d" && jar xf "$a")
    (cd "$t/classes" && jar xf "$d/classes.jar")
    if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then res="$res -S $d/res"; fi
    if [ -s "$d/R.txt" ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
mkdir -p "$t/classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" rocks.gorjan.readmynotifications \
    > "$t/classes/com/android/tools/test_config.properties"
