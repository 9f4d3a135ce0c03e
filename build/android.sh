#!/usr/bin/env bash
# Puts the AARs' classes on the class path and compiles the Android resources with Debian's aapt:
# the R classes of the app, of Capacitor and of each library, and the resource apk that
# Robolectric loads. Run by Maven in generate-sources, from the project's root.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
[ -d "$CAP" ] || npm ci --no-audit --no-fund
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/x
res=(-S "$CAP/res")
pkgs=(com.getcapacitor.android)
for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar); x=$T/aar/x/$name
    rm -rf "$x"; unzip -qo "$aar" -d "$x"
    # AARs needed only by the tests go to the test classes.
    out=$T/test-classes; [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
    [ "$out" = $T/classes ] || continue
    if [ -d "$x/res" ]; then
        # aapt v1 reads <id name="x"/> of aapt2 only as an item.
        find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$x/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    # androidx.coordinatorlayout's R is the one committed in src/main/java.
    [ -f "$x/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != androidx.coordinatorlayout ] && pkgs+=("$pkg")
done
# androidx.core declares android:lStar (API 31), which Debian's framework (API 29) lacks: a tiny
# package gives it its public id.
L=$T/lstar; mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $L/res/values/attrs.xml
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -F $L/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $L/lstar.apk \
    "${res[@]}" -A "$CAP/assets" -J $T/generated-sources/r -F $T/resources.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=de.melrivia.iptv
PROPS
