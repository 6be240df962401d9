#!/usr/bin/env bash
# Run by Maven in initialize (pom.xml). Maven cannot put an AAR on a class path, so this fetches the
# AARs of build/aars.txt once, unpacks their classes into target/classes (test ones into
# target/test-classes), and on every build makes R and the resource APK with Debian's aapt, the
# backend stand-in's certificate and the hosts file that points the code's host names here.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/android
mkdir -p $T/aar $T/res target/classes target/test-classes
if [ ! -f $T/.fetched ]; then
    {
        echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
        grep -v '^#' build/aars.txt | sed 's/^test //' | while IFS=: read -r g a v; do
            echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        done
        echo '</dependencies></project>'
    } > $T/pom.xml
    mvn -B -q -f $T/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=aar
    grep -v '^#' build/aars.txt | while read -r line; do
        out=target/classes
        case "$line" in test\ *) out=target/test-classes; line=${line#test };; esac
        IFS=: read -r g a v <<< "$line"
        d=$T/res/$g.$a
        rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$T/aar/$a-$v.aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d $out
        done
        [ $out = target/classes ] && [ -d "$d/res" ] || rm -rf "$d/res"
    done
    # Debian's old aapt refuses <id name=".."/> in values files and the API-34 attr android:lStar.
    find $T/res -path '*/res/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    touch $T/.fetched
fi
res=() pkgs=()
for d in $T/res/*/; do
    [ -d "$d/res" ] || continue
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf $T/gen && mkdir -p $T/gen
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/app.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d target/classes $(find $T/gen -name R.java)
mkdir -p target/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.belvetec.ang\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" > target/test-classes/com/android/tools/test_config.properties
# The backend stand-in's certificate for the code's host names, and a trust store that holds it.
if [ ! -f target/backend.p12 ]; then
    names=service.example,updates.example,probe.example,go.probe.example,www.gstatic.com,www.google.com
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
        -ext "SAN=dns:${names//,/,dns:}" -keystore target/backend.p12 -storetype PKCS12 -storepass changeit -noprompt
    keytool -exportcert -alias backend -keystore target/backend.p12 -storepass changeit -file target/backend.crt
    keytool -importcert -alias backend -file target/backend.crt -keystore target/trust.p12 -storetype PKCS12 \
        -storepass changeit -noprompt
    echo "127.0.0.1 localhost ${names//,/ }" > target/hosts
fi
