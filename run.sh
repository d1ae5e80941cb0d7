#!/usr/bin/env bash
# Builds everything, starts the backend stand-in (socket and VLXService) and the sign-in stand-in,
# then the web app in Jetty at https://localhost:8443/rensaza. Ctrl-C stops all three.
set -e
cd "$(dirname "$0")"
mvn -q install -DskipTests
mvn -q -pl stubs exec:java -Dexec.mainClass=stubs.Backend &
mvn -q -pl stubs exec:java -Dexec.mainClass=stubs.SignIn -Dsignin.keystore=portal/target/keystore.p12 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
cd portal
MAVEN_OPTS="-Djavax.net.ssl.trustStore=target/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit $MAVEN_OPTS" \
  mvn jetty:run
