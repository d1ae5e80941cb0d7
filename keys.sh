#!/usr/bin/env bash
# Makes, in the folder $1, a self-signed key for localhost (keystore.p12) and a trust store of the
# JDK's certificates and that one (truststore.p12); both with the password changeit. Kept when present.
set -e
d=$1
mkdir -p "$d"
[ -f "$d/truststore.p12" ] && exit 0
rm -f "$d/keystore.p12"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost \
  -ext SAN=dns:localhost -keystore "$d/keystore.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias localhost -keystore "$d/keystore.p12" -storepass changeit -rfc -file "$d/localhost.cer"
cacerts=$(dirname "$(readlink -f "$(command -v keytool)")")/../lib/security/cacerts
keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit -destkeystore "$d/truststore.p12" \
  -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
keytool -importcert -noprompt -alias localhost -file "$d/localhost.cer" -keystore "$d/truststore.p12" \
  -storetype PKCS12 -storepass changeit
