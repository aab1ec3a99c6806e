#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (see pom.xml). Maven puts no AAR on a class path, so this:
# 1. unpacks the classes of every AAR that copy-dependencies put in target/aar/{main,test} into
#    target/classes (main) or target/test-classes (test scope only);
# 2. compiles the app's resources, then every AAR's, with Debian's aapt (v1) into target/resources.ap_
#    (read by Robolectric through test_config.properties) and com.mobile.bizo.videolibrary.R;
# 3. writes an R class for each AAR package with that AAR's names and the app's ids.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x
GEN=$T/generated-sources/r

unpack() { # aar, classes dir
	local d=$X/$(basename "$1" .aar)
	rm -rf "$d"; mkdir -p "$d" "$2"
	unzip -q -o "$1" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$j" ] && unzip -q -o "$j" -d "$2"
	done
	return 0
}

stamp=$X/.unpacked
if [ ! -f "$stamp" ] || [ pom.xml -nt "$stamp" ]; then
	rm -rf "$X"; mkdir -p "$X"
	for a in $T/aar/main/*.aar; do unpack "$a" $T/classes; done
	for a in $T/aar/test/*.aar; do
		[ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
	done
	rm -rf $T/classes/META-INF/versions $T/test-classes/META-INF/versions $T/classes/module-info.class $T/test-classes/module-info.class
	touch "$stamp"
fi

# AAR resources are compiled for aapt2; mend the copies for aapt v1.
python3 build/aapt1_res.py "$X" "$T/aar-res"

# Framework names newer than framework-res.apk (API 29) that AARs use, at their real ids.
aapt package -f -x -M build/android-shim/AndroidManifest.xml -S build/android-shim/res -F $T/android-shim.apk

rm -rf "$GEN"; mkdir -p "$GEN"
res=(); [ -d src/main/res ] && res=(-S src/main/res)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
[ -d src/test/assets ] && assets+=(-A src/test/assets)
for r in "$T"/aar-res/*/res; do res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
	-I "$FW" -I $T/android-shim.apk "${assets[@]}" -J "$GEN" --output-text-symbols $T -F $T/resources.ap_

python3 build/library_r.py "$T/R.txt" "$T/aar-res" "$GEN"
