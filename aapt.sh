#!/bin/sh
# Opens the AARs that maven-dependency-plugin copied: their classes go to target/classes, their
# resources and packages to aapt, which writes R for the app and for each AAR.
set -e
mkdir -p target/classes target/generated-sources/r target/aar
res="" pkgs=""
for aar in target/aars/*.aar; do
  d=target/aar/$(basename "$aar" .aar)
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && [ -n "$p" ] && pkgs="$pkgs${pkgs:+:}$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$pkgs" -F target/resources.ap_
# The stub servers' key, trusted by the tests' JVM (surefire's argLine) for the hosts in stubs/hosts.
[ -f target/stubs.p12 ] || keytool -genkeypair -keystore target/stubs.p12 -storetype PKCS12 \
  -storepass stubpass -keypass stubpass -alias stub -keyalg RSA -dname CN=stub -validity 3650 \
  -ext SAN=dns:connect.chatgateway.example,dns:api.chatgateway.example,dns:connect.crashreports.example,dns:api.cysato.com,dns:results-api.example,dns:notify-api.example
