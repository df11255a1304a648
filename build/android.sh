#!/bin/bash
# Part of the Maven build (generate-sources): puts the AARs' classes on the class path, compiles
# res/ with Debian's aapt into the resource package Robolectric loads, writes the library R
# classes, and makes the TLS key and host-name settings that point the app's backend host here.
set -euo pipefail
base=$1
target=$base/target
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$target/classes/com/android/tools" "$target/aar-res" "$target/generated-sources/r"

libres=() packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
    if [ -d "$dir/res" ]; then
        rm -rf "$target/aar-res/$name" && cp -r "$dir/res" "$target/aar-res/$name"
        # Debian's aapt is aapt1 at API 29: no <id> tag, no android:lStar.
        find "$target/aar-res/$name" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        libres+=(-S "$target/aar-res/$name")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$target/generated-sources/r"/* "$target/app.ap_"
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${libres[@]}" \
    --auto-add-overlay $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") -I "$fw" -F "$target/app.ap_" \
    -J "$target/generated-sources/r" --extra-packages "$extra" --output-text-symbols "$target" 2>&1 \
    | grep -vi warning || true
[ -f "$target/app.ap_" ]
# The app's own R.java stays the project's; aapt's copy of it is dropped.
rm -f "$target/generated-sources/r/com/jaltavik/english11000/R.java"

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.jaltavik.english11000
PROPS

# backend.example resolves to this machine, and the stand-in's certificate is trusted.
printf '%s backend.example\n127.0.0.1 localhost\n::1 localhost\n' "${BACKEND_IP:-127.0.0.1}" > "$target/hosts"
tls=$target/tls
if [ ! -f "$tls/trust.p12" ]; then
    mkdir -p "$tls"
    keytool -genkeypair -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit \
        -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
        -ext SAN=dns:backend.example >/dev/null 2>&1
    keytool -exportcert -keystore "$tls/server.p12" -storepass changeit -alias backend \
        -file "$tls/backend.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -keystore "$tls/trust.p12" -storetype PKCS12 -storepass changeit \
        -alias backend -file "$tls/backend.crt" >/dev/null 2>&1
fi
