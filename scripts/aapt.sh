#!/usr/bin/env bash
# Run by Maven at generate-sources (see pom.xml). Unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class paths (test-only AARs on the test one), links the
# app's resources and theirs with Debian's aapt into R sources and a resources apk, and writes the
# config through which Robolectric finds the manifest and that apk.
set -euo pipefail
framework_res=$1
target=target
rm -rf "$target/aar" "$target/generated-sources/r-app" "$target/generated-sources/r-libs"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" \
  "$target/generated-sources/r-app" "$target/generated-sources/r-libs"

res_dirs=()
packages=()
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  unzip -qo "$aar" -d "$dir"
  classes="$target/test-classes"
  [ -e "$target/aars/main/$name.aar" ] && classes="$target/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    # aapt v1 knows neither <id name=".."/> nor a format on a redeclared android: attribute.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' {} +
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res_dirs[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r-libs" -F "$target/resources.ap_"
mkdir -p "$target/generated-sources/r-app/com/miviza/v2programmer"
mv "$target/generated-sources/r-libs/com/miviza/v2programmer/R.java" \
  "$target/generated-sources/r-app/com/miviza/v2programmer/R.java"

here=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$target/resources.ap_
android_custom_package=com.miviza.v2programmer
PROPS
