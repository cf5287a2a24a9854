#!/bin/bash
# Unpacks every AAR that copy-dependencies left in $1/aar: res, manifest and jars under $1/aars/<name>,
# classes into $1/classes. Rewrites the aapt2-only <id name="x"/> form to one that aapt 1 reads.
set -e
target="$1"
# Robolectric's AARs (androidx.test): classes only, into test-classes for the app's tests.
mkdir -p "$target/test-classes"
find "$target/aar/androidx/test" -name '*.aar' 2>/dev/null | while read -r aar; do
    unzip -q -o -p "$aar" classes.jar > "$target/test-aar.jar"
    unzip -q -o "$target/test-aar.jar" -d "$target/test-classes" -x 'META-INF/*'
done
rm -f "$target/test-aar.jar"
stamp="$target/aars/.done"
[ -f "$stamp" ] && [ "$stamp" -nt "$target/aar" ] && exit 0
rm -rf "$target/aars"; mkdir -p "$target/aars" "$target/classes"
find "$target/aar" -name '*.aar' -not -path '*/androidx/test/*' | sort | while read -r aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aars/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
    done
    if [ -d "$dir/res" ]; then
        grep -rl '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    fi
done
touch "$stamp"
