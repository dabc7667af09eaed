#!/usr/bin/env bash
# Plain-Maven Android glue, run by exec-maven-plugin in generate-sources (see pom.xml).
#  1. unpack every AAR that maven-dependency-plugin copied to $aar_dir/<scope>/*.aar
#  2. put AAR classes.jar (+ libs/*.jar) contents into target/classes (test scope: target/test-classes)
#  3. aapt: R.java for our package and, via --extra-packages, for every AAR package, plus a
#     resource APK (-F) for Robolectric
#  4. write com/android/tools/test_config.properties (read by Robolectric's DefaultManifestFactory)
set -euo pipefail
aar_dir=$1 classes=$2 test_classes=$3 manifest=$4 res=$5 framework=$6 gen=$7 apk=$8 package=$9
jar="${JAVA_HOME:+$JAVA_HOME/bin/}jar"

res_args=() packages=()
[[ -d $res ]] && res_args+=(-S "$res")
mkdir -p "$classes" "$test_classes"
for aar in "$aar_dir"/*/*.aar; do
  [[ -f $aar ]] || continue
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && "$jar" xf "$aar")
  out=$classes
  [[ $aar == "$aar_dir"/test/* ]] && out=$test_classes
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [[ -f $j ]]; then (cd "$out" && "$jar" xf "$j"); fi
  done
  if [[ $out == "$classes" ]]; then
    if [[ -d $dir/res ]]; then
      # aapt2-only shorthand <id name="x"/> (e.g. lifecycle, savedstate) -> aapt1's <item type="id" .../>
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

mkdir -p "$gen" "$(dirname "$apk")"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$gen" -F "$apk"

mkdir -p "$test_classes/com/android/tools"
cat > "$test_classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$package
PROPS
