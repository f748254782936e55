#!/bin/sh
# Makes the TLS material of the backend stand-in with the JDK's keytool: a throw-away test CA, the
# server key store stubs/server.p12 (key + chain; SubjectAlternativeName for the four host names)
# and the client trust store stubs/truststore.p12 (the CA). Both passwords: changeit.
set -e
cd "$(dirname "$0")"
W=$(mktemp -d)
rm -f server.p12 truststore.p12
SAN=san=dns:app-backend.example,dns:api.example,dns:maps.example,dns:tiles.example,dns:localhost,ip:127.0.0.1

keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -startdate "2020/01/01 00:00:00" -validity 12000 -dname "CN=Stub Backend Test CA" \
    -ext bc:c -keystore "$W/ca.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -rfc -alias ca -keystore "$W/ca.p12" -storepass changeit -file "$W/ca.pem"

keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -startdate "2020/01/01 00:00:00" -validity 12000 -dname "CN=app-backend.example" \
    -ext "$SAN" -keystore server.p12 -storetype PKCS12 -storepass changeit
keytool -certreq -alias server -keystore server.p12 -storepass changeit -file "$W/server.csr"
keytool -gencert -alias ca -keystore "$W/ca.p12" -storepass changeit -infile "$W/server.csr" -outfile "$W/server.pem" \
    -rfc -startdate "2020/01/01 00:00:00" -validity 12000 -ext "$SAN" -ext eku=serverAuth -ext ku=digitalSignature,keyEncipherment
keytool -importcert -noprompt -alias ca -file "$W/ca.pem" -keystore server.p12 -storepass changeit
keytool -importcert -alias server -file "$W/server.pem" -keystore server.p12 -storepass changeit

keytool -importcert -noprompt -alias stub-ca -file "$W/ca.pem" -keystore truststore.p12 -storetype PKCS12 \
    -storepass changeit
rm -rf "$W"
