#!/usr/bin/env bash
# Android build step for Maven (no Android SDK, no AGP), run by exec-maven-plugin at generate-sources
# from the project directory. Needs Debian's aapt (which ships aapt2), unzip and the JDK's javap.
#   in : $T/aars/*.aar (maven-dependency-plugin:copy), src/main/res, src/main/AndroidManifest.xml
#   out: $T/classes/                  classes.jar + libs/*.jar of every AAR, unpacked (so they are on the
#                                     class path of kotlinc, javac and surefire)
#        $T/resources.ap_             app + AAR resources linked into one APK (Robolectric's
#                                     android_resource_apk, see src/test/resources/com/android/tools/)
#        $T/generated-sources/r/      R.java for the app package and for every AAR package with resources
set -euo pipefail
ANDROID_ALL=$1                                   # android-all jar: source of API 35 android:attr ids
T=${2:-target}                                   # the build directory (Maven's project.build.directory)
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}   # API 29
A=$T/aapt
rm -rf $T/aar $A $T/generated-sources/r $T/resources.ap_
mkdir -p $T/aar $A/flat $A/fw/res/values $T/classes $T/generated-sources/r

overlays=() packages=() assets=()
if [ -d src/main/assets ]; then assets+=(-A src/main/assets); fi
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -qo "$jar" -d $T/classes
    fi
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$dir/res" -o $A/flat/$name.zip
    overlays+=(-R $A/flat/$name.zip)
  fi
  if [ -d "$dir/assets" ]; then assets+=(-A "$dir/assets"); fi
  # library code reads its own R class (androidx.core.R, androidx.appcompat.R, ...): generate it
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.lifecycle.runtime.R is one of the project's own files (src/main/java): not generated again
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != androidx.lifecycle.runtime ]; then packages+=("$pkg"); fi
done
aapt2 compile --dir src/main/res -o $A/flat/app.zip

# framework-res.apk is API 29 and aapt2 cannot read android-all's newer resources.arsc, so android:
# attrs added since (android:lStar in androidx.core, ...) are declared in a tiny extra "android"
# package with their real ids, taken from android-all's android.R$attr.
javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' > $A/attrs-new.txt
aapt2 dump resources "$FRAMEWORK_RES" 2>/dev/null | sed -n 's/.*resource 0x[0-9a-f]* attr\/\([A-Za-z0-9_]*\).*/\1/p' > $A/attrs-old.txt
{ echo '<resources>'
  awk 'NR==FNR {old[$1]; next} !($1 in old) {printf "<attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $1, $2}' $A/attrs-old.txt $A/attrs-new.txt
  echo '</resources>'; } > $A/fw/res/values/attrs.xml
echo '<manifest package="android"/>' > $A/fw/AndroidManifest.xml
aapt2 compile --dir $A/fw/res -o $A/fw.zip
aapt2 link -x --manifest $A/fw/AndroidManifest.xml -o $A/fw.apk $A/fw.zip

# later overlays win: AARs first, the app last
aapt2 link -o $T/resources.ap_ --manifest src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" -I $A/fw.apk \
  --auto-add-overlay "${overlays[@]}" -R $A/flat/app.zip "${assets[@]}" \
  --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
