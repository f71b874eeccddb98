#!/usr/bin/env bash
# Makes the EC (secp256r1) PKCS12 key material in stubs/keys/, all with the password "changeit":
#   client.p12        alias client: the VPN client's key and certificate
#   server.p12        aliases server, untrusted, expired and future: keys for the VPN server stand-in
#                     (untrusted is in no truststore; expired and future are trusted but out of date)
#   client-trust.p12  what the client trusts: the certificates of server, expired and future
#   server-trust.p12  what the stand-in trusts: the client's certificate
set -euo pipefail
cd "$(dirname "$0")"
rm -rf keys && mkdir keys && cd keys
pass=changeit
key() { # store alias validity-options...
    keytool -genkeypair -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA -storetype PKCS12 \
        -keystore "$1" -storepass $pass -alias "$2" -dname "CN=$2" "${@:3}"
}
trust() { # from-store alias to-store
    keytool -exportcert -rfc -keystore "$1" -storepass $pass -alias "$2" |
        keytool -importcert -noprompt -storetype PKCS12 -keystore "$3" -storepass $pass -alias "$2"
}
key client.p12 client -validity 9999
key server.p12 server -validity 9999
key server.p12 untrusted -validity 9999
key server.p12 expired -startdate -2y -validity 30
key server.p12 future -startdate +50y -validity 9999
for alias in server expired future; do trust server.p12 $alias client-trust.p12; done
trust client.p12 client server-trust.p12
