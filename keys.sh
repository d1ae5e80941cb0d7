#!/usr/bin/env bash
# Makes, in the folder $1, a self-signed key for localhost (keystore.p12) and a trust store that
# holds its certificate (truststore.p12); both with the password changeit. Kept when present.
set -e
d=$1
mkdir -p "$d"
[ -f "$d/truststore.p12" ] && exit 0
rm -f "$d/keystore.p12"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost \
  -ext SAN=dns:localhost -keystore "$d/keystore.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias localhost -keystore "$d/keystore.p12" -storepass changeit -file "$d/localhost.cer"
keytool -importcert -noprompt -alias localhost -file "$d/localhost.cer" -keystore "$d/truststore.p12" \
  -storetype PKCS12 -storepass changeit
