#!/usr/bin/env bash
# Does at build time what Android's build tools would: explodes the .aar files that
# maven-dependency-plugin copied (their classes into the class folders) and packages the app's
# resources with theirs through Debian's aapt, writing every package's R class.
# Usage: android-res.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")" && pwd)
work=$target/aar/exploded
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

explode() { # AAR CLASSES_DIR: prints the folder it was unpacked to
    local dir=$work/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
    echo "$dir"
}

res=() packages=()
for aar in "$target"/aar/main/*.aar; do
    dir=$(explode "$aar" "$target/classes")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] || continue
    # This aapt (API 29) knows neither <id name=...> nor android:lStar.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's/<id name=("[^"]*") *\/>/<item type="id" name=\1\/>/g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
done
# Aars that only the tests use (Robolectric's androidx.test) go to the test classes.
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || explode "$aar" "$target/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
