#!/usr/bin/env bash
# Links src/main/res with the unpacked AARs' res (build/aars.txt) against Debian's framework-res.apk:
# writes R.java for the app and every library package, the resource APK, and the
# test_config.properties through which Robolectric finds them. Argument: the build directory.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$1
framework=/usr/share/android-framework-res/framework-res.apk
args=() packages=()
for aar in "$out"/aars/*/; do
  [ -f "$aar/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  packages+=("$pkg")
  if [ -d "$aar/res" ]; then
    # Debian's aapt reads ids declared as <item type="id">, not as <id>.
    grep -rl '<id ' "$aar/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
    args+=(-S "$aar/res")
  fi
done
packages+=(com.mivirix.tiny com.mivirix.net)
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r" "$out/test-config/com/android/tools"
assets=()
if [ -d "$top/src/main/assets" ]; then assets=(-A "$top/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${args[@]}" \
  "${assets[@]}" --extra-packages "$extra" -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=app.oupespower.app
PROPS
