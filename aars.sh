#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that the build copied under
# target/aars (main and test), puts their classes in target/classes or target/test-classes,
# and makes R and the resource package with aapt from the app's and the main AARs' resources.
set -eu
target=$1
res=(-S src/main/res) packages=()
for scope in main test; do
	out=$target/classes
	[ $scope = test ] && out=$target/test-classes
	mkdir -p "$out"
	for aar in "$target/aars/$scope"/*.aar; do
		[ -e "$aar" ] || continue
		dir=$target/aars/unpacked/$(basename "$aar" .aar)
		rm -rf "$dir" && mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
		done
		[ $scope = main ] || continue
		if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	done
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
