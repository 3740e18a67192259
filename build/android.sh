#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes onto the class paths, res/ for aapt) and runs aapt:
# R for every package the code takes R from, and the resource APK that Robolectric loads.
# Arguments: project dir, build dir, framework-res.apk to link against.
set -euo pipefail
base="$1"; out="$2"; framework="$3"
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/aar"
res_dirs=()
packages="games.my.mrgs.advertising:games.my.mrgs.billing:games.my.mrgs.gc:games.my.mrgs.gdpr"
packages="$packages:games.my.mrgs.showcase:games.my.mrgs.support:com.my.ifly.obbdownloaderimpl"
unpack() { # aar, classes dir
    local name dir
    name=$(basename "$1" .aar); dir="$out/aar/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF'
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 reads no <id name="x"/> form.
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_dirs+=(-S "$dir/res")
        local pkg
        pkg=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages="$packages:$pkg"
    fi
}
for aar in "$out"/aars/main/*.aar; do [ -e "$aar" ] && unpack "$aar" "$out/classes"; done
saved_res=("${res_dirs[@]}"); saved_packages="$packages"
for aar in "$out"/aars/test/*.aar; do [ -e "$aar" ] && unpack "$aar" "$out/test-classes"; done
res_dirs=("${saved_res[@]}"); packages="$saved_packages"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_dirs[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    --extra-packages "$packages" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_"
