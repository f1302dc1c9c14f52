#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources):
#  1. every AAR copied to target/aar is unpacked, and its classes.jar (and libs/*.jar) merged into
#     target/classes, where the compilers and Robolectric find them;
#  2. each library's res/ is copied through a rewrite of the aapt2-only forms that aapt v1 rejects;
#  3. Debian's aapt packages the app's and the libraries' resources into target/resources.ap_ and
#     writes the libraries' R classes (the app keeps its own hand-written R);
#  4. Robolectric is told where the resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/aar-unpacked
GEN=$T/generated-sources/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res_dirs=()
packages=()
# Libraries whose resources must win over the others come first.
first=$(ls $T/aar/{material,appcompat,appcompat-resources,constraintlayout,camera-view}-[0-9]*.aar)
for aar in $first $(ls $T/aar/*.aar | grep -vxF "$first"); do
  name=$(basename "$aar" .aar)
  d=$X/$name
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    out=$X/res-$name
    cp -r "$d/res" "$out"
    # aapt v1: <id name/> is <item type="id" name/>; inside a declare-styleable an android: attr
    # takes no format and an attr is listed once.
    find "$out" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
      s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{(<declare-styleable\b.*?</declare-styleable>)}{
        my $b = $1; my %seen;
        $b =~ s{<attr\b([^>]*)>}{my $a = $1; $a =~ s/\s+format="[^"]*"// if $a =~ /name="android:/; "<attr$a>"}ge;
        $b =~ s{\s*<attr\b[^>]*?name="([^"]+)"[^>]*?/>}{$seen{$1}++ ? "" : $&}ge;
        $b }gse;' {} +
    # aapt v1: an id referenced before it is declared needs the @+id form.
    find "$out" \( -path '*/layout*' -o -path '*/xml*' \) -name '*.xml' \
      -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_dirs+=(-S "$out")
  fi
done

rm -f $T/classes/META-INF/MANIFEST.MF

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -0 tflite \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$GEN" -F $T/resources.ap_
# The app's own R is the hand-written one in src/main/java.
rm -f "$GEN/com/welraria/ocr/demo/R.java"

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welraria.ocr.demo
EOF
