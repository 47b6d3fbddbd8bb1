#!/usr/bin/env bash
# Run by the Maven build (pom.xml, generate-sources) with the project's AAR files, ':'-separated
# (androidx, and the androidx.test ones that Robolectric brings).
# Unpacks each AAR into its own folder under target/aars, takes its classes.jar into target/classes,
# and compiles the app's resources together with the AARs' by Debian's aapt: the apk that
# Robolectric's binary resources mode loads, and the R classes of the AARs' packages. The app's own
# R is src/main/java/com/example/zcai/R.java, whose ids res/values/public.xml pins.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aars r=target/generated-sources/r
rm -rf "$aars" "$r"
mkdir -p "$aars" "$r" target/classes
res=() packages=()
IFS=: read -ra files <<< "$1"
for aar in "${files[@]}"; do
  dir="$aars/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$r" -F target/resources.ap_
rm "$r/com/example/zcai/R.java"
