#!/usr/bin/env bash
# Run by Maven at initialize: copies the AndroidX AARs without transitives (their POMs don't resolve
# in Maven), unpacks their classes onto Maven's class paths, and makes every R class and the resource
# apk that Robolectric loads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target A=$PWD/target/aars
[ -f "$T/res.apk" ] && exit 0
C=androidx.compose L=androidx.lifecycle:lifecycle X=androidx
main=($C.runtime:runtime{,-saveable}-android:1.7.6 $C.ui:ui{,-geometry,-graphics,-text,-unit,-util}-android:1.7.6
$C.foundation:foundation{,-layout}-android:1.7.6 $C.animation:animation{,-core}-android:1.7.6
$C.material:material-{ripple,icons-core,icons-extended}-android:1.7.6 $C.material3:material3-android:1.3.1
$X.navigation:navigation-{common,runtime,compose}:2.8.5 $X.activity:activity{,-compose}:1.9.3
$L-{runtime,runtime-compose,viewmodel,viewmodel-compose}-android:2.8.7
$L-{viewmodel-savedstate,livedata-core,process}:2.8.7 $X.core:core{,-ktx}:1.13.1
$X.savedstate:savedstate{,-ktx}:1.2.1 $X.emoji2:emoji2:1.3.0 $X.graphics:graphics-path:1.0.1
$X.customview:customview-poolingcontainer:1.0.0 $X.profileinstaller:profileinstaller:1.3.1
$X.startup:startup-runtime:1.0.0 $X.tracing:tracing:1.0.0 $X.versionedparcelable:versionedparcelable:1.1.1
$X.interpolator:interpolator:1.0.0 $X.autofill:autofill:1.0.0 $X.annotation:annotation-experimental:1.4.1
$X.arch.core:core-runtime:2.2.0)
test=($C.ui:ui-test{,-junit4}-android:1.7.6 $X.test:core:1.5.0 $X.test:runner:1.5.0 $X.test:monitor:1.8.0
$X.test:annotation:1.0.1 $X.test.ext:junit:1.1.5 $X.test.services:storage:1.4.2
$X.test.espresso:espresso-core:3.5.0 $X.test.espresso:espresso-idling-resource:3.7.0)
items() {
    for c in "${@:2}"; do
        IFS=: read -r g a v <<<"$c"
        echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><outputDirectory>$A/$1</outputDirectory></artifactItem>"
    done
}
mkdir -p "$A" "$T/classes" "$T/test-classes/com/android/tools" "$T/r"
cat >"$A/pom.xml" <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>aars</groupId><artifactId>aars</artifactId><version>1</version>
<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId>
<version>3.8.1</version><configuration><artifactItems>$(items main "${main[@]}")$(items test "${test[@]}")</artifactItems>
</configuration></plugin></plugins></build></project>
POM
mvn -q -B -f "$A/pom.xml" dependency:copy
res=() pkgs=()
for set in main test; do
    out=$T/classes; [ $set = test ] && out=$T/test-classes
    for aar in "$A/$set"/*.aar; do
        d=${aar%.aar}
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
        if [ $set = main ] && [ -d "$d/res" ]; then
            res+=(-S "$d/res")
            pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
        fi
    done
done
# Debian's aapt (v1) knows neither core's android:lStar attribute nor aapt2's <id> tag.
sed -i '/lStar/d' "$A"/main/core-1.13.1/res/values/values.xml
sed -i 's/<id name=/<item type="id" name=/g' "$A"/main/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/res.apk.tmp"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
echo "android_resource_apk=$T/res.apk" >"$T/test-classes/com/android/tools/test_config.properties"
mv "$T/res.apk.tmp" "$T/res.apk"
