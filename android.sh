#!/bin/bash
# Unpacks the AAR libraries into the build (classes into target/classes, resources for aapt) and links
# the resources with Debian's aapt into R and target/resources.ap_ (read by Robolectric).
set -e
t=$1
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/aar" "$t/test-classes/com/android/tools"
res=() pk=()
[ -d src/main/res ] && res+=(-S src/main/res)
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  # aapt reads <item type="id"> but not the <id> shorthand of newer libraries
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pk+=("$p")
done
pk+=(com.galvivo.ui)  # the UI module's R (com.galvivo.ui.R), same ids as the app's
pk+=(com.daldavel.mercury)  # the Mercury module's R (com.daldavel.mercury.R)
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  ${extra:+--extra-packages $extra}
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
