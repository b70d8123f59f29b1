#!/usr/bin/env bash
# Does for Maven what AGP would: puts the unpacked AARs' classes on the class path (target/classes),
# links src/main/res with the AARs' res through Debian's aapt, writes R for the app's packages and
# every AAR's package (same ids), the resource APK, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
# The app's own classes are built anew: Dagger makes no factory that it finds compiled already.
rm -rf "$T/kotlin-classes" "$T/classes/com/vallelix" "$T/classes/com/gojuno" "$T/classes/nl" "$T/classes/kotlinx/android"
mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=()
pkgs=nl.vallelix.vallelix
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar) d="$T/aars/$n"
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
  if [ -d "$d/res" ]; then
    rm -rf "$T/aar-res/$n" && cp -r "$d/res" "$T/aar-res/$n"
    # aapt 10 rejects three forms that newer tools accept.
    find "$T/aar-res/$n" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    find "$T/aar-res/$n" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$T/aar-res/$n")
  fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$pkgs"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=nl.vallelix.flexjet
PROPS
