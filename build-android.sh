#!/bin/sh
# Maven runs this before compiling: Debian's aidl turns the binder interfaces into Java, and
# Debian's aapt packages each program's resources (their ids pinned by res/values/public.xml).
set -e
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/generated-sources/aidl
[ -d src/main/aidl ] && aidl --lang=java -Isrc/main/aidl -psrc/main/aidl/preprocessed.aidl -otarget/generated-sources/aidl \
    $(find src/main/aidl -name 'I*.aidl')
for app in util talkcat; do [ -d src/main/$app ] || continue
    aapt package -f -M src/main/$app/AndroidManifest.xml -S src/main/$app/res -I $FW -F target/$app.apk
done
# Robolectric's androidx.test:monitor is an AAR (copied here by Maven): the tests need its classes.jar.
(cd target/aar && jar xf monitor.aar classes.jar)
