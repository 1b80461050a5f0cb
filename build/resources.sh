#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied: their classes go to the class path
# (target/classes, target/test-classes), their resources are linked by aapt with the app's own
# into R classes (target/generated-sources/r) and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
rm -rf "$t/classes/META-INF/services" "$t/test-classes/META-INF/services"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes/META-INF/services" "$t/test-classes/META-INF/services"
res=()
pkgs=()
unpack() { # aar, class destination
    local d="$t/aar/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -q -o "$d/classes.jar" -d "$d/classes"
        # Service registrations (ACRA's plugins) of several AARs share file names: merge them.
        for service in "$d"/classes/META-INF/services/*; do
            [ -f "$service" ] && { cat "$service"; echo; } >> "$2/META-INF/services/$(basename "$service")"
        done
        rm -rf "$d/classes/META-INF"
        cp -r "$d/classes/." "$2/"
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
}
for f in "$t"/aars/*.aar; do unpack "$f" "$t/classes"; done
for f in "$t"/test-aars/*.aar; do [ -e "$f" ] && unpack "$f" "$t/test-classes"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
