#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that the dependency plugin copied to target/aars,
# puts their classes on the class paths (target/classes, test AARs into target/test-classes) and
# runs Debian's aapt over src/main/res and the AARs' resources to make the R classes and
# target/resources.ap_ for Robolectric.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
    echo "aapt and android-framework-res are needed: apt-get install -y aapt android-framework-res" >&2
    exit 1
}

unpack() { # $1: AAR, $2: folder for its parts, $3: class folder
    rm -rf "$2" && mkdir -p "$2" "$3"
    (cd "$2" && jar xf "$OLDPWD/$1")
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$3" && jar xf "$OLDPWD/$jar" && rm -rf META-INF)
    done
    return 0
}

res=() packages=()
for aar in "$target"/aars/main/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unpack "$aar" "$dir" "$target/classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$target/aar/$(basename "$aar" .aar)" "$target/test-classes"
done

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
