#!/bin/sh
# Run by Maven (pom.xml, generate-sources): unpacks the AARs that Maven resolves but keeps off the
# class path, puts their classes into target/classes (test AARs into target/test-classes), and runs
# Debian's aapt over the app's and the libraries' resources: R for the app and for each library
# package that reads its own R, and the resources and assets (this machine's ffmpeg among them)
# that Robolectric loads through com/android/tools/test_config.properties.
# Usage: android-build.sh TARGET_DIR "MAIN_AARS" "TEST_AARS"
set -e
target=$1
res=""

unpack() {
    dir=$target/aar/$(basename "$1" .aar)-$(echo "$1" | cksum | cut -d' ' -f1)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
    done
}

mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"
for aar in $2; do
    unpack "$aar" "$target/classes"
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
for aar in $3; do unpack "$aar" "$target/test-classes"; done

cp -r src/main/assets/. "$target/assets/"
cp /usr/bin/ffmpeg "$target/assets/ffmpeg"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $res -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.prinovik.mp3joiner
EOF
