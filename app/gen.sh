#!/usr/bin/env bash
# R.java and target/resources.ap_ from src/main/res and the AARs' res (Debian's aapt), and Java from
# the .aidl files in stubs/ (Debian's aidl).
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$app")
target=$app/target
libs=$root/androidx-libs/target
rm -rf "$target/generated-sources/r" "$target/generated-sources/aidl"
mkdir -p "$target/generated-sources/r" "$target/generated-sources/aidl"
res=(-S "$root/src/main/res")
for d in "$libs"/aar-res/*/res; do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$(paste -sd: "$libs/aar-packages.txt")" -F "$target/resources.ap_"
aidls=$(find "$root/stubs" -name '*.aidl' 2>/dev/null || true)
if [ -n "$aidls" ]; then
  mkdir -p "$target/aidl-inc/android/os"
  echo "package android.os; parcelable Bundle;" > "$target/aidl-inc/android/os/Bundle.aidl"
  for f in $aidls; do aidl -I"$target/aidl-inc" -I"$root/stubs" -o "$target/generated-sources/aidl" "$f"; done
fi
