#!/bin/bash
# Builds what the Java compiler does not: the app's resources packaged by Debian's aapt (with
# R.java's ids, see renumber.py) for Robolectric, and for the stand-ins in stubs/ their TLS
# certificate and trust store, a hosts file, a stand-in signing key, and the update site's next
# release (versionCode 2, signed with that key) with its latest.json; and the classes.jar of the
# two AARs that Robolectric needs.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
stub=target/stub
site=$stub/site
mkdir -p "$site" target/test-classes/com/android/tools

for aar in monitor idling; do
    python3 -c 'import sys, zipfile; open(sys.argv[2], "wb").write(zipfile.ZipFile(sys.argv[1]).read("classes.jar"))' \
        target/aar/$aar.aar target/aar/$aar.jar
done
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I $framework -F target/resources.ap_
python3 build/renumber.py target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
END

echo "127.0.0.1 localhost api.openai.com voice-coach.example" > $stub/hosts
keys="-storetype PKCS12 -storepass stand-in -keypass stand-in"
if [ ! -f $stub/trust.p12 ]; then
    rm -f $stub/tls.p12 $stub/sign.p12
    keytool -genkeypair -keystore $stub/tls.p12 $keys -alias tls -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=stand-in -ext SAN=dns:api.openai.com,dns:voice-coach.example 2>/dev/null
    keytool -genkeypair -keystore $stub/sign.p12 $keys -alias coach -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=coach 2>/dev/null
    keytool -exportcert -keystore $stub/tls.p12 $keys -alias tls -file $stub/tls.cer 2>/dev/null
    keytool -importcert -noprompt -keystore $stub/trust.p12 $keys -alias tls -file $stub/tls.cer 2>/dev/null
fi

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I $framework -F $stub/next.ap_ \
    --version-code 2 --version-name 1.0.1 --replace-version
python3 build/renumber.py $stub/next.ap_
zipalign -f -p 4 $stub/next.ap_ $stub/next.apk
apk=$site/EnglishVoiceCoach-1.0.1.apk
apksigner sign --ks $stub/sign.p12 --ks-pass pass:stand-in --v4-signing-enabled false --out $apk $stub/next.apk
printf '{"versionCode": 2, "versionName": "1.0.1", "bytes": %s, "sha256": "%s", "notes": "%s"}\n' \
    "$(stat -c %s $apk)" "$(sha256sum $apk | cut -c1-64)" "更稳定的语音连接。" > $site/latest.json
