#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# opens the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path, compiles the app's and the AARs' resources with aapt into R and resources.ap_,
# tells Robolectric where they are, and builds the native library GetRtspFrame.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
java_home=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
t=$base/target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"

res_dirs=()
appcompat_res=()
packages=(com.mireren.ijk)
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # androidx.test is Robolectric's, needed by the tests only
    case $name in androidx.test.*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        case $name in *appcompat*) appcompat_res=(-S "$dir/res") ;; *) res_dirs+=(-S "$dir/res") ;; esac
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${appcompat_res[@]}" "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.mireren.mobileremotectrl
EOF

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$t/native/libGetRtspFrame.so" "$base"/src/main/cpp/*.c -lpthread
