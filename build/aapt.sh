#!/usr/bin/env bash
# Unzips the classes of each AAR that Maven lists (main ones into the class output, test-scope
# ones into their own folder) and makes R and the resource package with Debian's aapt, from the
# app's resources, the AARs' and the styles that the tests build shapes from (src/test/res).
#   aapt.sh <gen dir> <classes dir> <test AAR classes dir>
set -euo pipefail
gen=$1 classes=$2 testclasses=$3
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$gen/aars" "$gen/r" "$classes" "$testclasses"

unpack() {  # unpack <aar> <classes dir>: prints the AAR's folder
  local dir="$gen/aars/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  echo "$dir"
}

res=() packages=()
for aar in $(tr ':' ' ' < "$gen/main-aars.txt"); do
  dir=$(unpack "$aar" "$classes")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
for aar in $(tr ':' ' ' < "$gen/test-aars.txt"); do
  grep -q "$aar" "$gen/main-aars.txt" || unpack "$aar" "$testclasses" > /dev/null
done

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" -S "$root/src/test/res" "${res[@]}" \
  -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$gen/resources.ap_"
