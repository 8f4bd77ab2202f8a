#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (classes onto the class path, res/ for aapt) and runs
# Debian's aapt over the app's res/ and every AAR's res/, giving R for each package and the
# resource package that Robolectric loads. Called by pom.xml with the build and project directories.
set -euo pipefail
target=$1
app=$2
framework=/usr/share/android-framework-res/framework-res.apk
attrs=$target/aar/framework-attrs.txt
mkdir -p "$target/tmp" "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
[ -s "$attrs" ] || aapt dump resources "$framework" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$attrs"

unpack() { # aar, classes dir
  local aar=$1 classes=$2 dir
  dir=$target/aar/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$classes" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF'
  done
  return 0
}

res_args=(); packages=()
for aar in "$target"/deps/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$target/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 knows neither <id name="x"/> nor attributes newer than the API 29 framework.
    find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g'
    for f in $(grep -rl --include='*.xml' 'android:' "$dir/res" || true); do
      for a in $(grep -o 'android:[A-Za-z0-9_]*=' "$f" | sed 's/android:\(.*\)=/\1/' | sort -u); do
        grep -qx "$a" "$attrs" || sed -i -E "s/android:$a=\"[^\"]*\"//g" "$f"
      done
      for a in $(grep -o 'name="android:[A-Za-z0-9_]*"' "$f" | sed 's/name="android:\(.*\)"/\1/' | sort -u); do
        grep -qx "$a" "$attrs" || sed -i -E "/name=\"android:$a\"/d" "$f"
      done
    done
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/deps-test/*.aar; do
  [ -f "$target/deps/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$app/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$app/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
