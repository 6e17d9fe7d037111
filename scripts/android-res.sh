#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) right after
# dependency:copy-dependencies has put every AAR into target/aar/<groupId>.<artifactId>-<version>.aar
#  1. AAR classes.jar + libs/*.jar        -> target/classes (so kotlinc and surefire see them)
#  2. aapt (Debian, API 29 framework-res) -> target/resources.ap_ + the app's R.java
#  3. R.java for every AAR package, javac  -> target/classes
#  4. target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=kr.co.fenlera.base
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  if [ "$(id -u)" = 0 ]; then bash scripts/install-android-tools.sh
  else echo "android-res.sh: run as root: scripts/install-android-tools.sh (aapt android-framework-res unzip)" >&2; exit 1; fi
fi

# 0. unpack the AARs (only what is needed) -> target/aar/<name>/
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"
  unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ $? -eq 11 ]  # 11: some pattern matched nothing
done

# 1. classes
mkdir -p "$T/classes"
for j in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do
  if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"

# 2. resources. App res first: the first -S wins when a name is defined twice.
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/generated-sources/r"
RES=(-S src/main/res)
PKGS=()
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  [ -d "$d/res" ] || continue
  mkdir -p "$T/aar-res/$n"
  for q in "$d"/res/*; do
    case $(basename "$q") in
      *-v3[0-9] | *-v[4-9][0-9]) continue ;;  # API 30+ qualifiers: framework-res is API 29
    esac
    cp -r "$q" "$T/aar-res/$n/"
  done
  RES+=(-S "$T/aar-res/$n")
done
# aapt2-only syntax (<macro>, <id/>) and API 30+ attributes -> aapt1/API 29 (see scripts/aapt1-compat.pl)
find "$T/aar-res" -name '*.xml' -print0 | xargs -0 -r perl scripts/aapt1-compat.pl

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# 3. R classes. The app's R (from aapt) has every id, the app's and all AARs'. Each AAR package gets an R
#    whose inner classes just extend the app's (the JVM resolves getstatic through superclasses), instead of
#    aapt --extra-packages (61 full copies: 137 MB of Java, +15 s of javac).
APP_R="$T/generated-sources/r/${APP_PKG//.//}/R.java"
sed -i 's/public static final class \([a-z_]*\) {/public static class \1 {/' "$APP_R"
KINDS=$(sed -n 's/^ *public static class \([a-z_]*\) {/\1/p' "$APP_R")
for p in $(printf '%s\n' "${PKGS[@]}" | sort -u); do
  f="$T/generated-sources/r/${p//.//}/R.java"
  mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"
    for k in $KINDS; do echo "  public static final class $k extends $APP_PKG.R.$k {}"; done
    echo "}"; } > "$f"
done
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn --release 17 -d "$T/classes" @"$T/r-sources.txt"

# 4. Robolectric build-system config (binary resources)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
