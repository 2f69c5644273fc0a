#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root, after copy-dependencies put the AARs in
# target/aars. Puts each AAR's classes into target/classes, makes R with Debian's aapt over the app's,
# Capacitor's and the AARs' resources, packs the resource apk with the merged assets, and tells
# Robolectric where the manifest and that apk are.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$T/classes" "$T/aar" "$T/generated-sources/r" "$T/assets" "$T/test-classes/com/android/tools"

res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -qo "$jar" -x 'META-INF/*' -d "$T/classes" || [ $? -eq 11 ]
        done
        # aapt 1 does not know the <id name="x"/> short form.
        [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' \
            -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done

# androidx.core uses android:lStar (API 31), which the API 29 framework-res lacks: a one-attribute
# "android" package with its real id stands in for it.
L="$T/lstar"
if [ ! -f "$L/lstar.apk" ]; then
    mkdir -p "$L/res/values"
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
    cat > "$L/res/values/public.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
    aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L/lstar.apk"
fi

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -I "$L/lstar.apk" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.sydelin
EOF
