#!/usr/bin/env bash
# Stand-in for the providers' real TLS certificates: makes one self-signed certificate whose SAN
# lists every host in stubs/hosts, for stubs/MockAuthorizationServer.java on port 443.
# Output (never committed) in target/stub-tls/:
#   keystore.p12   key pair for the stub server     (password: changeit)
#   truststore.p12 the certificate, for the service (-Djavax.net.ssl.trustStore=...)
#   stub-ca.pem    the certificate, for curl --cacert
# Run from the repo root. Does nothing when the files are already there.
set -euo pipefail
dir=target/stub-tls
pass=changeit
if [ -f "$dir/keystore.p12" ] && [ -f "$dir/truststore.p12" ] && [ -f "$dir/stub-ca.pem" ]; then
    echo "make-tls: $dir already present"
    exit 0
fi
mkdir -p "$dir"
rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/stub-ca.pem"
san=$(awk '!/^#/ && NF >= 2 { printf "%sdns:%s", sep, $2; sep="," }' "$(dirname "$0")/hosts")
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=mock-authorization-server" -ext "san=$san,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias stub -keystore "$dir/keystore.p12" -storepass "$pass" -file "$dir/stub-ca.pem"
keytool -importcert -noprompt -alias stub -file "$dir/stub-ca.pem" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pass"
echo "make-tls: wrote $dir/keystore.p12 $dir/truststore.p12 $dir/stub-ca.pem (password $pass)"
