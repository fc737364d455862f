#!/usr/bin/env bash
# The Android part of the Maven build, which has no Android plugin here: unpacks the AARs that
# Maven copied (classes onto the class paths, resources for aapt), merges the libraries' manifest
# entries into the app's, and runs Debian's aapt to make the R classes and the resource package
# that Robolectric loads. Run by exec-maven-plugin from the project's root.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
X=$T/aar-x
PKG=com.ic.ok222_068a
rm -rf "$X" "$T/generated-sources/r" "$T/merged" "$T/classes" "$T/test-classes"
mkdir -p "$X/main" "$X/test" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/merged" "$T/assets"

unpack() { # $1 = aar, $2 = folder to unpack into, $3 = class folder
  unzip -qo "$1" -d "$2"
  if [ -f "$2/classes.jar" ]; then unzip -qo "$2/classes.jar" -d "$3"; fi
  for jar in "$2"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$3"; done
  return 0
}
for aar in "$T"/aar/main/*/*.aar; do unpack "$aar" "$X/main/$(basename "$aar" .aar)" "$T/classes"; done
for aar in "$T"/aar/test/*/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "$X/main/$name" ] || unpack "$aar" "$X/test/$name" "$T/test-classes"
done

# aapt 1 refuses <id name=.../> in values and android:lStar, unknown at API 29.
find "$X/main" -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 -r sed -i -E 's#<id name=#<item type="id" name=#g; /<attr name="android:lStar"/d'

res_args=(-S src/main/res -S stubs/android/res)
packages=(com.just.agentweb)
for dir in "$X"/main/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

python3 - "$PKG" "$X/main" "$T/merged/AndroidManifest.xml" <<'PY'
# Merges each library's permissions and <application> entries into the app's manifest; entries of
# the same name (such as Firebase's ComponentDiscoveryService) are joined.
import glob, sys, xml.etree.ElementTree as ET
pkg, libs, out = sys.argv[1:4]
A = '{http://schemas.android.com/apk/res/android}'
TOOLS = '{http://schemas.android.com/tools}'
ET.register_namespace('android', A[1:-1])
def key(e): return (e.tag, e.get(A + 'name'))
def clean(e):
    for el in e.iter():
        for attr in [a for a in el.attrib if a.startswith(TOOLS)]: del el.attrib[attr]
    return e
root = ET.parse('src/main/AndroidManifest.xml').getroot()
app = root.find('application')
entries = {key(e): e for e in app}
top = {key(e) for e in root}
for path in sorted(glob.glob(libs + '/*/AndroidManifest.xml')):
    lib = ET.fromstring(open(path).read().replace('${applicationId}', pkg))
    for e in lib:
        if e.tag in ('uses-permission', 'permission') and key(e) not in top:
            root.insert(0, clean(e)); top.add(key(e))
    for e in (lib.find('application') if lib.find('application') is not None else []):
        if e.get(TOOLS + 'node') == 'remove': continue
        if key(e) in entries:
            have = {key(c) for c in entries[key(e)]}
            entries[key(e)].extend(clean(c) for c in e if key(c) not in have)
        else:
            app.append(clean(e)); entries[key(e)] = e
ET.ElementTree(root).write(out, encoding='utf-8', xml_declaration=True)
PY

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/merged/AndroidManifest.xml" \
  "${res_args[@]}" -I "$FRAMEWORK" --min-sdk-version 24 --target-sdk-version 35 \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar on SDK 31+: give it the index of lStar.
find "$T/generated-sources/r" -name R.java -print0 | xargs -0 -r perl -0pi -e \
  's/(public static final int ColorStateListItem_lStar=(\d+);)/$1\n        public static final int ColorStateListItem_android_lStar=$2;/'

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/merged/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
PROPS
