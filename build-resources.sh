#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (target/aar-*.txt, written by maven-dependency-plugin),
# puts their classes on the class path, runs aapt to make R and the resource package, and tells
# Robolectric where both are.
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
out=target
mkdir -p "$out/aars" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/aapt"

res_args=()
packages=()

# unpack AAR_FILE CLASSES_DIR: unzips one AAR and its jars; adds its resources to aapt's inputs
unpack() {
    local aar=$1 classes=$2
    local dir="$out/aars/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # aapt1 rejects <id name="x"/> inside values files
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + 2>/dev/null || true
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}

runtime=$(cat "$out/aar-runtime.txt" 2>/dev/null || true)
IFS=: read -r -a runtime_aars <<< "$runtime"
for aar in "${runtime_aars[@]}"; do
    [ -n "$aar" ] && unpack "$aar" "$out/classes"
done

test_list=$(cat "$out/aar-test.txt" 2>/dev/null || true)
IFS=: read -r -a test_aars <<< "$test_list"
for aar in "${test_aars[@]}"; do
    [ -n "$aar" ] && [[ ":$runtime:" != *":$aar:"* ]] && unpack "$aar" "$out/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$out/generated-sources/aapt" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.ap_
PROPS
