#!/bin/bash
# Runs a command with the stand-in server (StubServer.java) up, then stops it. Makes, in target/stub:
# the server's own key and certificate (keytool), a trust store holding that certificate and a hosts
# file that points the app's host names at this machine, which surefire hands to the app's JVM; a copy
# of the geolocation table; and the outbox that the mails land in, left in place afterwards.
set -e
cd "$(dirname "$0")/../.."
dir=target/stub
rm -rf $dir
mkdir -p $dir
hosts="ip-api.com content.example installs.example mailer.example vendor.example api.example"
echo "127.0.0.1 $hosts" > $dir/hosts
san=$(printf 'dns:%s,' $hosts)
keytool -genkeypair -keystore $dir/keystore.p12 -storepass stand-in -alias stand-in -keyalg RSA -dname CN=stand-in \
  -ext "SAN=${san%,}" -validity 7 2> /dev/null
keytool -exportcert -keystore $dir/keystore.p12 -storepass stand-in -alias stand-in -file $dir/stand-in.crt 2> /dev/null
keytool -importcert -noprompt -keystore $dir/truststore.p12 -storepass stand-in -alias stand-in -file $dir/stand-in.crt 2> /dev/null
cp stubs/server/geolocation.tsv $dir/
java stubs/server/StubServer.java $dir stubs/server/content > $dir/server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
until [ -f $dir/ready ]; do
  kill -0 $server 2> /dev/null || { cat $dir/server.log; exit 1; }
  sleep 0.2
done
"$@"
