#!/bin/bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
# classes into target/classes (test AARs into target/test-classes) and links the resources with
# Debian's aapt into target/resources.ap_, writing the R classes of the AARs' packages to target/gen.
set -e
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes $t/test-classes
res=()
pkgs=()
for a in $t/aars/main/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt1 does not know <id name="x"/> in values.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in $t/aars/test/*.aar; do
  if unzip -l "$a" classes.jar >/dev/null 2>&1; then
    unzip -qo "$a" classes.jar -d $t/aar/test
    unzip -qo $t/aar/test/classes.jar -d $t/test-classes
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/resources.ap_
# The app's own R is the one in src/main/java.
rm $t/gen/de/dalnelin/irl/R.java
