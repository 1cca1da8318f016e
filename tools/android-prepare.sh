#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar on the class path (target/classes), links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into R and target/resources.ap_ (assets
# packed in), and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar-x" "$T/assets" "$T/generated-sources/r" "$T/test-config/com/android/tools"

res=()
pkgs=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*' 'module-info.class' || [ $? -eq 11 ]  # 11: nothing to exclude
    fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows no aapt2-style <id name="x"/>.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
    res+=(-S "$d/res")
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done

# Capacitor's assets, then the app's, then the Robolectric host's overrides (src/test/assets).
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
[ -d src/test/assets ] && cp -r src/test/assets/. "$T/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/resources.ap_"

cat > "$T/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.mirirex.app
EOF
