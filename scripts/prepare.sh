#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' classes on the class paths, links the resources
# with aapt2, writes R, relocates the synthetic-views compiler plugin and points Robolectric at the result.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
for tool in aapt2 "$FW" /usr/share/java/jarjar.jar; do
  [ -e "$tool" ] || command -v "$tool" >/dev/null || { echo "missing $tool: apt-get install aapt android-framework-res libjarjar-java" >&2; exit 1; }
done

# Tests run on Java 21+ (Robolectric's SDK 35); the compiler stays on Maven's JDK.
jdk=$(ls -d /usr/lib/jvm/temurin-2[1-9]* 2>/dev/null | sort -V | tail -1)
[ -n "$jdk" ] || { echo "no Java 21+ under /usr/lib/jvm (temurin-21 or newer)" >&2; exit 1; }
ln -sfn "$jdk" $T/test-jdk

unpack() { # aar folder -> classes folder
  for aar in "$1"/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -x 'META-INF/*' -d "$2" 2>&1 | { grep -v '^caution' || true; }
      unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || [ $? = 11 ]
    done
    if [ -d "$d/res" ]; then aapt2 compile --no-crunch --legacy --dir "$d/res" -o "$d/res.flata"; fi
  done
}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes

[ -f $T/kae-relocated.jar ] || {
  echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > $T/kae-rules.txt
  java -jar /usr/share/java/jarjar.jar process $T/kae-rules.txt $T/kae.jar $T/kae-relocated.jar
}

aapt2 compile --no-crunch --dir src/main/res -o $T/app-res.flata
libs=() pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  [ -f "$d/res.flata" ] && libs+=(-R "$d/res.flata")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
target_sdk=$(sed -n 's/.*targetSdkVersion="\([0-9]*\)".*/\1/p' src/main/AndroidManifest.xml)
aapt2 link --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version "$target_sdk" \
  --manifest src/main/AndroidManifest.xml -I "$FW" -A src/main/assets --java $T/generated-sources/r \
  -o $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${libs[@]}" -R $T/app-res.flata
javac -nowarn --release 11 -d $T/classes $(find $T/generated-sources/r -name R.java)

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.jalrovio.pomelo.video
EOF
