#!/usr/bin/env bash
# Prepares the Android parts of the build (run by Maven in generate-sources, from the project root):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes into
# target/classes, compiles the app's resources together with theirs with aapt against the given
# framework-res.apk, writes an R class for each library package and points Robolectric at the
# resource apk.
set -euo pipefail
framework=$1
out=target/android
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/aar" "$out/gen" target/classes target/generated-sources/r target/test-classes/com/android/tools

res_args=()
packages=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 rejects <id name="x"/> in a library's values.xml.
        if [ -f "$dir/res/values/values.xml" ]; then
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' "$dir/res/values/values.xml"
        fi
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

rm -rf target/classes/META-INF

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -F "$out/app.apk" -J "$out/gen" --extra-packages "$extra"

# Debian's aapt leaves one R.java at the root of -J: copy it once per library package. The app's
# R and androidx.fragment's R are committed with the sources.
for pkg in "${packages[@]}"; do
    case "$pkg" in com.example.chatvoicereplay|androidx.fragment) continue ;; esac
    dest=target/generated-sources/r/${pkg//.//}
    mkdir -p "$dest"
    sed "s/^package .*;/package $pkg;/" "$(find "$out/gen" -name R.java | head -n 1)" > "$dest/R.java"
done

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
