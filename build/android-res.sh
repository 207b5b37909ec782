#!/usr/bin/env bash
# Links the app's res and assets with every unpacked AAR's res into the resource APK that
# Robolectric reads (aapt v1), writes the AARs' R classes, the test config naming the APK, and the
# empty msaoaidsec library that the OAID stand-in's caller loads.
set -euo pipefail
target=$1 framework=$2
gen=$target/generated-sources/aapt apk=$target/resources.ap_
rm -rf "$gen" "$apk"
mkdir -p "$gen" "$target/native" "$target/test-classes/com/android/tools"
res=() pkgs=()
for d in "$target"/aar/*/; do
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2 || true)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$d/res" ] || continue
  # aapt v1 rejects <id name="x"/> in values files and knows no android:lStar (API 31).
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"/d' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -J "$gen" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$apk"
[ -f "$apk" ] || { echo "aapt wrote no $apk" >&2; exit 1; }
# The app's own R is the hand-written one in src/main/java.
rm -f "$gen/com/mivemex/bcm2/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.mivemex.bcm2
PROPS
gcc -shared -fPIC -x c /dev/null -o "$target/native/libmsaoaidsec.so"
