#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin does: unpacks the AARs that Maven copied
# into target/aar (their classes into target/classes) and target/test-aar (into target/test-classes),
# runs Debian's aapt over the app's, Capacitor's and the libraries' resources and assets, and
# writes every library's R class, the resource apk and Robolectric's test_config.properties.
# Run from the project's folder with Capacitor's src/main folder as the argument.
set -euo pipefail
capacitor=$1
target=$PWD/target
rm -rf "$target/aar-unpacked" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/assets" \
    "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # aar, folder its classes go to
    local dir=$target/aar-unpacked/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    echo "$dir"
}

for aar in "$target"/test-aar/*.aar; do unpack "$aar" "$target/test-classes" >/dev/null; done

res=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$(unpack "$aar" "$target/classes")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] || continue
    # aapt v1 knows neither the short form <id name="x"/> nor android:lStar (API 31; its framework is API 29).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
done

cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
# Capacitor's package goes first so that aapt writes no second R for the app, which has its own.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -A "$target/assets" -J "$target/generated-sources/r" -F "$target/resources.apk"

# Puts android:lStar (0x01010647) back into ColorStateListItem after the other framework attributes,
# shifting the later indexes, as an API 31 aapt would have written it.
find "$target/generated-sources/r" -name R.java -exec perl -0pi -e '
    s{(int\[\] ColorStateListItem = \{\s*)((?:0x0101[0-9a-f]{4},\s*)*)}{
        my ($head, $framework) = ($1, $2); $at = () = $framework =~ /0x/g; "$head${framework}0x01010647, "}e;
    s{(ColorStateListItem_\w+ = )(\d+);}{$1 . ($2 >= $at ? $2 + 1 : $2) . ";"}ge;
    s{(\n(\s*)public static final int ColorStateListItem_alpha = )}{\n$2public static final int ColorStateListItem_android_lStar = $at;$1};
' {} +

echo "android_resource_apk=$target/resources.apk" > "$target/test-classes/com/android/tools/test_config.properties"
