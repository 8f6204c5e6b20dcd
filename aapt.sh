#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs copied to target/aar, puts their classes on
# the class path (target/classes) and has aapt make R and the resource APK that Robolectric loads.
set -e
cd target
res=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_
