#!/bin/sh
# Stand-in for the backup service's certificates: test keys for the backup server stand-in.
# Usage: stubs/make-keys.sh <folder>      (all passwords: changeit)
#   server.p12        the server's key store, CN=localhost, SAN dns:localhost,ip:127.0.0.1
#   server-trust.p12  the server's trust store: the client's certificate
#   client.p12        the client's key store (PKCS12) for certificate authentication
#   client-trust.p12  the client's trust store: the server's certificate (-Djavax.net.ssl.trustStore=...)
set -e
d=$1
mkdir -p "$d"
rm -f "$d"/server.p12 "$d"/server-trust.p12 "$d"/client.p12 "$d"/client-trust.p12 "$d"/server.cer "$d"/client.cer
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$d/server.p12" -storepass changeit -keypass changeit
keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -validity 3650 -dname CN=filestore-client \
  -storetype PKCS12 -keystore "$d/client.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$d/server.p12" -storepass changeit -file "$d/server.cer"
keytool -exportcert -alias client -keystore "$d/client.p12" -storepass changeit -file "$d/client.cer"
keytool -importcert -noprompt -alias server -file "$d/server.cer" -storetype PKCS12 -keystore "$d/client-trust.p12" -storepass changeit
keytool -importcert -noprompt -alias client -file "$d/client.cer" -storetype PKCS12 -keystore "$d/server-trust.p12" -storepass changeit
rm -f "$d/server.cer" "$d/client.cer"
