#!/usr/bin/env bash
# Puts each AAR's classes on the class path (target/classes), makes R with Debian's aapt from
# src/main/res, the manifest and the AARs' resources, and tells Robolectric where the packaged
# resources are. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r.new"
mkdir -p "$t/classes" "$t/aar-res" "$t/generated-sources/r.new" "$t/test-classes/com/android/tools"
res_args=() pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-res/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
  if [ -d "$dir/res" ]; then
    # Debian's aapt knows <item type="id">, not the shorter <id> tag
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's/<id name=/<item type="id" name=/' {} +
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r.new" -F "$t/paw.ap_" --extra-packages "$extra"
rm -rf "$t/generated-sources/r"
mv "$t/generated-sources/r.new" "$t/generated-sources/r"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$t/paw.ap_
android_custom_package=com.bridevan.paw
PROPS
