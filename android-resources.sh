#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' classes on the class paths and makes R with aapt.
# Usage: android-resources.sh <build directory>
set -euo pipefail
cd "$(dirname "$0")"
build=$1
aars=$build/aar
packages=()
resources=()

for aar in "$aars"/test/*.aar; do
    name=$(basename "$aar" .aar)
    into=$build/test-classes
    [ -f "$aars/main/$name.aar" ] && into=$build/classes
    out=$aars/unzipped/$name
    rm -rf "$out" && mkdir -p "$out" "$into"
    unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$into"
    done
    if [ "$into" = "$build/classes" ] && [ -d "$out/res" ]; then
        # aapt 10 reads neither <id name=".."/> nor a format on an android: attr.
        find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
        resources+=(-S "$out/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
done

mkdir -p "$build/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$build/generated-sources/r" -F "$build/resources.ap_"
