#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks the AndroidX aars that dependency:copy-dependencies
# put in target/aar (their classes into target/classes, their res/ collected), runs Debian's aapt over
# src/main/res with those res/ folders (R for the app and every library, and the resource apk that
# Robolectric loads), and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res_args=() packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar); d="$t/aar-x/$name"
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # This aapt wants <item type="id"/> and knows no API 31 attribute android:lStar.
    for v in "$d"/res/values*/values*.xml; do
      [ -f "$v" ] || continue
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' "$v"
    done
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Robolectric's own test-scope aars (androidx.test monitor) go to the test classpath.
for aar in "$t"/aar-test/*.aar; do
  [ -f "$t/aar/$(basename "$aar")" ] && continue
  d="$t/aar-x/test-$(basename "$aar" .aar)"
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/test-classes" -x 'META-INF/*'
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --custom-package com.torlano.funny --extra-packages "$extra"
# core reads R.styleable.ColorStateListItem_android_lStar: give it the value of ColorStateListItem_lStar.
for r in $(grep -rl "ColorStateListItem_lStar" "$t/generated-sources/r"); do
  grep -q "ColorStateListItem_android_lStar" "$r" ||
    sed -i -E 's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([^;]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' "$r"
done
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.torlano.funny
PROPS
