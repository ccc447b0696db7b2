#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class path, makes R and the
# compiled resources with Debian's aapt, tells Robolectric where they are, and makes the site
# stand-in's self-signed HTTPS key store.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
password="$1"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"

res_dirs=()
packages=()
for aar in "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$root/$aar")
        # the AARs that the app itself depends on go with its classes, the others with the tests'
        if [ -f "$target/aars/main/$name.aar" ]; then out="$target/classes"; else out="$target/test-classes"; fi
        [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$root/$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ -f "$target/aars/main/$name.aar" ]; then
        [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$package" ] && packages+=("$package")
    fi
done
extra=$(IFS=:; echo "${packages[*]}:com.facebook")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets -I "$framework" -J "$target/generated-sources/r" -F "$target/app.ap_" \
    --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/app.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.vrfitness.android
PROPS

if [ ! -f "$target/site.p12" ]; then
    keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$target/site.p12" \
        -storepass "$password" -keypass "$password" >/dev/null 2>&1
fi
