#!/usr/bin/env bash
# Runs before compiling (mvn generate-sources): unpacks the AARs' classes into target/classes, packs
# the app's resources with aapt into target/app.ap_ and compiles the R classes that aapt makes, the
# app's and those the AARs' code reads.
set -e
cd target
mkdir -p classes r
extras=(lifecycle-runtime-2.6.1 lifecycle-viewmodel-2.6.1 savedstate-1.2.1 activity-1.8.2)
pacotes=androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.activity
for a in aar/*.aar; do
  d=${a%.aar}; mkdir -p $d
  (cd $d && jar xf ../$(basename $a))
  [ ! -f $d/classes.jar ] || (cd classes && jar xf ../$d/classes.jar)
done
res=()
for e in "${extras[@]}"; do
  # Debian's aapt takes no <id name="…"/>: the same id written as an item
  sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' aar/$e/res/values/values.xml
  res+=(-S aar/$e/res)
done
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages $pacotes -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_
javac -nowarn -d classes $(find r -name R.java)
