#!/usr/bin/env bash
# Build step, run by Maven at generate-sources (see pom.xml). Maven puts no AAR on a class path, so this
# unzips each AAR's classes into target/classes, copies the PullToRefresh apklib's sources, and has aapt make R
# for the app and for every library package with resources, plus the resources apk that Robolectric loads.
set -euo pipefail
pkg=$1; T=$PWD/target
rm -rf "$T/ptr" "$T/aar-res" "$T/generated-sources/r" "$T/generated-sources/ptr"
mkdir -p "$T/classes/com/android/tools" "$T/aar-res" "$T/generated-sources/r" "$T/generated-sources/ptr"
unzip -qo "$T/library.apklib" -d "$T/ptr"
S=(); P=(com.handmark.pulltorefresh.library com.yancy.gallerypick)
for aar in "$T"/aars/*.aar; do
  d=$T/aar-res/$(basename "$aar" .aar); mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  if [ -s "$d/R.txt" ] || [ -n "$(ls "$d/res" 2>/dev/null)" ]; then P+=("$p"); fi
  # the support library's resources duplicate androidx's: its R classes come from --extra-packages alone
  case "$p" in android.support.*|android.arch.*) ;; *) [ -n "$(ls "$d/res" 2>/dev/null)" ] && S+=(-S "$d/res");; esac
done
(cd "$T/ptr/src" && find . -name '*.java' ! -name PullToRefreshWebView.java ! -path './com/handmark/pulltorefresh/library/extras/*' \
  -exec cp --parents {} "$T/generated-sources/ptr" \;)
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -S "$T/ptr/res" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.apk" "${A[@]}"
cat > "$T/classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_merged_assets=$PWD/src/main/assets
android_custom_package=$pkg
P
