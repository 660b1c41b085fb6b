#!/usr/bin/env bash
# Called by the Maven build (antrun, generate-sources): unpacks the AARs that Maven copied into
# target/aars, puts their classes into target/classes (test AARs into target/test-classes), and
# runs Debian's aapt to make the R classes and the resource package target/app.ap_ that
# Robolectric reads. Arguments: Capacitor's src/main folder, the build folder.
set -euo pipefail
capacitor=$1
target=$2
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/tmp" "$target/assets" "$target/generated-sources/r"
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    for aar in "$target/aars/$kind"/*.aar; do
        dir=$target/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$kind" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt v1 reads no <id name="x"/> in values files.
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' {} +
            res+=(-S "$dir/res")
        fi
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    done
done
cp -r "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    "${res[@]}" -A "$target/assets" -I "$target/aapt/framework.jar" \
    --extra-packages "$packages" -F "$target/app.ap_"
# The app keeps its own R.java, numbers as they are.
rm "$target/generated-sources/r/com/belrenix/shortdrama/R.java"
