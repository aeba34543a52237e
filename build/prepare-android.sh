#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): unpacks the AARs that Maven copied under
# target/aar, builds the resource apk and the library R classes with Debian's aapt, writes
# Robolectric's test config and the AAR class paths as properties for the rest of the build.
set -euo pipefail
base=$1
out=$base/target/aar
gen=$base/target/generated-sources/r
rm -rf "$out/x" "$out/res" "$gen"
mkdir -p "$out/x" "$out/res" "$gen" "$base/target/test-classes/com/android/tools"

packages=() res_args=() main_cp=() test_cp=()
for aar in "$out"/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/x/$name
  unzip -q -o "$aar" -d "$dir"
  jars=("$dir/classes.jar")
  [ -d "$dir/libs" ] && jars+=("$dir"/libs/*.jar)
  test_cp+=("${jars[@]}")
  [ -e "$out/main/$name.aar" ] && main_cp+=("${jars[@]}")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name="x"/> nor android:lStar (API 31).
    cp -r "$dir/res" "$out/res/$name"
    find "$out/res/$name" -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res_args+=(-S "$out/res/$name")
  fi
done

# Robolectric's Compose test rule hosts its content in ui-test-manifest's ComponentActivity.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"

aapt package -f --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$out/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" -m -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The app's own R.java is hand-written; the ids it shares with the generated one must agree.
app_r=$gen/app/lanrivia/companion/R.java
ids() { grep -o 'int [A-Za-z0-9_]* *= *0x[0-9a-f]*' "$1" | tr -d ' ' | sed 's/^int//'; }
ids "$base/src/main/java/app/lanrivia/companion/R.java" > "$out/r-hand.txt"
ids "$app_r" | awk -F= 'NR == FNR { hand[$1] = $2; next } ($1 in hand) && hand[$1] != $2 { bad = 1; print "R.java: " $1 " is " hand[$1] ", res gives " $2 > "/dev/stderr" } END { exit bad }' "$out/r-hand.txt" -
rm "$app_r"

cat > "$base/target/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=app.lanrivia.companion
CFG
{
  echo "aar.main.classpath=$(IFS=:; echo "${main_cp[*]}")"
  echo "aar.test.classpath=$(IFS=,; echo "${test_cp[*]}")"
  echo "aar.test.classpath.colon=$(IFS=:; echo "${test_cp[*]}")"
} > "$out/classpath.properties"
