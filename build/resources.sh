#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aars
# (classes onto the class path, res/ for aapt), then Debian's aapt makes R.java for the app and
# its libraries and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for f in $t/aars-test/*.aar; do
  n=$(basename "$f" .aar)
  d=$t/aar/$n
  unzip -q -o "$f" -d "$d"
  # AARs only the tests need (androidx.test) go onto the test class path
  out=$t/classes
  [ -f "$t/aars/$n.aar" ] || out=$t/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $out
  done
  [ "$out" = $t/classes ] || continue
  if [ -d "$d/res" ]; then
    # aapt1 wants <item type="id"> where newer libraries write <id>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # the first commit holds androidx.swiperefreshlayout.R itself
  if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.swiperefreshlayout ]; then pkgs+=("$pkg"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $t/resources.ap_
