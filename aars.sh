#!/usr/bin/env bash
# Build step (called by pom.xml): Maven puts no AAR on a class path, so this unpacks them.
#   aars.sh main <aar dir> <target dir> <framework-res.apk>
#       unpacks each AAR's classes into target/classes and links the app's and the AARs'
#       resources with aapt into target/resources.ap_, writing the libraries' R classes.
#   aars.sh test <aar dir> <target dir>
#       unpacks the test-scope AARs' classes into target/test-classes.
set -e
mode=$1; aars=$2; out=$3
if [ "$mode" = test ]; then
    mkdir -p "$out/test-classes"
    for aar in "$aars"/*.aar; do
        unzip -p "$aar" classes.jar > "$aar.jar"
        unzip -qo "$aar.jar" -d "$out/test-classes" -x 'META-INF/*'
    done
    exit 0
fi
gen=$out/generated-sources/r
mkdir -p "$out/classes" "$gen"
res=(-S src/main/res)
pkgs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the <id name=".."/> shorthand that some AARs' values use.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's|<id name=("[^"]*")/>|<item type="id" name=\1/>|g' {} +
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$4" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$out/resources.ap_"
# The committed R.java stays the app's R; public.xml pins the same values in the APK.
rm "$gen/com/torrilia/mediaeditor/R.java"
