#!/bin/sh
# Puts the classes of the AARs in target/aar in target/classes and links their resources into R classes
# and target/res.apk, for Robolectric.
set -e
cd target
rm -rf aar/x r
mkdir -p aar/x classes r
res= packages=
for aar in aar/*.aar; do
    dir=aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M ../src/main/AndroidManifest.xml $res --extra-packages "${packages#:}" -J r -F res.apk
javac --release 17 -d classes $(find r -name R.java)
