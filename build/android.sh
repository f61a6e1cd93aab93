#!/usr/bin/env bash
# Does for Android's AARs what Maven doesn't: puts their classes on the class path (target/classes, and the test
# ones in target/test-classes) and links their resources with the app's into R.java and a resource apk (Debian's
# aapt), which Robolectric finds through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
recursos=(); paquetes=()
for tipo in main test; do
  destino="$T/classes"; [ "$tipo" = test ] && destino="$T/test-classes"
  for aar in "$T/aar/$tipo"/*.aar; do
    d="$T/aar/x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$destino"
    done
    if [ "$tipo" = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # What API 29's aapt refuses in the libraries' resources.
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name=("[^"]*")[^/]*/>#<item type="id" name=\1/>#g' \
        -e 's#(<attr name="android:[A-Za-z]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
      recursos+=(-S "$d/res")
      paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
# android:lStar (API 31) is missing from Debian's framework-res: a tiny "android" package declares it with its real id.
L="$T/aar/x/lstar"
mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$L/res/values/lstar.xml"
# aapt's warnings on that id, past the end of framework-res's attributes, are expected.
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FW" -F "$L/lstar.apk" 2> >(grep -v 'ResourceType W' >&2)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
  -I "$FW" -I "$L/lstar.apk" --extra-packages "$(printf '%s\n' "${paquetes[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/recursos.apk" 2> >(grep -v 'ResourceType W' >&2)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/recursos.apk
android_custom_package=com.mirilia.sepriwias
FIN
