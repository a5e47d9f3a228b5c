#!/bin/sh
# Builds the native stand-ins of this directory (mcoutlook, BlMapiImporter, mcwab; each .c file
# says at its top what it stands in for) into OUT, the directory to put on java.library.path.
# JNI headers come from the wrapper classes (javac -h). Run from the project root after the Java
# compile: sh stubs/native/build.sh OUT CLASSES JDK
set -e
out=${1:-target/native}
classes=${2:-target/classes}
jdk=${3:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
src=src/main/java/st/ata/mc/exim
mkdir -p "$out/include" "$out/classes"
"$jdk/bin/javac" -nowarn -encoding UTF-8 -cp "$classes" -sourcepath /nonexistent \
  -d "$out/classes" -h "$out/include" $src/outlook/MapiImplWrapper.java \
  $src/msems/MapiImporterWrapper.java $src/olex/OutlookExpressContactsWrapper.java
for lib in mcoutlook BlMapiImporter mcwab; do
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -I"$out/include" \
    -o "$out/lib$lib.so" stubs/native/$lib.c stubs/native/jnifiles.c
done
