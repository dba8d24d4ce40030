#!/bin/sh
# Makes the TLS key and self-signed certificate of the beacon API stand-in (beacon_api.py), for
# localhost and 127.0.0.1, and a PKCS12 trust store holding the certificate for the tests' JVM:
#   -Djavax.net.ssl.trustStore=<dir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
#   -Djavax.net.ssl.trustStoreType=PKCS12
# Usage: stubs/server/make_cert.sh [dir]   (default: target/beacon-cert of the checkout, or
# $BEACON_CERT_DIR). Existing files are kept; nothing made here is committed.
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:-${BEACON_CERT_DIR:-$here/../../target/beacon-cert}}
mkdir -p "$dir"
cd "$dir"
if [ ! -f cert.pem ] || [ ! -f key.pem ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=localhost" \
		-addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
		-keyout key.pem -out cert.pem 2>/dev/null
	rm -f truststore.p12
fi
if [ ! -f truststore.p12 ]; then
	keytool -importcert -noprompt -alias beacon-api -file cert.pem \
		-keystore truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null
fi
echo "$dir"
