#!/usr/bin/env bash
# Android resource/AAR step for a plain Maven build (no Android SDK, no Gradle).
# Runs from exec-maven-plugin in phase generate-sources, after maven-dependency-plugin
# has copied the AAR files to target/aar-files/{main,test}.
#
#  1. unpacks the AARs; puts classes.jar (+ libs/*.jar) of main AARs into target/classes
#     and of test-only AARs into target/test-classes, so javac and surefire see them
#  2. builds target/android/framework-stub.apk: every public framework resource that the
#     compile SDK (android-all, API 35) has but Debian's framework-res.apk (API 29) lacks,
#     declared with its real id (android:attr/lStar = 0x01010647, ...). Linked as a second
#     -I next to framework-res.apk, so newer AARs link without dropping anything.
#  3. aapt2-compiles each AAR's res/ (expanding <macro>, which aapt2 2.19 does not know)
#     and the app's src/main/res
#  4. aapt2-links everything into target/android/resources.ap_ and writes R.java for the
#     app package and, with the same ids, for every AAR package (--extra-packages)
#
# Inputs (environment, set in pom.xml):
#   BASEDIR, TARGET        ${project.basedir}, ${project.build.directory}
#   FRAMEWORK_RES          /usr/share/android-framework-res/framework-res.apk
#   ANDROID_ALL_JAR        the android-all jar (for the stub); empty = no stub
#   AAPT2, JAVAP           tool paths
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${FRAMEWORK_RES:?}"
AAPT2="${AAPT2:-aapt2}"
JAVAP="${JAVAP:-javap}"
ANDROID_ALL_JAR="${ANDROID_ALL_JAR:-}"

MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
AAR_FILES="$TARGET/aar-files"
AAR_DIR="$TARGET/aar"
OUT="$TARGET/android"
CACHE="$OUT/flata-cache"
GEN="$TARGET/generated-sources/r"
mkdir -p "$OUT" "$CACHE" "$GEN"

log() { echo "[android-resources] $*"; }
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
hash_files() { # sha256 over names+contents of the given files, stable across copies
  if [ "$#" -eq 0 ]; then echo none; return; fi
  sha256sum "$@" | sed "s|$TARGET/||; s|$BASEDIR/||" | sort | sha256sum | cut -d' ' -f1
}

# aapt2 2.19 (Android 10) does not know <macro> (added with Android 12's aapt2):
# inline every @macro/name and drop the definitions.
expand_macros() { # $1 = res dir
  local res="$1" defs
  compgen -G "$res/values*/*.xml" > /dev/null || return 0
  grep -rlq '<macro' "$res"/values* 2>/dev/null || return 0
  defs="$(mktemp)"
  perl -0777 -ne 'while (/<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/sg) { print "$1\t$2\n" }' \
    "$res"/values*/*.xml > "$defs"
  perl -0777 -pi -e 's/[ \t]*<macro\s+name="[^"]+"\s*>.*?<\/macro>[ \t]*\n?//sg' "$res"/values*/*.xml
  grep -rl '@macro/' "$res" | MACRO_DEFS="$defs" xargs -r perl -pi -e '
    BEGIN { open my $f, "<", $ENV{MACRO_DEFS} or die; while (<$f>) { chomp; my ($k, $v) = split /\t/, $_, 2; $m{$k} = $v } }
    for my $i (1 .. 5) { last unless s/\@macro\/([A-Za-z0-9_.]+)/exists $m{$1} ? $m{$1} : "\@unresolved-macro\/$1"/ge }'
  log "expanded $(wc -l < "$defs") <macro> resources in ${res#$TARGET/}"
  rm -f "$defs"
}

shopt -s nullglob
AARS_MAIN=("$AAR_FILES"/main/*.aar)
AARS_TEST=("$AAR_FILES"/test/*.aar)

# --- 1. AARs: unpack, classes onto the class path (only when the set of AARs changed) ---
AAR_STAMP_FILE="$OUT/aars.sha256"
AAR_STAMP="$(hash_files "${AARS_MAIN[@]}" "${AARS_TEST[@]}")"
if [ "$(cat "$AAR_STAMP_FILE" 2>/dev/null)" != "$AAR_STAMP" ] || [ ! -d "$TARGET/classes" ]; then
  log "AAR set changed: unpacking ${#AARS_MAIN[@]} main + ${#AARS_TEST[@]} test AARs"
  # stale classes of removed/older AARs must not survive in target/classes
  rm -rf "$AAR_DIR" "$TARGET/classes" "$TARGET/test-classes" "$OUT/res.sha256"
  mkdir -p "$TARGET/classes" "$TARGET/test-classes"
  for scope in main test; do
    dest="$TARGET/classes"; [ "$scope" = test ] && dest="$TARGET/test-classes"
    for aar in "$AAR_FILES/$scope"/*.aar; do
      d="$AAR_DIR/$scope/$(basename "$aar" .aar)"
      mkdir -p "$d"
      unzip -qo "$aar" -d "$d"
      for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
      done
      if [ "$scope" = main ] && [ -d "$d/res" ]; then
        expand_macros "$d/res"
      fi
    done
  done
  echo "$AAR_STAMP" > "$AAR_STAMP_FILE"
fi

# --- 2. framework stub for resources newer than framework-res.apk ----------------------
INCLUDES=(-I "$FRAMEWORK_RES")
if [ -n "$ANDROID_ALL_JAR" ]; then
  STUB="$OUT/framework-stub"
  STUB_KEY="$(echo "$ANDROID_ALL_JAR $FRAMEWORK_RES $(sha256sum "$0")" | sha256sum | cut -c1-16)"
  if [ "$(cat "$STUB/key" 2>/dev/null)" != "$STUB_KEY" ] || [ ! -f "$STUB/framework-stub.apk" ]; then
    rm -rf "$STUB"; mkdir -p "$STUB/res/values"
    "$AAPT2" dump resources "$FRAMEWORK_RES" \
      | sed -n -E 's/^ *resource 0x01[0-9a-f]{6} ([a-z]+)\/([^ ]+) PUBLIC.*/\1 \2/p' \
      | tr '.' '_' | sort -u > "$STUB/have.txt"
    for t in attr color dimen integer bool string drawable; do
      "$JAVAP" -cp "$ANDROID_ALL_JAR" -constants "android.R\$$t" \
        | sed -n -E "s/.*public static final int ([A-Za-z0-9_]+) = (-?[0-9]+);.*/$t \1 \2/p"
    done | sort -u > "$STUB/compile-sdk.txt"
    awk 'NR==FNR { have[$1" "$2] = 1; next } !(($1" "$2) in have)' \
      "$STUB/have.txt" "$STUB/compile-sdk.txt" > "$STUB/missing.txt"
    {
      echo '<?xml version="1.0" encoding="utf-8"?>'
      echo '<resources>'
      while read -r t n v; do
        case "$t" in
          attr)     echo "  <attr name=\"$n\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>" ;;
          color)    echo "  <color name=\"$n\">#ff000000</color>" ;;
          dimen)    echo "  <dimen name=\"$n\">0dp</dimen>" ;;
          integer)  echo "  <integer name=\"$n\">0</integer>" ;;
          bool)     echo "  <bool name=\"$n\">false</bool>" ;;
          string)   echo "  <string name=\"$n\">stub</string>" ;;
          drawable) echo "  <drawable name=\"$n\">#00000000</drawable>" ;;
        esac
        printf '  <public type="%s" name="%s" id="0x%08x"/>\n' "$t" "$n" "$v"
      done < "$STUB/missing.txt"
      echo '</resources>'
    } > "$STUB/res/values/public.xml"
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
      > "$STUB/AndroidManifest.xml"
    "$AAPT2" compile --dir "$STUB/res" -o "$STUB/stub.flata"
    "$AAPT2" link -x --manifest "$STUB/AndroidManifest.xml" -o "$STUB/framework-stub.apk" "$STUB/stub.flata"
    echo "$STUB_KEY" > "$STUB/key"
    log "framework stub: $(wc -l < "$STUB/missing.txt") public resources missing from $(basename "$FRAMEWORK_RES") ($(cut -d' ' -f1 "$STUB/missing.txt" | sort | uniq -c | awk '{printf "%s %s, ", $1, $2}'))"
  fi
  INCLUDES+=(-I "$STUB/framework-stub.apk")
fi

# --- 3./4. resources + R (only when AARs, app res, manifest or tools changed) -----------
APP_RES_FILES=()
while IFS= read -r -d '' f; do APP_RES_FILES+=("$f"); done < <(find "$APP_RES" "$BASEDIR/src/main/assets" -type f -print0 2>/dev/null)
RES_STAMP_FILE="$OUT/res.sha256"
RES_STAMP="$(echo "$AAR_STAMP ${INCLUDES[*]} $AAPT2 $(hash_files "$0" "$MANIFEST" "${APP_RES_FILES[@]}")" | sha256sum | cut -d' ' -f1)"
if [ "$(cat "$RES_STAMP_FILE" 2>/dev/null)" = "$RES_STAMP" ] && [ -f "$OUT/resources.ap_" ] \
   && [ -n "$(ls -A "$GEN")" ]; then
  log "resources up to date"
  exit 0
fi

APP_PKG="$(manifest_package "$MANIFEST")"
rm -f "$OUT/aapt2-compile.cmd.tmp"
OVERLAYS=()
PACKAGES=()
for d in "$AAR_DIR"/main/*/; do
  d="${d%/}"
  pkg="$(manifest_package "$d/AndroidManifest.xml")"
  has_res=false
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then has_res=true; fi
  # the library's classes can only use R fields listed in its R.txt: no symbols, no R class
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] \
     && { [ -s "$d/R.txt" ] || { [ ! -e "$d/R.txt" ] && $has_res; }; }; then
    PACKAGES+=("$pkg")
  fi
  if $has_res; then
    key="$(basename "$d")-$(find "$d/res" -type f -print0 | sort -z | xargs -0 sha256sum | sha256sum | cut -c1-16)"
    flata="$CACHE/$key.flata"
    if [ ! -f "$flata" ]; then
      "$AAPT2" compile --dir "$d/res" -o "$flata.tmp"
      mv "$flata.tmp" "$flata"
    fi
    printf '%q ' "$AAPT2" compile --dir "$d/res" -o "$flata" >> "$OUT/aapt2-compile.cmd.tmp"; echo >> "$OUT/aapt2-compile.cmd.tmp"
    OVERLAYS+=(-R "$flata")
  fi
done
"$AAPT2" compile --dir "$APP_RES" -o "$OUT/app.flata"
printf '%q ' "$AAPT2" compile --dir "$APP_RES" -o "$OUT/app.flata" >> "$OUT/aapt2-compile.cmd.tmp"; echo >> "$OUT/aapt2-compile.cmd.tmp"
mv "$OUT/aapt2-compile.cmd.tmp" "$OUT/aapt2-compile.cmd"

EXTRA_PACKAGES="$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)"
log "linking $(( ${#OVERLAYS[@]} / 2 )) AAR res overlays + app; R.java for $APP_PKG and ${#PACKAGES[@]} library packages"

rm -rf "$GEN"; mkdir -p "$GEN"
LINK=("$AAPT2" link
  "${INCLUDES[@]}"
  --manifest "$MANIFEST"
  -A "$BASEDIR/src/main/assets"
  -o "$OUT/resources.ap_"
  --java "$GEN"
  --extra-packages "$EXTRA_PACKAGES"
  --output-text-symbols "$OUT/R.txt"
  --auto-add-overlay
  "${OVERLAYS[@]}"
  -R "$OUT/app.flata")
printf '%q ' "${LINK[@]}" > "$OUT/aapt2-link.cmd"; echo >> "$OUT/aapt2-link.cmd"
"${LINK[@]}"
echo "$RES_STAMP" > "$RES_STAMP_FILE"
log "wrote ${OUT#$BASEDIR/}/resources.ap_ (command in ${OUT#$BASEDIR/}/aapt2-link.cmd)"
