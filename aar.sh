#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and aapt
# makes the R classes and the resource package target/resources.ap_ from the app's res and theirs.
set -e
cd target
rm -rf aar-x
mkdir -p aar-x classes generated-sources/r
res=(-S ../src/main/res)
pkgs=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  # core-splashscreen's res needs API 31 attributes that framework-res.apk lacks; its code runs without.
  case "$d" in *core-splashscreen*) continue ;; esac
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
