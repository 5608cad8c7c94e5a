#!/usr/bin/env bash
# Lie les ressources de l'app et des AAR d'androidx avec aapt (Debian), extrait leurs classes,
# et écrit la configuration que Robolectric lit (com/android/tools/test_config.properties).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  case "$d" in
    */monitor-*|*/espresso-idling-resource-*) out="$T/test-classes" ;; # AAR de Robolectric
    *) out="$T/classes"
       pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
       if [ -d "$d/res" ]; then
         # aapt refuse <id name=".."/> dans values : même chose en <item type="id"/>.
         find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
           's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
         res+=(-S "$d/res")
       fi ;;
  esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
done
aapt package -f -m --auto-add-overlay --non-constant-id -I "$FW" \
  -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$T/generated-sources/r/app/webview/core/R.java" # le R.java écrit à la main reste
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.webview.core
PROPS
