#!/bin/bash
# Builds the resource package that Robolectric reads (Debian's aapt, no R.java: the committed one
# compiles), refuses any resource that public.xml does not pin to R.java's number, and unpacks the
# classes of Robolectric's AARs (androidx.test) onto the test class path.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
unpinned=$(aapt dump resources target/resources.ap_ | grep ' spec resource ' | grep -v 'flags=0x4' || true)
if [ -n "$unpinned" ]; then
    echo "Resources not pinned in src/main/res/values/public.xml:" >&2
    echo "$unpinned" >&2
    exit 1
fi
rm -rf target/aar-classes
mkdir -p target/aar-classes
for aar in target/aar/*.aar; do
    [ -e "$aar" ] || continue
    unzip -p "$aar" classes.jar > target/aar-classes.jar
    (cd target/aar-classes && unzip -qo ../aar-classes.jar)
done
rm -f target/aar-classes.jar
